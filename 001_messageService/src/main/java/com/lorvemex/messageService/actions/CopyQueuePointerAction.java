/*
 * Copies a client's last-acknowledged sequence number on a queue to another client in the default
 * Message store, so the target picks up from the source's position. A missing source pointer gives
 * NotFound. A target that already has a pointer is left unchanged and still gives Success. The
 * session annotation opens a data session only when none is current.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.DataSessionManagementType;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.annotations.SessionManagement;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.message.Message;

@Inputs({
  @Input(name = "lorvemex.coreUI.QueueName", type = String.class, required = true),
  @Input(name = "lorvemex.coreUI.SourceClientId", type = String.class, required = true),
  @Input(name = "lorvemex.coreUI.TargetClientId", type = String.class, required = true) })
@Outputs({ })
@Outcomes({"NotFound", "Success", "Fail" })
@SessionManagement(DataSessionManagementType.MAKE_SESSION_IF_NO_CURRENT)
public class CopyQueuePointerAction implements IUIAction 
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(CopyQueuePointerAction.class);
 
  @Override
  public IApplicationProcessOutcome execute(
      IApplicationProcessData inputData, IApplicationProcessData outputData)
      throws ApplicationProcessException 
  {
    // getRequiredDataItem supplies each of the three required ids for the queue and the two
    // clients.
    String queueName = (String)UIActionFunctions.getRequiredDataItem(inputData, "lorvemex.coreUI.QueueName");
    String sourceClientId = (String)UIActionFunctions.getRequiredDataItem(inputData,
        "lorvemex.coreUI.SourceClientId");
   String targetClientId = (String)UIActionFunctions.getRequiredDataItem(inputData,
     "lorvemex.coreUI.TargetClientId");
   
    try
    {
      IMessageStoreServer<?,?> server = (IMessageStoreServer)EntityServerProxy.getServer(Message.ENTITY_QNAME);
      long sourceLastAcked = server.getLastAcked(sourceClientId, queueName);
      long targetLastAcked = server.getLastAcked(targetClientId, queueName);
      // A value of -1 from getLastAcked means the client has no pointer on the queue, so without
      // one on the source there is nothing to copy.
      if (sourceLastAcked == -1){
         return CoreUIOutcomes.NOT_FOUND_OUTCOME;
      } 
      // An existing target pointer is never overwritten; the case is logged at level 800 and still
      // reported as Success.
      if (targetLastAcked != -1){
        logger.log(800, "Asked to copy sequence number, but target already has one. Source: "+sourceClientId+", Target: "+targetClientId+" for Queue: "+queueName);
        return CoreUIOutcomes.SUCCESS_OUTCOME;
      }
      // The target is subscribed and then acknowledged at the source's number; for example, a
      // source at 42 leaves the target subscribed with 42 as its last acknowledged number.
      server.subscribe(targetClientId, queueName);
      server.acknowledgeSequenceNumber(targetClientId, queueName, sourceLastAcked);
    }
    catch (UnknownServerException | DatabaseException e) {
      // Lookup and database failures are rethrown with the original exception as the cause.
      throw new ApplicationProcessException(e);
    }

    return CoreUIOutcomes.SUCCESS_OUTCOME;
  }

}
