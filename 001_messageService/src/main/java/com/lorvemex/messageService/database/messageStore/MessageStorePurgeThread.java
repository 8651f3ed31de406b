package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.listFilters.ComparisonOperators;
import com.lorvemex.core.listFilters.IListFilter;
import com.lorvemex.core.listFilters.LongValueFilter;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IPageInfo;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.servers.OrderByProperty;
import com.lorvemex.core.servers.PageInfo;
import com.lorvemex.core.servers.SortDirection;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IMessageKey;

/**
 * Deletes expired messages in batches until told to stop. An interrupt only cuts a pause short.
 */
public class MessageStorePurgeThread<K extends IMessageKey, M extends IMessage<K>> extends Thread {

	private MessageStoreDBServer<K, M> messageStoreDBServer;
	private volatile boolean runPurging = true;
	private int idleSleepTimeSecs;
	private int transactionBatch;

	static Logger log = Logger.getLogger(MessageStorePurgeThread.class.getName());
	
	/**
	 * Creates the purging thread.
	 * 
	 * @param messageStoreDBServer
	 * @param idleSleepTimeSecs
	 * @param transactionBatch
	 */
	public MessageStorePurgeThread(MessageStoreDBServer<K, M> messageStoreDBServer, int idleSleepTimeSecs, int transactionBatch) {
		this.messageStoreDBServer = messageStoreDBServer;
		setName("Message Store Purge Process");
		this.idleSleepTimeSecs = idleSleepTimeSecs;
		this.transactionBatch = transactionBatch;
	}

	/**
	 * Sets whether or not we continue to purge messages.
	 * 
	 * @param b
	 */
	public void setRunPurging(boolean b) {
		runPurging = b;
	}

	/**
	 * Continually purges messages from the message queues.
	 */
	@Override
	public void run() {
		boolean haveWork;
		while (runPurging) {
			haveWork = false;
			try {
				try (IDataAccessSession session = DataAccessContext.getSession()) {
					IListCriteria criteria = new ListCriteria();
					// The cutoff is taken fresh each pass, so messages that expire while the
					// thread runs are picked up later.
					IListFilter expiryFilter = new LongValueFilter("ExpiryTime", System.currentTimeMillis());
					expiryFilter.setComparisonOperator(ComparisonOperators.LESS_THAN);
					criteria.getFilters().add(expiryFilter);
					criteria.addOrderByProperty(new OrderByProperty("expiryTime", SortDirection.ASCENDING));
					// Only the first page of transactionBatch rows is deleted each pass; the next
					// pass asks again for whatever is still expired.
					IPageInfo pageInfo = new PageInfo(0, transactionBatch);
					criteria.setPageInfo(pageInfo);
					// A full batch means more expired rows probably remain, so the loop goes round
					// after only the short pause.
					if (messageStoreDBServer.delete(criteria, true) == transactionBatch) {
						haveWork = true;
					}
				}
			} catch (DatabaseException e) {
				log.log(1000, "Database error purging messages.", e);
			} catch (Exception e) {
				log.log(1000, "Error calculating messages to purge.", e);
			} finally {
				try {
					// A short pause after every pass, even after an error, keeps a failing
					// database from being hit in a tight loop.
					sleep(100);
				} catch (InterruptedException e) {
					// The interrupt is taken as cleared, so later pauses still wait; the loop ends
					// only when runPurging is false.
					log.log(800, "Thread interrupted.", e);
				}
			}

			if (!haveWork) {
				try {
					// Sleeps the idle time only after a partial or failed batch; for example, 30
					// seconds means 30000 ms. The long multiply avoids int overflow.
					sleep(idleSleepTimeSecs * 1000L);
				} catch (InterruptedException e) {
					log.log(800, "Thread interrupted.", e);
				}
			}
		}
	}

}
