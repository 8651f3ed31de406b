/*
 * Opens a JMS connection to a message broker and a session on it, using the connected process ID
 * from the input data as the connection's client ID. openConnection builds a JNDI context for
 * ActiveMQ at a fixed local TCP address, looks up the ConnectionFactory, creates the connection,
 * sets its client ID and starts it. execute then creates a non-transacted, auto-acknowledged
 * session and stores both the session and the connection in the output data. If anything fails
 * after a connection was returned, that connection is closed before a UIProcessException is
 * thrown.
 */
package com.lorvemex.messageService.JMS.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.MessagingException;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

@Inputs({
	@Input(name = "lorvemex.coreUI.ConnectedProcessId", type = String.class)
})
@Outputs({
	@Output(name = "lorvemex.messageService.JMSConnection", type = Connection.class),
	@Output(name = "lorvemex.messageService.JMSSession", type = Session.class)
})
@Outcomes({
	"Success"
})
public class OpenJMSConnectionAction implements IUIAction
{
    private static final long serialVersionUID = 1L;
    
    private static Logger log = Logger.getLogger(OpenJMSConnectionAction.class.getName());

    public IApplicationProcessOutcome execute( IApplicationProcessData inputData, IApplicationProcessData outputData )
    		throws UIProcessException, ApplicationProcessException 
    {
    	// This value becomes the JMS client ID, so the broker can refuse a second connection
    	// opened with the same value while the first is still open.
    	String messageClient = (String)inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA);
    	Connection conn = null;
    	try
    	{
			conn = openConnection(messageClient);
			// false makes the session non-transacted, and AUTO_ACKNOWLEDGE has the session
			// acknowledge each message as it is received, so consumers built on it need no
			// explicit acknowledge.
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
			if ( conn != null )
			{
	    		outputData.setData(MessageServiceDataTypes.JMS_SESSION_DATA, session);
	    		outputData.setData(MessageServiceDataTypes.JMS_CONNECTION_DATA, conn);
			}
    	}
    	catch (Exception e)
    	{
    		// A connection opened before the failure is closed, giving up its client ID.
    		if (conn != null)
    		{
    			try
    			{
    				conn.close();
    			}
    			catch (JMSException ce)
    			{
    				log.log(800, "Failed to close JMS connection: " + ce);
    			}
    		}
    		throw new UIProcessException(e, "ErrorRunningAction", "Failed to open JMS connection.");    		
    	}
		return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

    // Returns a started connection or throws MessagingException; it never returns null.
    protected Connection openConnection(String clientId)
    throws MessagingException
    {
    	Context jndiContext = null;
    	ConnectionFactory connectionFactory = null;
    	Connection connection = null;

    	try
    	{
	    	Hashtable env = new Hashtable();
	        // Fixed broker settings, the ActiveMQ JNDI factory and the local broker address;
	        // connecting to another broker means changing these two values.
	        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
	        env.put(Context.PROVIDER_URL, "tcp://localhost:61616");
	
	    	jndiContext = new InitialContext(env);
		}
    	catch (NamingException e)
		{
			log.log(1000,
					  "Could not create JNDI API context: "
					+ e.toString());
			throw new MessagingException(e, "FailedToConnectToServiceProvider", 
					"Failed to get Initial Context for JNDI.");
		}

        try
        {
            connectionFactory =
                (ConnectionFactory) jndiContext.lookup("ConnectionFactory");
        }
        catch (NamingException e)
        {
			log.log(1000,
					  "JNDI API lookup failed: " + e);
			throw new MessagingException(e, "FailedToConnectToServiceProvider", 
				"Failed to lookup connection and destination.");
		}
        try
        {
        	connection = connectionFactory.createConnection();
        	// JMS allows the client ID to be set only before the connection is used, so this call
        	// must come before start.
        	connection.setClientID(clientId);
		    // Starting turns on message delivery to consumers on this connection; sending works
		    // without it.
		    connection.start();

        	return connection;
        }
        catch (JMSException e)
        {
        	log.log(1000,
  				    "Failed to open connection: " + e);
        	// The connection is non-null here only when createConnection worked and setClientID or
        	// start then failed; closing it keeps the half-built connection from holding its
        	// client ID.
        	if ( connection != null )
        	{
        		try
        		{
        			connection.close();	
        		}
        		catch (JMSException e2)
        		{
        			// Ignored; the original failure is rethrown below
        		}
        	}
        	throw new MessagingException(e);
		}
    }
}
