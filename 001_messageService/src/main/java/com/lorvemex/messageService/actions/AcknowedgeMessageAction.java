/*
 * Acknowledges one message, by its id, on a queue reader handed in by the UI process. The reader
 * must also be an IMessageReader. A busy queue is reported as the Busy outcome along with a wait
 * time, not as an error. A missing reader, a reader of the wrong kind, or any other queue failure
 * ends the action with a UIProcessException.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.QueueBusyException;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.MessageServiceDataTypes;

@Inputs({
    @Input(name = "lorvemex.coreUI.QueueReader", type = IQueueReader.class),
    @Input(name = "lorvemex.messageService.MessageId", type = Long.class) })
@Outputs({ })
@Outcomes({"Success" })
public class AcknowedgeMessageAction implements IUIAction {
  private static final long serialVersionUID = 1L;
  @Override
  public IApplicationProcessOutcome execute(
      IApplicationProcessData inputData, IApplicationProcessData outputData)
      throws UIProcessException, ApplicationProcessException {
      if (inputData.containsNotNullData(CoreUIDataTypes.QUEUE_READER_DATA)){
         // The raw cast is enough here because the reader's element type never matters; only the
         // IMessageReader acknowledge call is used on it.
         IQueueReader<?> queueReader = (IQueueReader)inputData.getData(CoreUIDataTypes.QUEUE_READER_DATA);
         Long messageId = (Long)inputData.getData(MessageServiceDataTypes.MESSAGE_ID_DATA);
         // A plain queue reader has no way to acknowledge a message by id, so any other reader
         // type is rejected as InvalidData.
         if (queueReader instanceof IMessageReader){
            try{
               ((IMessageReader)queueReader).acknowledge(messageId);
               return CoreUIOutcomes.SUCCESS_OUTCOME;	
            } catch (QueueBusyException qbe){
              // The wait time from the exception is copied into the output so the calling process
              // can retry after that many milliseconds.
              outputData.setData(CoreUIDataTypes.WAIT_TIME_MS, qbe.getWaitTimeMillis());
              return CoreUIOutcomes.BUSY_OUTCOME;
            } catch (QueueException qe){
              // Every other queue failure becomes the generic ErrorRunningAction error.
              throw new UIProcessException("ErrorRunningAction","Error reading queue.");
            }
         } else {
          throw new UIProcessException("InvalidData","The queue reader is not an IMessageReader.");
         }
      } else {
         throw new UIProcessException("MissingData", "The Queue Reader is required as an input, variable name:'"+CoreUIDataTypes.QUEUE_READER_DATA.getName()+"'");
      }

  }

}
