/*
 * Checks that every subscriber a process-connections definition expects for a queue really holds
 * an active subscription. Four required string inputs pick the connected process, its host, the
 * definition and the queue. The definition's resolver, given an EL evaluator over the inputs,
 * lists the expected subscriber connections. For each one, the queue management bean seen from
 * that subscriber's side is asked for the queue's active subscribers, and a match is searched for.
 * Fail is returned when any expected subscriber is unmatched or none are expected; otherwise
 * Success, and queue errors become a UIProcessException.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.processConnections.IProcessConnectionDef;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.ProcessConnectionsContext;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IProcessConnectionResolver;
import com.lorvemex.core.queues.connection.IQueueConnectionManagementBean;
import com.lorvemex.core.queues.connection.ProcessConnectionResolver;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;

import java.util.List;

@Inputs({
  @Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type = String.class,required=true),
  @Input(name = "lorvemex.coreUI.ConnectedProcessHostId", type = String.class,required=true),
  @Input(name = "lorvemex.coreUI.ProcessConnectionsDefinitionId", type = String.class,required=true),
  @Input(name = "lorvemex.coreUI.QueueName", type = String.class,required=true),
  @Input(name = "lorvemex.messageService.CreateSubscriptions", type = Boolean.class)})
@Outputs({ })
@Outcomes({"Success", "Fail" })
public class CheckExpectedSubscribersAction implements IUIAction
{
  private static final long serialVersionUID = 1L;  
  private static Logger logger = Logger.getLogger(CheckExpectedSubscribersAction.class.getName());
  @Override
  public IApplicationProcessOutcome execute(IApplicationProcessData inputData,
      IApplicationProcessData outputData) throws UIProcessException,
      ApplicationProcessException {
    // Each required input is checked in turn. An absent or null value throws MissingData naming
    // that variable, so the first missing one stops the action.
    String connectedProcessClientId = null;
    if (inputData.containsNotNullData("lorvemex.coreUI.ConnectedProcessClientId")){
      connectedProcessClientId = (String)inputData.getData("lorvemex.coreUI.ConnectedProcessClientId");      
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.coreUI.ConnectedProcessClientId' is required as an input");
    }
    String connectedProcessHostId = null;
    if (inputData.containsNotNullData("lorvemex.coreUI.ConnectedProcessHostId")){
      connectedProcessHostId = (String)inputData.getData("lorvemex.coreUI.ConnectedProcessHostId");      
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.coreUI.ConnectedProcessHostId' is required as an input");
    }
    String processConnectionsDefinitionId = null;
    if (inputData.containsNotNullData("lorvemex.coreUI.ProcessConnectionsDefinitionId")){
      processConnectionsDefinitionId = (String)inputData.getData("lorvemex.coreUI.ProcessConnectionsDefinitionId");      
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.coreUI.ProcessConnectionsDefinitionId' is required as an input");
    }
    String queueName = null;
    if (inputData.containsNotNullData("lorvemex.coreUI.QueueName")){
      queueName = (String)inputData.getData("lorvemex.coreUI.QueueName");      
    } else {
      throw new UIProcessException("MissingData", "The variable 'lorvemex.coreUI.QueueName' is required as an input");
    }
    Boolean createSubscriptions = null;
    if (inputData.containsNotNullData("lorvemex.messageService.CreateSubscriptions")){
      createSubscriptions = (Boolean)inputData.getData("lorvemex.messageService.CreateSubscriptions");      
    }

    IProcessConnectionsContext context = null;
    // A connections context already in the process data is reused; otherwise one is built from the
    // connected client and host ids.
    if (inputData.containsNotNullData(CoreUIDataTypes.PROCESS_CONNECTIONS_CONTEXT_DATA)) {
      context = (IProcessConnectionsContext)inputData.getData(CoreUIDataTypes.PROCESS_CONNECTIONS_CONTEXT_DATA); 
    } else {
      context = new ProcessConnectionsContext(connectedProcessClientId,connectedProcessHostId);
    }

    try {
     IProcessConnectionResolver queueResolver = ProcessConnectionResolver.getInstance(processConnectionsDefinitionId);
     // The evaluator is loaded with all the inputs and set on the resolver before resolving, so
     // expressions in the definition can refer to process data.
     IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(UIProcessContext.getContext().getELExpressionFactory());  
     eval.addInputData(inputData);
     queueResolver.setELEvaluator(eval);
     List<IProcessConnectionDef> expectedSubscribers = queueResolver.resolveSubscriberConnections(context, queueName);
   
     boolean subscribed = false;
     // No expected subscriber at all gives Fail too.
     boolean missingSubscription = expectedSubscribers.isEmpty();
     for (IProcessConnectionDef expected : expectedSubscribers) {
       subscribed = false;
       // The management bean is looked up in a context built from the expected target's own id and
       // host, not from the connected process's context.
       IProcessConnectionsContext subscriberContext = new ProcessConnectionsContext(expected.getToId(),expected.getToHostId());
       IQueueConnectionManagementBean mbean = queueResolver.resolveQueueManagementBean(subscriberContext,queueName,expected.getToId());
       // A null bean leaves subscribed false, so that subscriber counts as missing.
       if (mbean != null){
         String[] activeSubscribers = mbean.getSubscribers(queueName);
         for (String active: activeSubscribers){
           // The match is by suffix. For example, an active subscriber "host1:clientA" matches an
           // expected toId of "clientA".
           if (active.endsWith(expected.getToId())){
             subscribed = true;
           }
         }        
       }
       // Every expected subscriber must be subscribed; one without a subscription gives Fail.
       if (!subscribed) {
         missingSubscription = true;
         // Logging at level 800 and moving on means every missing subscriber is reported before
         // Fail is returned.
         logger.log(800, "There is no active subscription for queue "+queueName+" from "+expected);
       }
     }
     if (missingSubscription) {
       return CoreUIOutcomes.FAIL_OUTCOME;
     }
    } catch (QueueException e) {
      // The QueueException is kept as the cause of the ErrorRunningAction error.
      throw new UIProcessException(e,"ErrorRunningAction", "Error setting up Queue");
    }
    return CoreUIOutcomes.SUCCESS_OUTCOME;

  }


}
