package com.lorvemex.messageService.status.monitor;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.Message;

/**
 * JMX status of a database message queue, registered by the database session as
 * "StatusMonitor->QueueStatus->QueueStatus->" + queue name.
 */
public class QueueStatusMBean implements QueueStatusMBeanMBean {

	private static Logger log = Logger.getLogger(QueueStatusMBean.class);

	private final String queueName;

	public QueueStatusMBean(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}

	/**
	 * Each call opens and closes its own data access session and transaction, so no session is
	 * needed on the JMX thread.
	 */
	public int getPendingItemCount() {
		// Each call opens its own session, so the count is read fresh on every JMX poll.
		IDataAccessSession session = null;
		IDataAccessTransaction transaction = null;
		try {
			session = DataAccessContext.openSession();
			transaction = session.beginTransaction();
			IMessageStoreServer<?, ?> server = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(Message.ENTITY_QNAME);
			return server.getPendingItemCount(queueName);
		} catch (Exception e) {
			log.log(800, "Failed to get pending item count for queue " + queueName, e);
			// Any failure reads as 0, which cannot be told apart from an empty queue.
			return 0;
		} finally {
			// The finally block commits and closes on both the success and the failure path.
			DatabaseUtils.safeCommit(transaction);
			DatabaseUtils.safeClose(session);
		}
	}
}
