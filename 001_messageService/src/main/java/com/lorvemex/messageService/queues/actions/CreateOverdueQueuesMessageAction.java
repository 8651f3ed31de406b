/*
 * Turns a list of overdue queue pointers into one plain-text alert. execute reads the required
 * list, writes a fixed heading, then adds one line per IMessagePointer giving its client id and
 * queue name. It stores the text as the formatted message output and returns the success outcome.
 * The list's data name is the same string that CheckQueuesAction uses for its overdue queue
 * output.
 */
package com.lorvemex.messageService.queues.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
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
import com.lorvemex.messageService.message.IMessagePointer;

import java.util.List;

@Inputs
(
    {
        @Input(name=CreateOverdueQueuesMessageAction.OVERDUE_QUEUE_LIST_DATA_NAME, type=List.class, required=true),
    }
)
@Outputs
(
    {
        @Output(name=CreateOverdueQueuesMessageAction.FORMATTED_MESSAGE_DATA_NAME, type=String.class),
    }
)

@Outcomes("Success")

/**
 * This action will create a message with a list of the
 * overdue message queues.
 */
public class CreateOverdueQueuesMessageAction implements IUIAction
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(CreateOverdueQueuesMessageAction.class.getName());

  /**
   * The name of the list of overdue queues data element.
   */
  public static final String OVERDUE_QUEUE_LIST_DATA_NAME = "lorvemex.messageService.OverdueQueuePointers";
  
  /**
   * The type of the list of overdue queues data element.
   */
  public static final IApplicationProcessDataType OVERDUE_QUEUE_LIST_DATA = new ApplicationProcessDataType(OVERDUE_QUEUE_LIST_DATA_NAME, List.class.getName());

  /**
   * The name of the formatted message data element.
   */
  public static final String FORMATTED_MESSAGE_DATA_NAME = "lorvemex.messageService.FormattedMessage";
  
  /**
   * The type of the formatted message data element.
   */
  public static final IApplicationProcessDataType FORMATTED_MESSAGE_DATA = new ApplicationProcessDataType(FORMATTED_MESSAGE_DATA_NAME, String.class.getName());
  
  public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
                                            IApplicationProcessData outputData)
                                            throws UIProcessException, ApplicationProcessException
  {
    // Read as a raw List because each element's type is checked in the loop rather than trusted.
    List list = (List)UIActionFunctions.getRequiredDataItem(inputData, OVERDUE_QUEUE_LIST_DATA);

    // The heading is written before the loop, so an empty list still gives a message holding only
    // this line.
    StringBuilder message = new StringBuilder("Transactions have stopped being processed by the following subscribers:\n");
    
    for (Object item : list)
    {
      // Elements that are not IMessagePointer are skipped without error, and null elements fail
      // instanceof, so they are skipped too.
      if (item instanceof IMessagePointer)
      {
        IMessagePointer pointer = (IMessagePointer)item;
        // Each pointer adds one newline-ended line; for example client "A" on queue "Q" adds
        // "Subscriber: A; Queue: Q".
        message.append("Subscriber: " + pointer.getClientId() + "; Queue: " + pointer.getQueueName() + "\n");
      }
    }

    // The message is set even when no queues were listed, so callers must check the input list
    // themselves to tell whether anything is overdue.
    outputData.setData(FORMATTED_MESSAGE_DATA, message.toString());
    
    return CoreUIOutcomes.SUCCESS_OUTCOME;
  }
}
