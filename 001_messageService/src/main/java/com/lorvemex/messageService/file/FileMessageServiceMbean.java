/*
 * Answers which clients subscribe to a queue by listing stored active subscriptions filtered on
 * the queue name and reading the client id from each key.
 */
package com.lorvemex.messageService.file;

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

public class FileMessageServiceMbean implements IQueueConnectionManagementBean {

	@Override
	public String[] getSubscribers(String queueName) {
		// Reuses the caller's open data-access session if there is one and opens its own
		// otherwise. The flag records ownership, so the finally block closes only a session opened
		// here and leaves the caller's session open.
		IDataAccessSession session = null;
		boolean openedOwnDatabaseSession = false;
		try {
			if (DataAccessContext.isSessionOpen()) {
				session = DataAccessContext.getCurrentSession();
			} else {
				session = DataAccessContext.openSession();
				openedOwnDatabaseSession = true;
			}
			IActiveSubscriptionServer server = (IActiveSubscriptionServer) EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
			IListCriteria criteria = new ListCriteria();
			TextValueFilter queueNameFilter = new TextValueFilter("QueueName", queueName);
			criteria.getFilters().add(queueNameFilter);
			List<IKeyedListElement> subscribers = server.listAll(criteria);
			// The array holds one client id per listed subscription, in list order, and no matches
			// give a zero-length array.
			String[] clientIds = new String[subscribers.size()];
			int i = 0;
			for (IKeyedListElement subscriber : subscribers) {
				clientIds[i] = ((IActiveSubscriptionKey) subscriber.getKey()).getClientId();
				i++;
			}
			return clientIds;
		} catch (Throwable e) {
			return null;
		} finally {
			if (session != null && openedOwnDatabaseSession) {
				try {
					// A close failure is ignored, so it cannot replace the result.
					session.close();
				} catch (DatabaseException e) {
					// Error occurred closing session
				}
			}
		}
	}

}
