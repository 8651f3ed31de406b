/*
 * Management bean that answers which client ids subscribe to a queue by listing active
 * subscription records whose QueueName matches. It reuses the data access session already open on
 * the current context or opens its own, and closes only a session it opened.
 */
package com.lorvemex.messageService.sftp;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.listFilters.TextValueFilter;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;

import java.util.List;

public class SFTPMessageServiceMbean implements IQueueConnectionManagementBean
{

    public SFTPMessageServiceMbean()
    {

    }

    @Override
    public String[] getSubscribers(String queueName)
    {
        String[] array;
        IDataAccessSession session = null;
        boolean createdSession = false;
        try
        {
            // Reusing an open session leaves its lifetime to whoever opened it; createdSession
            // records ownership for the finally block.
            if (DataAccessContext.isSessionOpen())
            {
                session = DataAccessContext.getCurrentSession();
            }
            else
            {
                session = DataAccessContext.openSession();
                createdSession = true;
            }
            
            IActiveSubscriptionServer server = (IActiveSubscriptionServer)EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            IListCriteria criteria = new ListCriteria();
            // Only subscriptions whose QueueName field matches queueName are listed.
            TextValueFilter filter = new TextValueFilter("QueueName", queueName);
            criteria.getFilters().add(filter);
            List<IKeyedListElement> list = server.listAll(criteria);
            array = new String[list.size()];
            int i = 0;
            for (IKeyedListElement elem : list)
            {
                // Each element's key is cast to an active subscription key; the array keeps the
                // server's list order, e.g. three matches give a three-element array.
                array[i] = ((IActiveSubscriptionKey) elem.getKey()).getClientId();
                i++;
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including a failed cast, makes the method return null rather than a
            // partial array.
            array = null;
        }
        finally {
            if(session != null && createdSession) {
                try {
                    // Errors from close are ignored so they cannot replace the result.
                    session.close();
                } catch (DatabaseException e2) {
                }
            }        
        }
        return array;
    }

}
