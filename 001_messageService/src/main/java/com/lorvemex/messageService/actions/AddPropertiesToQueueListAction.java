/*
 * Turns a list of active-queue elements into a list of maps, one per queue, each holding the
 * queue's name, total size, unread count, subscriber count and store server name. Each element's
 * store server is resolved once and cached. Then either every queue is counted on its own, or
 * queues are grouped by server and counted in batches through loadQueueInfoInBulk; a configuration
 * flag picks the mode. A data-access session is borrowed if one is open, or opened and then closed
 * here. Database and server-lookup failures are only logged, so the caller always gets Success and
 * whatever rows were built.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.activeQueue.IActiveQueueKey;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

@Inputs({
  @Input(name = "lorvemex.messageService.QueueList",type = List.class) })
@Outputs({
  @Output(name = "lorvemex.messageService.QueueList", type=List.class)})
@Outcomes({"Success"})

public class AddPropertiesToQueueListAction implements IUIAction 
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(AddPropertiesToQueueListAction.class);
  public static final String QUEUE_LIST_DATA_NAME = "lorvemex.messageService.QueueList";
  public static final IApplicationProcessDataType QUEUE_LIST_DATA = new ApplicationProcessDataType(
      QUEUE_LIST_DATA_NAME, List.class.getName());
  
 @SuppressWarnings("unchecked")
 @Override
  public IApplicationProcessOutcome execute(
      IApplicationProcessData inputData, IApplicationProcessData outputData)
      throws ApplicationProcessException {
   
    // The flag defaults to true. When true, queues are only grouped in the loop and counted later
    // per server; when false, each queue is queried right away.
    boolean useBulkMethod = PropertyRegistry.getCoreConfigs().
      getBooleanProperty("QueueStatus.useBulkMethods", true);
    
    List<IKeyedListElement<IActiveQueueKey>> queueList = null;
     if (inputData.containsNotNullData(QUEUE_LIST_DATA)){
       queueList =  ( List<IKeyedListElement<IActiveQueueKey>>)inputData.getData(QUEUE_LIST_DATA);
     }
     List<Map<Object,Object>> queueListMap = new ArrayList<Map<Object,Object>>();
     // A null or absent input list is not an error: an empty list is written out and Success
     // returned.
     if (queueList == null){
       outputData.setData(QUEUE_LIST_DATA,  queueListMap );     
       return CoreUIOutcomes.SUCCESS_OUTCOME;
    }
    
    IDataAccessSession session = null;
    // This records whether this method owns the session, so the finally block closes only a
    // session it opened and leaves a caller's session open.
    boolean openedSession  = false;
    
    try
    {
      if (DataAccessContext.isSessionOpen()){
        session = DataAccessContext.getCurrentSession();
      } else {
        session = DataAccessContext.openSession();
        openedSession = true;
      }
      // This caches server lookups by QName, so ten queues on one server cost one
      // EntityServerProxy call.
      Map<QName,IMessageStoreServer<?,?>> serverMap =   new HashMap<QName,IMessageStoreServer<?,?>>(); 
      Map<IMessageStoreServer,List<String>> queueGroupMap = new HashMap<IMessageStoreServer,List<String>>(); 
      // The queue-to-server-name map is used only by the bulk path to fill QueueServerName. If a
      // queue name appears twice, the later element's server wins.
      Map<String,QName> queueNameQueueServerNameMap = new HashMap<String,QName>(); 
 
      
      for (IKeyedListElement<IActiveQueueKey> item: queueList){
        String queueName = item.getKey().getQueueName();
        QName queueServerName = (QName)item.getData().get("queueServerQName");
        // An element without a queueServerQName entry is counted against the default Message store
        // server.
        if (queueServerName== null){
          queueServerName = Message.ENTITY_QNAME;
        }
        IMessageStoreServer<?,?> queueServer = serverMap.get(queueServerName);
        if (queueServer == null){
          queueServer = (IMessageStoreServer)EntityServerProxy.getServer(queueServerName);
          serverMap.put(queueServerName, queueServer);
        }
        queueNameQueueServerNameMap.put(queueName,queueServerName);
  
        if (useBulkMethod){
          if (!queueGroupMap.containsKey(queueServer))
            queueGroupMap.put(queueServer, new ArrayList<String>());
     
          queueGroupMap.get(queueServer).add(queueName);
        }else{
          // Per-queue mode takes the subscriber count from the length of the queue's subscriber
          // array. Bulk mode takes it from the active-subscription server instead.
          IMessageQueueInformation queueObject = new LocalPersistentMessageQueueInformation(
                    queueName, queueName, queueServer.getServerQName());
          Long totalSize = queueServer.getTotalQueueSize(queueName);
          Integer unReadCount = queueServer.getPendingItemCount(queueName, null);
          Map<Object,Object> map = new HashMap<Object,Object>();
           map.put("QueueName", queueName);
           map.put("TotalSize", totalSize);
           map.put("UnreadCount", unReadCount);
           map.put("SubscriberCount", queueObject.getSubscribers().length);
           map.put("QueueServerName", queueServerName);
          queueListMap.add(map);
        }
      }
      // The map is empty in per-queue mode or when the input list is empty, so no bulk lookups are
      // made then.
      if (!queueGroupMap.isEmpty()){
        loadQueueInfoInBulk(queueGroupMap,queueListMap,queueNameQueueServerNameMap);
      }

    } catch (DatabaseException | UnknownServerException e) {   
      // The exception is logged at level 1000 and not rethrown. Rows built before the failure stay
      // in the output; for example, if the second of two servers fails in bulk mode, the first
      // server's rows are still returned with Success.
      logger.log(1000, "Unexpected exception while retrieving queue details",e);
    }
    finally{
      if (openedSession)
        DatabaseUtils.safeClose(session);
    }
    
     outputData.setData(QUEUE_LIST_DATA,  queueListMap );     
    return CoreUIOutcomes.SUCCESS_OUTCOME;
  }
 
   // Makes one subscriber-count query for all queues, then two size queries per server. Three
   // queues on two servers therefore cost 1 + 2×2 = 5 calls. Rows follow HashMap key order, not
   // the input list's order.
   private void loadQueueInfoInBulk(Map<IMessageStoreServer,List<String>> queueGroupMap,List<Map<Object,Object>> queueListMap,Map<String,QName> queueNameQueueServerNameMap)throws DatabaseException,UnknownServerException{
    IActiveSubscriptionServer activeSubscriptionServer = (IActiveSubscriptionServer)EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
    Map<String,Integer> queueActiveSubscriberCounts = activeSubscriptionServer.getQueueActiveSubscriberCounts();
    for(IMessageStoreServer server : queueGroupMap.keySet()){
      List<String> queueList = queueGroupMap.get(server);
      Map<String,Long> totalItemCountMap = server.getTotalQueueSizes(queueList);
      Map<String,Integer> pendingItemCountMap = server.getPendingItemCounts(queueList);
        for (String queueName:queueList){
          Long totalSize = totalItemCountMap.get(queueName);
          Integer unReadCount = pendingItemCountMap.get(queueName);
          Map<Object,Object> map = new HashMap<Object,Object>();
           map.put("QueueName", queueName);
           map.put("TotalSize", totalSize);
           map.put("UnreadCount", unReadCount);
           // A queue with no entry in the active-subscriber counts is reported as 0, not null.
           map.put("SubscriberCount", queueActiveSubscriberCounts.get(queueName)==null ? 0: queueActiveSubscriberCounts.get(queueName));
           map.put("QueueServerName", queueNameQueueServerNameMap.get(queueName));

           queueListMap.add(map);
         }
      }
    }

  

}
