package com.lorvemex.messageService.queues.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.application.process.NoApplicationDataElementException;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.NoSuchRecordException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.listFilters.ComparisonOperators;
import com.lorvemex.core.listFilters.IListFilter;
import com.lorvemex.core.listFilters.MatchTextValueFilter;
import com.lorvemex.core.listFilters.MaximumLongValueFilter;
import com.lorvemex.core.listFilters.MinimumLongValueFilter;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IOrderByProperty;
import com.lorvemex.core.servers.ListCriteria;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.servers.OrderByProperty;
import com.lorvemex.core.servers.PageInfo;
import com.lorvemex.core.servers.SortDirection;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.IMessagePointer;
import com.lorvemex.messageService.message.IMessagePointerKey;
import com.lorvemex.messageService.message.IMessagePointerServer;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.message.MessagePointer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This action retrieves a list of message pointer keys from the
 * list given, and attempts to retrieve the message pointer object for each
 * element in the list.
 * 
 * Once it has retrieved the message pointer object for a specific element in the
 * list, it retrieves unread messages awaiting processing after the last
 * acknowledged id for the message pointer.
 * 
 * If there are any unread messages older than the overdue time then
 * the message pointer for the current element is added to a list of overdue
 * queues. This list of overdue queues is then returned by the action.
 */
@Inputs
(
    {
        @Input(name=CheckQueuesAction.OVERDUE_TIME_DATA_NAME, type=Integer.class),
        @Input(name=CheckQueuesAction.EXPIRY_PERIOD_DATA_NAME, type=Long.class),
        @Input(name=CheckQueuesAction.POINTER_KEY_LIST_DATA_NAME, type=List.class, required=true),
    }
)
@Outputs
(
    {
        @Output(name=CheckQueuesAction.OVERDUE_QUEUE_LIST_DATA_NAME, type=List.class),
    }
)

@Outcomes("Success")

public class CheckQueuesAction implements IUIAction
{
  /**
   * Required by the Serializable interface
   */
  private static final long serialVersionUID = 1L;

  private static Logger logger = Logger.getLogger(CheckQueuesAction.class.getName());
  
  /**
   * The name of the expiry period data element.
   */
  public static final String EXPIRY_PERIOD_DATA_NAME = "lorvemex.messageService.ExpiryPeriod";
  
  /**
   * The type of the expiry period data element.
   */
  public static final IApplicationProcessDataType EXPIRY_PERIOD_DATA = new ApplicationProcessDataType(EXPIRY_PERIOD_DATA_NAME, Long.class.getName());
  
  /**
   * The name of the overdue time data element.
   */
  public static final String OVERDUE_TIME_DATA_NAME = "lorvemex.messageService.OverdueTime";
  
  /**
   * The type of the overdue time data element.
   */
  public static final IApplicationProcessDataType OVERDUE_TIME_DATA = new ApplicationProcessDataType(OVERDUE_TIME_DATA_NAME, Integer.class.getName());
  
  
  /**
   * The name of the list of message pointer keys data element.
   */
  public static final String POINTER_KEY_LIST_DATA_NAME = "lorvemex.messageService.QueuePointerKeys";
  
  /**
   * The type of the list of message pointer keys data element.
   */
  public static final IApplicationProcessDataType POINTER_KEY_LIST_DATA = new ApplicationProcessDataType(POINTER_KEY_LIST_DATA_NAME, List.class.getName());
  
  /**
   * The name of the list of overdue queues data element.
   */
  public static final String OVERDUE_QUEUE_LIST_DATA_NAME = "lorvemex.messageService.OverdueQueuePointers";
  
  /**
   * The type of the list of overdue queues data element.
   */
  public static final IApplicationProcessDataType OVERDUE_QUEUE_LIST_DATA = new ApplicationProcessDataType(OVERDUE_QUEUE_LIST_DATA_NAME, List.class.getName());
  

  
  public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
                                            IApplicationProcessData outputData)
                                            throws UIProcessException, ApplicationProcessException
  {
    // The list is read as given, and every key is loaded in order. An empty list gives an empty
    // overdue list and the Success outcome.
    List<IMessagePointerKey> queuePointerKeys = (List<IMessagePointerKey>)UIActionFunctions.getRequiredDataItem(inputData, POINTER_KEY_LIST_DATA);
    // Default expiry period is one week in milliseconds.
    Long expiryPeriod = (Long)UIActionFunctions.getOptionalDataItem(inputData, EXPIRY_PERIOD_DATA, Long.valueOf(604800000L));
    // The overdue time is in minutes and defaults to 60, while the expiry period is in
    // milliseconds.
    Integer overdueTime = (Integer)UIActionFunctions.getOptionalDataItem(inputData, OVERDUE_TIME_DATA, 60);
    // With the default of 60 minutes at 12:00, the expiry date is 11:00. Messages are then judged
    // against this instant rather than against the current time.
    Date expiryDate = DateUtils.addMinutes(DateUtils.getNow(), -overdueTime);
    
    List<IMessagePointer> overdueQueues = new ArrayList<IMessagePointer>();

    IMessagePointerServer server;

    try
    {
      // The server is looked up once, before the loop, so an unknown server fails the whole action
      // before any pointer is checked.
      server = (IMessagePointerServer)EntityServerProxy.getServer(MessagePointer.ENTITY_QNAME);
    }
    catch (UnknownServerException e)
    {
      throw new ApplicationProcessException(e, "Exception loading server for MessagePointer");
    }

    for (IMessagePointerKey queuePointerKey : queuePointerKeys)
    {
      IMessagePointer queuePointer;
      try
      {
        // A read lock is enough because the pointer is only inspected, never changed.
        queuePointer = server.load(queuePointerKey, LockType.READ_LOCK);
        
        // A last acknowledged value of zero or less means the subscriber has never acknowledged a
        // message, so the pointer is not checked and is never reported as overdue.
        if(queuePointer.getLastAcked() > 0)
        {
          // Check whether the queue is overdue.
          if (checkQueue(queuePointer, expiryDate, expiryPeriod) == false)
          {
            overdueQueues.add(queuePointer);
          }
        }
      }
      catch (NoSuchRecordException e)
      {
        // Entry not found, this means that a subscriber to a queue has never
        // processed a message, so ignore.
      }
      catch (DatabaseException e)
      {
        // Any other database failure aborts the action, so the overdue queues found before it are
        // not output.
        throw new ApplicationProcessException(e, "Exception while loading message pointer for key: " + queuePointerKey);
      }
    }

    // The output is always set, and it is an empty list when nothing is overdue.
    outputData.setData(OVERDUE_QUEUE_LIST_DATA, overdueQueues);
    
    return CoreUIOutcomes.SUCCESS_OUTCOME;
  }

  /**
   * This method checks a queue to see if it has unprocessed messages
   * that are overdue. If there are such messages then the method
   * returns <code>false</code>. Otherwise it returns <code>true</code>.
   * 
   * @param pointer The pointer being checked
   * @param expiryDate The current date and time less the overdue time.
   * @param expiryPeriod The period after which a message expires.
   * @return Whether the queue is up to date or not.
   * @throws ApplicationProcessException Thrown if a problem encountered during method execution.
   * @throws UIProcessException Thrown if a UI process problem is encountered.
   * @throws NoApplicationDataElementException Thrown if a required data item is missing.
   */
  protected boolean checkQueue(IMessagePointer pointer,
                               Date expiryDate,
                               Long expiryPeriod)
                               throws ApplicationProcessException, UIProcessException, NoApplicationDataElementException
  {
    IListFilter queueNameFilter = new MatchTextValueFilter("QueueName", pointer.getQueueName());
    queueNameFilter.setComparisonOperator(ComparisonOperators.EQUALS);
    // The greater-than operator excludes the message that was last acknowledged, so only messages
    // after it are counted.
    IListFilter idFilter = new MinimumLongValueFilter("SequenceId", pointer.getLastAcked());
    idFilter.setComparisonOperator(ComparisonOperators.GREATER_THAN);

    // The bound is the expiry date plus the expiry period. With the defaults at 12:00, that is
    // 11:00 plus one week, so it catches messages whose expiry time is at or before 11:00 a week
    // from now. Assuming expiry time is write time plus the same period, these are messages
    // written more than an hour ago.
    MaximumLongValueFilter filter = new MaximumLongValueFilter("ExpiryTime", expiryDate.getTime() + expiryPeriod);

    IListCriteria criteria = new ListCriteria();

    // This filter finds all messages that the client has not processed and whose expiryTime
    // is not greater than "expiry date + expiry period" - if any are found, then
    // it means that the queue has stopped progressing due to the subscriber not processing any
    // messages, yet.
    criteria.getFilters().add(queueNameFilter);
    criteria.getFilters().add(idFilter);
    criteria.getFilters().add(filter);

    String listName = "listMessages";
    
    try
    {
      IMessageStoreServer server;
      
      server = (IMessageStoreServer)EntityServerProxy.getServer(Message.ENTITY_QNAME);
      
      // The count runs first, and the list query follows only when something is outstanding, which
      // keeps the common up-to-date case to a single query.
      int listSize = server.countAll(listName, criteria);
      
      if (listSize > 0)
      {
        // Get the next element to be processed, and order by its expiry time, ascending, so that the
        // first one off the list is the smallest expiry time (i.e. earliest in time).
        IOrderByProperty orderByExpiry = new OrderByProperty("expiryTime", SortDirection.ASCENDING);
        // The order and page are added after the count, so the same criteria object gives the full
        // count and then only the single earliest message.
        criteria.addOrderByProperty(orderByExpiry);
        
        // The page holds one element starting at index zero, so only the next message to be
        // processed is fetched.
        criteria.setPageInfo(new PageInfo(0,1));
        
        List<IKeyedListElement> data = server.listAll(criteria);
        // If the message is gone between the count and the list, the queue is treated as up to
        // date.
        if (data.size() > 0)
        {
          // Log the subscriber, the number of outstanding messages and the next one to be processed.
          String message = "Subscriber:" + pointer.getClientId() + " to queue:" + pointer.getQueueName() + " has not processed any documents since " + DateUtils.formatUTFDate(expiryDate) + ".";
          message += " There are currently " + listSize + " unprocessed documents in the queue.";
          // This assumes each list element carries a "messageId" entry. A missing entry is logged
          // as null.
          message += " Next unprocessed document has Id:" + data.get(0).getData().get("messageId");
          logger.log(1000, message);
          
          return false;
        }
      }
      // This is also reached when the count is zero.
      return true;
    }
    catch (DatabaseException e)
    {
      throw new ApplicationProcessException(e, "Exception while retrieving data");
    }
    catch (UnknownServerException e)
    {
      throw new ApplicationProcessException(e, "Exception while retrieving data");
    }
  }
}
