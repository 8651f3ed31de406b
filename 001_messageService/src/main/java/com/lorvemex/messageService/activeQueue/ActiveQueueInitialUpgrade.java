package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDBConnection;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.database.upgrades.BaseDBUpgrade;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Code to upgrade the ActiveQueues table for adding the initial message data.
 */
public class ActiveQueueInitialUpgrade extends BaseDBUpgrade {
	
	public void executePostUpgrade(IDBConnection dbConnection, 
			IEntityMapping postEntityMapping) throws DatabaseException {
	
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			IQueryTranslator trans = dbConnection.getQueryTranslator();
			// If either legacy table is missing there is nothing to seed from, so the method
			// returns without inserting any rows.
			String checkMessageQueueExists = trans.getCheckTableQuery("MESSAGEQUEUE");
			stmt = dbConnection.createStatement();
			rs = stmt.executeQuery(checkMessageQueueExists);
			if (!rs.next()) {
				//messageQueue does not exist so no need to do any upgrade
				return;
			}
			String checkMessageQueuePtrExists = trans.getCheckTableQuery("MESSAGEQUEUE_PTR");
			// Each Statement and ResultSet is closed before the next replaces it; the last pair is
			// closed in finally.
			rs.close();
			stmt.close();
			stmt = dbConnection.createStatement();
			rs = stmt.executeQuery(checkMessageQueuePtrExists);
			if (!rs.next()) {
				//messageQueue_ptr does not exist so no need to do any upgrade
				return;
			}
			String selectSql = "SELECT MAX(ID) as Message_ID FROM MESSAGEQUEUE";
			rs.close();
			stmt.close();
			stmt = dbConnection.createStatement();
			rs = stmt.executeQuery(selectSql);
			// MAX over an empty table gives one row holding NULL, so messageID also falls back to
			// 0 below, and every queue then starts at 1.
			Long messageID = Long.valueOf(0);
			if (rs.next()) {
				messageID = (Long)trans.retrieveVariable(rs, 
						new PropertyMapping("Message_ID", DataType.LONG));
			}
			if(messageID==null)
			{	
				//If null set to 0
				messageID = Long.valueOf(0);
			}
			rs.close();
			stmt.close();
			// GROUP BY gives one row per distinct queue name, so no queue is inserted twice.
			selectSql = "SELECT Queue_Name FROM MESSAGEQUEUE_PTR GROUP BY Queue_Name";
			stmt = dbConnection.createStatement();
			rs = stmt.executeQuery(selectSql);
			sql = "INSERT INTO ActiveQueues (" 
					+ trans.escapeReservedWords("ID") + "," 
					+ trans.escapeReservedWords("Entity_Name") + "," 
					+ trans.escapeReservedWords("Queue_Name") + "," 
					+ trans.escapeReservedWords("Next_Message_Id") + ","
					+ trans.escapeReservedWords("Timestamp") + ","
					+ trans.escapeReservedWords("Last_Updated") + ") VALUES (?,?,?,?,?,?)";
			pstmt = dbConnection.prepareStatement(sql, true);
			while (rs.next()) {
				pstmt.clearParameters();
				String queueName = (String)trans.retrieveVariable(rs, 
						new PropertyMapping("Queue_Name", DataType.STRING));
				// Each row gets a freshly generated ID, and all queues share the same next id, one
				// above the highest existing message ID.
				trans.bindVariable(pstmt, 1, 
						StringUtils.getReverseVMID(), DataType.STRING);
				// Entity name
				trans.bindVariable(pstmt, 2, ActiveQueue.ENTITY_QNAME.toString(), 
						DataType.STRING);
				// Queue Name
				trans.bindVariable(pstmt, 3, queueName, DataType.STRING);
				// Next Message Id
				trans.bindVariable(pstmt, 4, messageID+1, DataType.LONG);
				// time stamp
				trans.bindVariable(pstmt, 5, 
						System.currentTimeMillis(), DataType.LONG);
				// The two time values are taken separately for each row, so Timestamp and
				// Last_Updated can differ slightly between rows.
				trans.bindVariable(pstmt, 6, DateUtils.getNow(),
						DataType.DATE);

				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new DatabaseException(
					"FailedToUpdate",
					"Failed to update item.",
					e);
		} finally {
			// Closing happens in finally so that early returns and exceptions also release the
			// cursors.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					// Not important, we were only reading!
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex) {
					// Failure to close is ignored
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					// Failure to close is ignored
				}
			}
		}

	}
}
