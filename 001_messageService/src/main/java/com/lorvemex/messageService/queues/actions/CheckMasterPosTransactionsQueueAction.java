package com.lorvemex.messageService.queues.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.message.IMessagePointerKey;
import com.lorvemex.messageService.message.MessagePointerKey;

import java.util.ArrayList;
import java.util.List;

/**
 * This action utilises the action CheckQueuesAction to check to
 * see if subscribers to the Master POS Transactions queue have processed
 * transactions on the queue in a timely manner. For any subscribers who have
 * not processed messages recently, the message pointer for the subscriber
 * is added to the output list of message pointers.
 */
@Inputs(
    {
        @Input(name=CheckQueuesAction.OVERDUE_TIME_DATA_NAME, type=Integer.class),
        @Input(name=CheckQueuesAction.EXPIRY_PERIOD_DATA_NAME, type=Long.class),
        @Input(name="lorvemex.coreUI.DeviceId", type=String.class, required=true),
        @Input(name=CheckMasterPosTransactionsQueueAction.MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA_NAME, type=String.class, required=true),
        @Input(name=CheckMasterPosTransactionsQueueAction.MASTER_POS_TRANSACTIONS_CLIENTS_DATA_NAME, type=String.class, required=true),
    }
)
@Outputs(
    {
        @Output(name=CheckQueuesAction.OVERDUE_QUEUE_LIST_DATA_NAME, type=List.class),
    }
)

@Outcomes("Success")

public class CheckMasterPosTransactionsQueueAction extends CheckQueuesAction
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(CheckMasterPosTransactionsQueueAction.class.getName());

  /**
   * The name of the master POS transactions queue name data element.
   */
  public static final String MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA_NAME = "lorvemex.messageService.MasterPosTransactionsQueueName";
  
  /**
   * The type of the master POS transactions queue name data element.
   */
  public static final IApplicationProcessDataType MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA = new ApplicationProcessDataType(MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA_NAME, Integer.class.getName());
  
  /**
   * The name of the master POS transactions clients data element.
   */
  public static final String MASTER_POS_TRANSACTIONS_CLIENTS_DATA_NAME = "lorvemex.messageService.MasterPosTransactionsClients";
  
  /**
   * The type of the master POS transactions clients data element.
   */
  public static final IApplicationProcessDataType MASTER_POS_TRANSACTIONS_CLIENTS_DATA = new ApplicationProcessDataType(MASTER_POS_TRANSACTIONS_CLIENTS_DATA_NAME, Integer.class.getName());
  
  @Override
  public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
                                            IApplicationProcessData outputData)
                                            throws UIProcessException, ApplicationProcessException
  {
    // The device id is required because every pointer key built below is derived from it, either
    // alone or as a prefix.
    String deviceId = (String)UIActionFunctions.getRequiredDataItem(inputData, CoreUIDataTypes.DEVICE_ID_DATA);
    String masterPosTransactionsQueueName = (String)UIActionFunctions.getRequiredDataItem(inputData, MASTER_POS_TRANSACTIONS_QUEUE_NAME_DATA);
    String masterPosTransactionsClients = (String)UIActionFunctions.getRequiredDataItem(inputData, MASTER_POS_TRANSACTIONS_CLIENTS_DATA);
    
    List<IMessagePointerKey> queuePointerKeys = new ArrayList<IMessagePointerKey>();
    
    // Add a pointer for this device itself.
    // If it has no record, it is skipped by the super class method.
    queuePointerKeys.add(new MessagePointerKey(masterPosTransactionsQueueName, deviceId));
    
    // A trailing comma yields no extra element, but an empty client list yields one empty string,
    // giving a key for client "deviceId-". A space after a comma is kept in the client id.
    String[] split = masterPosTransactionsClients.split(",");
    for (String client : split)
    {
      // Each client subscribes under the id "device-client", so the list "A,B" on device "P1"
      // gives the pointer keys P1-A and P1-B on the same queue.
      queuePointerKeys.add(new MessagePointerKey(masterPosTransactionsQueueName, deviceId + "-" + client));
    }

    // The built list replaces any pointer key list already in the input data, because the super
    // class reads its keys only from this element.
    inputData.setData(POINTER_KEY_LIST_DATA, queuePointerKeys);
    
    // The check itself, the overdue list output and the outcome all come from the super class.
    return super.execute(inputData, outputData);
    
  }
}
