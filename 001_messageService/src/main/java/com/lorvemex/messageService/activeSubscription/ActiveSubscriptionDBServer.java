/*
 * Backs the active subscription server with SQL against the ActiveSubscriptions table and leaves
 * generic keyed-entity handling to BaseDBServer. Each method takes the session bound to the
 * current context from DataAccessContext. Every method except insertIfAbsentUnmanaged opens its
 * own transaction and ends it in a finally block. listAll delegates paging and filtering to a list
 * DAO. listMatchingQueueNames and getQueueActiveSubscriberCounts build SELECT statements through
 * the session's query translator and read the rows back through it. insertIfAbsentUnmanaged checks
 * for an existing key before inserting and treats a duplicate-key failure as a non-insert.
 */
package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.database.WrappedDBConnection;
import com.lorvemex.core.database.dataTypes.DataType;
import com.lorvemex.core.database.list.ConfiguredFilterClause;
import com.lorvemex.core.database.list.IInMemoryPagedListDAO;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.database.query.ISelectQuery;
import com.lorvemex.core.database.query.SelectQuery;
import com.lorvemex.core.database.queryTranslators.IQueryTranslator;
import com.lorvemex.core.listFilters.ComparisonOperators;
import com.lorvemex.core.persistence.MappingManager;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.persistence.mapping.PropertyMapping;
import com.lorvemex.core.servers.BaseDBServer;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DB Server implementation of the {@link IActiveSubscriptionServer} interface.
 *
 */
public class ActiveSubscriptionDBServer
  extends BaseDBServer<IActiveSubscriptionKey, IActiveSubscription>
  implements IActiveSubscriptionServer
{

  /**
   * List all listMetaData
   */
  public static final String LIST_ALL_METHOD = "listAll";

  /**
   * List matching queue names listMetaData
   */
  public static final String LIST_MATCHING_QUEUE_NAMES_METHOD = "listMatchingQueueNames";

  /**
   * Logger for this class
   */
  private static final Logger log = Logger.getLogger(ActiveSubscriptionDBServer.class);

  // ==========================================================================
  // IActiveSubscriptionServer support methods
  // ==========================================================================
  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer#listAll(com.lorvemex.core.servers.IListCriteria)
   */
  @Override
  public List<IKeyedListElement> listAll(IListCriteria criteria)
    throws DatabaseException
  {
    IDataAccessSession userSession = DataAccessContext.getCurrentSession();
    // The commit runs in the finally block whatever list() does, so a failed read is committed
    // rather than rolled back.
    IDataAccessTransaction transaction = userSession.beginTransaction();

    try
    {
      IInMemoryPagedListDAO list = userSession.createListDAO();
      list.setListMetaData(getListMetaData(LIST_ALL_METHOD));
      // Only these three columns are fetched, so lastUpdated is not part of the list elements.
      list.setDataColumns(new String[] {"clientId", "queueName", "subscriptionDate"});
      list.setEntityQName(ActiveSubscription.ENTITY_QNAME);
      return list.list(criteria);
    }
    finally
    {
      transaction.commit();
    }
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer#listMatchingQueueNames(String, String)
   */
  @Override
  public List<String> listMatchingQueueNames(String wildCard, String wildQueueName)
    throws DatabaseException
  {
    List<String> elements = new ArrayList<String>();

    IDataAccessSession userSession = DataAccessContext.getCurrentSession();
    IDataAccessTransaction transaction = userSession.beginTransaction();

    boolean success = false;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      IQueryTranslator translator = userSession.getQueryTranslator();

      // Escaping first keeps any LIKE metacharacters already in the name literal, so only the
      // caller's wildcard turns into %. For example, wildCard "*" with "orders.*" gives
      // "orders.%".
      String expression = translator.escapeLikeCharacters(wildQueueName);
      expression = StringUtils.findAndReplace(expression, wildCard, "%");
      ISelectQuery selectQuery = new SelectQuery(translator, LockType.READ_LOCK);
      selectQuery.addColumn("Queue_Name");
      selectQuery.setTableName("ActiveSubscriptions");
      // The CONTAINS filter is built over the prepared pattern; the resulting SQL is expected to
      // hold one parameter for it, which is bound at index 1 below.
      selectQuery.addFilter(new ConfiguredFilterClause(new String[] {"Queue_Name"}, new Object[] {expression}, false,
          new ComparisonOperators[] {ComparisonOperators.CONTAINS},
          new DataType[] {DataType.STRING}, false));
      // The cast assumes the session's connection is a WrappedDBConnection.
      stmt = ((WrappedDBConnection) userSession.getConnection()).prepareStatement(selectQuery.getSQL(), true);

      translator.bindVariable(stmt, 1, expression, DataType.STRING);
    
      rs = stmt.executeQuery();

      while (rs.next())
      {
        elements.add((String)translator.retrieveVariable(rs, new PropertyMapping("Queue_Name", DataType.STRING)));
      }

      // Closing and nulling here lets the safe-close calls in finally skip resources already
      // released. success is set last, so any exception before it leads to a rollback.
      rs.close();
      rs = null;
      stmt.close();
      stmt = null;
      success = true;
    }
    catch (DatabaseException de)
    {
      throw de;
    }
    catch (SQLException e)
    {
      // SQL failures are logged and rewrapped with code FailedToList; a DatabaseException from the
      // translator passes through unchanged via the earlier catch.
      log.log(1000, "Failed to find matching queue names for " + wildQueueName, e);
      throw new DatabaseException("FailedToList", "Failed to find matching queue names for "
          + wildQueueName, e);
    }
    catch (Exception e)
    {
      log.log(1000, "Failed to find matching queue names for " + wildQueueName, e);
      throw new DatabaseException("FailedToList", "Failed to find matching queue names for "
          + wildQueueName, e);
    }
    finally
    {
      DatabaseUtils.safeCloseStatement(stmt);
      DatabaseUtils.safeCloseResultSet(rs);
      // A read with no error is committed; any thrown path rolls the transaction back.
      if (success)
      {
        transaction.commit();
      }
      else
      {
        transaction.rollback();
      }
    }

    return elements;
  }
  
  /**
  * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer#insertIfAbsentUnmanaged(com.lorvemex.messageService.activeSubscription.IActiveSubscription)
  */
  @Override
  public boolean insertIfAbsentUnmanaged(IActiveSubscription activeSubscription)
    throws DatabaseException
  {
    IEntityMapping mapping = getEntityMapping();

    // When the base class holds no mapping, the one registered for this server's QName is used
    // instead.
    if (mapping == null)
    {
      mapping = MappingManager.getInstance().getMapping(getServerQName());
    }

    boolean inserted = false;
    IDataAccessSession userSession = DataAccessContext.getCurrentSession();

    // The existence check and the insert are not atomic, so another insert can land between them;
    // the catch below covers that case.
    if( !checkExists( activeSubscription.getKey() ) )
    {
      try
      {
        userSession.insert(activeSubscription, mapping);
        inserted = true;
      }
      catch (DatabaseException e)
      {
        // A concurrent insert of the same subscription is not an error
        if (!"AlreadyExists".equals(e.getErrorCode()) && !"ObjectAlreadyExists".equals(e.getErrorCode()))
        {
          // Any other error code is rethrown; only the two duplicate codes leave inserted false
          // and return normally.
          throw e;
        }
      }
    }    
    // No transaction is begun here, so the insert runs within whatever the caller's session has
    // open.
    return inserted;
  }
  
  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer#getQueueActiveSubscriberCounts()
   */
  @Override
  public Map<String, Integer> getQueueActiveSubscriberCounts()
    throws DatabaseException
  {
    // Queues without subscriptions never appear, because GROUP BY yields no row for them.
    Map<String, Integer> returnMap = new HashMap<String, Integer>();

    IDataAccessSession userSession = DataAccessContext.getCurrentSession();
    IDataAccessTransaction transaction = userSession.beginTransaction();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      IQueryTranslator translator = userSession.getQueryTranslator();

      ISelectQuery selectQuery = new SelectQuery(translator, LockType.READ_LOCK);
      selectQuery.addColumn("Queue_Name");
      // The count is aliased as COUNT so the row reader below can fetch it by that name.
      selectQuery.addColumn("Count(1) as COUNT");
      selectQuery.setTableName("ActiveSubscriptions");
      selectQuery.setGroupByClause("Queue_Name");

      stmt = ((WrappedDBConnection) userSession.getConnection()).prepareStatement(selectQuery.getSQL(), true);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // Each group row gives one entry, for example rows (q1, 3) and (q2, 1) produce {q1=3,
        // q2=1}. Queue names are unique per group, so no entry is overwritten.
        returnMap.put((String)translator.retrieveVariable(rs, new PropertyMapping("Queue_Name", DataType.STRING)),(Integer)translator.retrieveVariable(rs, new PropertyMapping("COUNT", DataType.INTEGER)));
      }
    }
    catch (DatabaseException de)
    {
      throw de;
    }
    catch (Exception e)
    {
      log.log(1000, "Failed to find matching queue names for ", e);
      throw new DatabaseException("FailedToList", "Failed to find matching queue names for ", e);
    }
    finally
    {
      DatabaseUtils.safeCloseStatement(stmt);
      DatabaseUtils.safeCloseResultSet(rs);
      // safeCommit runs on both the success and failure paths, unlike listMatchingQueueNames,
      // which rolls back on error.
      DatabaseUtils.safeCommit(transaction);
    }

    return returnMap;
  }

}
