/*
 * Releases on-hold queue-connector work items whose source queue appears in a queue-monitor change
 * list. Both required inputs are collections that are changed in place: matching work items are
 * removed from the result set, and the change list is emptied. Success means at least one item was
 * released; NotFound means none were.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.queueConnector.IQueueConnectorWorkItem;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Inputs({
  @Input(name = "lorvemex.messageService.QueueMonitorChangeList",type = List.class,required=true),
  @Input(name = "lorvemex.messageService.QueueConnectorResults",type = Set.class,required=true)})
@Outputs({ })
@Outcomes({"Success", "NotFound"})
public class CheckQueueChangesAction implements IUIAction
{
  private static final long serialVersionUID = 1L;  
  private static Logger logger = Logger.getLogger(CheckQueueChangesAction.class.getName());
  @Override
  public IApplicationProcessOutcome execute(
      IApplicationProcessData inputData, IApplicationProcessData outputData)
      throws UIProcessException, ApplicationProcessException {
    // Both inputs are required, and an absent or null one throws MissingData.
    List queueMonitorChangeList = null;
    if (inputData.containsNotNullData("lorvemex.messageService.QueueMonitorChangeList")){
      queueMonitorChangeList =(List)inputData.getData("lorvemex.messageService.QueueMonitorChangeList");
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.messageService.QueueMonitorChangeList' is required as an input");
    }
    Set<IQueueConnectorWorkItem> queueConnectorResults = null;
    if (inputData.containsNotNullData("lorvemex.messageService.QueueConnectorResults")){
      queueConnectorResults =(Set)inputData.getData("lorvemex.messageService.QueueConnectorResults");
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.messageService.QueueConnectorResults' is required as an input");
    }
    boolean itemFound = false;
    // Drop the on-hold work items whose source queue is in the change list
    for (Object item: queueMonitorChangeList){
      // Only String entries are matched against source queue names. Other entries are skipped but
      // still cleared below.
      if (item instanceof String){
        // A fresh iterator is made for each queue name, and removal goes through it, so every item
        // from that queue is dropped without a ConcurrentModificationException.
        Iterator<IQueueConnectorWorkItem> iter = queueConnectorResults.iterator();
        while (iter.hasNext()){
          if (iter.next().getFromQueueName().equals(item)){
            iter.remove();
            itemFound = true;
            logger.log(400, "Multicast Notify - removing on hold for queue: "+item);
          }
        }
      }
    }
    // The change list is emptied even when nothing matched, so the same names are not matched
    // again on a later run over this list. For example, ["q1"] against items from q1 and q2
    // removes the q1 item and gives Success, while ["q3"] gives NotFound.
    queueMonitorChangeList.clear();
    if (itemFound){
      return CoreUIOutcomes.SUCCESS_OUTCOME;
    } else {
      return CoreUIOutcomes.NOT_FOUND_OUTCOME;
    }
    
  }

  
}
