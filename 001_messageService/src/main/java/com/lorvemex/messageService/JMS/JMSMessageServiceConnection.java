package com.lorvemex.messageService.JMS;

import com.lorvemex.core.processConnections.IJMSQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSMessageServiceConnection extends
		BaseMessageServiceConnection implements IJMSMessageServiceConnection
{
	/**
	 * This name is used for the factory lookup unless the endpoint reference supplies a non-empty
	 * JNDI name.
	 */
	private static final String DEFAULT_CONNECTION_FACTORY_JNDI_NAME = "jms/Lorvemex";
	/**
	 * JMS session transaction behaviour. Property can be set directly in configuration.
	 * <p/>
	 * Possible values:
	 * <ul>
	 * <li>true - transactional behaviour will be used
	 * <li>false - non-transactional behaviour will be used
	 * </ul>
	 */
	private static final String JMS_SESSION_TRANSACTION_BEHAVIOUR = "transactionalSessionsSupported";
	/**
	 * Property to indicate whether JNDI lookups to obtain destinations. Useful in cases where a single resource is used as
	 * a queue (mainly WebLogic where it is JMS program specific rather than server specific)
	 * <p>
	 * Possible values:
	 * <li>true - lookup JNDI destination. </li>
	 * <li>false - don't lookup destination, just use queue name </li>
	 */
	private static final String JNDI_DESTINATION_LOOKUP_ENABLED = "jndiDestinationLookupEnabled";
	private static Logger log = Logger.getLogger(JMSMessageServiceConnection.class.getName());

	/**
	 * JMS connection delegate that encapsulates JMS connection to the queue manager
	 */
	private IJMSMessageServiceConnectionDelegate delegate;
	/**
	 * JNDI context that is initialised when connection initialised
	 */
	private Context jndiContext = null;
	/**
	 * This defaults to true and is overridden only when the property is present and non-empty.
	 */
	private boolean jmsSessionTransactionSupport = true;
	private boolean jndiDestinationLookupEnabled = true;

	@Override
	public Context getJndiContext()
	{
		return jndiContext;
	}

	public JMSMessageServiceConnection(String clientId, IQueueProviderEndpointReference endpointReference)
	{
		super(clientId, endpointReference);
	}

	@Override
	public void open() throws QueueException
	{
		// The base class opens first; the JNDI context, factory and delegate are then set up in
		// that order, because each step needs the one before it.
		super.open();

		Connection connection = null;
		ConnectionFactory jmsConnectionFactory = null;

		String connectionFactoryName = DEFAULT_CONNECTION_FACTORY_JNDI_NAME;

		//set up the JNDI context
		try
		{
			Hashtable<String, String> environment = new Hashtable<String, String>();
			// Every endpoint property goes into the JNDI environment, including the two settings
			// read below.
			for (String key : getEndpointReference().getPropertyNames())
			{
				// credentials are not written to the log
				String loggedValue = Context.SECURITY_CREDENTIALS.equals(key) ? "********" : getEndpointReference().getProperty(key);
				log.log(300, "Using JMS Property " + key + "=" + loggedValue);
				environment.put(key, getEndpointReference().getProperty(key));
			}

			// Boolean.valueOf reads any value other than a case-insensitive "true" as false.
			if (StringUtils.notEmpty(environment.get(JMS_SESSION_TRANSACTION_BEHAVIOUR)))
			{
				jmsSessionTransactionSupport = Boolean.valueOf(environment.get(JMS_SESSION_TRANSACTION_BEHAVIOUR));
			}

			if (StringUtils.notEmpty(environment.get(JNDI_DESTINATION_LOOKUP_ENABLED)))
			{
				jndiDestinationLookupEnabled = Boolean.valueOf(environment.get(JNDI_DESTINATION_LOOKUP_ENABLED));
			}

			// obtain initial JNDI contexts
			jndiContext = new InitialContext(environment);
		}
		catch (NamingException e)
		{
			log.log(1000, "Could not create JNDI API context: " + e.toString());
			throw new MessagingException(e, "TODO", "Failed to get Initial Context for JNDI.");
		}

		//look up the JMS connection factory
		try
		{
			// Only JMS-specific endpoint references can override the factory name.
			if (getEndpointReference() instanceof IJMSQueueProviderEndpointReference)
			{
				if (StringUtils.notEmpty(((IJMSQueueProviderEndpointReference) getEndpointReference()).getJndiName()))
				{
					connectionFactoryName = ((IJMSQueueProviderEndpointReference) getEndpointReference()).getJndiName();
				}
			}
			log.log(300, "Looking up JMS Connection Factory for " + connectionFactoryName);

			jmsConnectionFactory = (ConnectionFactory) this.jndiContext.lookup(connectionFactoryName);
		}
		catch (NamingException e)
		{
			log.log(1000, "JNDI API lookup failed: " + e);
			throw new MessagingException(e, "TODO", "Failed to lookup connection and destination.");
		}

		//create JMS connection delegate for opening the actual connection via JMS API
		try
		{
			log.log(300, "Creating JMS Connection to " + connectionFactoryName);
			initialiseConnectionFactory(jmsConnectionFactory);
			// Derived classes get to adjust the factory before the connection is created from it.
			connection = jmsConnectionFactory.createConnection();
			delegate = JMSMessageServiceConnectionFactory.createConnectionDelegate(this, connectionFactoryName, connection);
			// If open() throws, the delegate is still assigned, so close() will still try to close
			// it.
			delegate.open();
		}
		catch (JMSException e)
		{
			throw new MessagingException(e);
		}
	}

	/**
	 * Override in derived classes to initialise JMS connection factory in case it needs it
	 *
	 * @param connectionFactory factory to initialise
	 */
	protected void initialiseConnectionFactory(ConnectionFactory connectionFactory)
	{
	}

	@Override
	public void close() throws QueueException
	{
		// The delegate is null if open() failed before it was created.
		if (delegate != null)
		{
			delegate.close();
		}
		// The JNDI context made in open() is released too.
		if (jndiContext != null)
		{
			try
			{
				jndiContext.close();
			}
			catch (NamingException e)
			{
				log.log(800, "Failed to close JNDI context: " + e);
			}
		}
		super.close();
	}

	@Override
	protected IMessageServiceSession createSession() throws QueueException
	{
		return new JMSMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Unlike createSession, this returns a new session with the caller's acknowledgement method on
	 * every call.
	 */
	public IMessageServiceSession getSession(AcknowledgementMethod acknowledgmentMethod) throws MessagingException
	{
		return new JMSMessageServiceSession(this, acknowledgmentMethod);
	}

	@Override
	public Destination createDestination(String destination) throws MessagingException
	{
		// This needs open() to have succeeded, otherwise the delegate is null.
		return delegate.createDestination(destination);
	}

	protected Connection getJMSConnection()
	{
		return delegate.getJMSConnection();
	}

	public boolean getJndiDestinationLookupEnabled()
	{
		return jndiDestinationLookupEnabled;
	}

	protected boolean getJMSSessionTransactionSupport()
	{
		return jmsSessionTransactionSupport;
	}

	@Override
	public String toString()
	{
		return "JMS Message Service Connection to " + getEndpointReference().getProperty(Context.PROVIDER_URL);
	}
}
