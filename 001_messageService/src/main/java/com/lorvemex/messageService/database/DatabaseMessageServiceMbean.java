/*
 * Finds which clients subscribe to a queue: it lists the active subscription entities whose
 * QueueName matches and takes the client id from each entity's key. It borrows the data access
 * session already open on the thread if there is one; otherwise it opens its own and closes only
 * that one. Any failure makes getSubscribers return null instead of throwing.
 */
package com.lorvemex.messageService.database;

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

public class DatabaseMessageServiceMbean implements IQueueConnectionManagementBean
{
    public String[] getSubscribers(String queueName)
    {
        boolean createdSession = false;
        IDataAccessSession session = null;
        
        try
        {
            // Reusing the open session keeps the query in the caller's context. createdSession
            // marks a session opened here, so the finally block closes it and leaves a borrowed
            // session alone.
            if(DataAccessContext.isSessionOpen())
            {
                session = DataAccessContext.getCurrentSession();
            } 
            else
            {
                session = DataAccessContext.openSession();
                createdSession = true;
            }
            
            IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
            IListCriteria criteria = new ListCriteria();
            TextValueFilter filter = new TextValueFilter("QueueName", queueName);
            criteria.getFilters().add(filter);

            List<IKeyedListElement> list = server.listAll(criteria);
            // The array is sized from the list, so a queue with no subscriptions yields an empty
            // array, not null.
            String[] array = new String[list.size()];
            int i = 0;
            for (IKeyedListElement elem : list)
            {
                array[i] = ((IActiveSubscriptionKey) elem.getKey()).getClientId();
                i++;
            }
            
            return array;
        }
        catch (Throwable e)
        {
            return null;
        } finally
        {
            if(session != null) 
            {
                if(createdSession)
                {
                    try
                    {
                        // A failure while closing is swallowed, so it cannot replace the result
                        // already returned.
                        session.close();
                    } catch (DatabaseException e) 
                    {
                        
                    }
                }
            }
        }
    }

}
