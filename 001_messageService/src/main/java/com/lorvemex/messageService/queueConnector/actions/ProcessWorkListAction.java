package com.lorvemex.messageService.queueConnector.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.ApplicationProcessOutcome;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.queues.IPollingQueueReader;
import com.lorvemex.core.queues.IQueueReader;
import com.lorvemex.core.queues.IQueueWriter;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.queueConnector.IQueueConnectorWorkItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Action that writes a whole work list to the dispatch queue in one go. It is refused entirely
 * when the list plus the current queue contents would exceed the limit.
 */
@Inputs({
    // Contains a collection of queue work items that are currently being processed
    @Input(name = ProcessWorkListAction.SET_DATA_NAME, type = Set.class),
    // Contains a collection of work items that are not being processed because of previous errors
    @Input(name = "lorvemex.messageService.QueueConnectorResults", type = Set.class),
    // Contains a collection of queue work items to process
    @Input(name = "lorvemex.coreUI.List", type = List.class),
    @Input(name = "lorvemex.coreUI.MaxQueueEntries", type = Integer.class, required = true),
    @Input(name = "lorvemex.coreUI.QueueReader", type = IQueueReader.class, required = true),
    @Input(name = "lorvemex.coreUI.QueueWriter", type = IQueueWriter.class, required = true),
    @Input(name = "lorvemex.coreUI.TimeoutMS", type = Integer.class, required = true) })
@Outputs({
    // Contains a collection of work items that are currently being processed
    @Output(name = ProcessWorkListAction.SET_DATA_NAME, type = Set.class),
    // Contains a collection of work items that are not being processed because of previous errors
    @Output(name = "lorvemex.messageService.QueueConnectorResults", type = Set.class) })
@Outcomes({"NoSuchRecord",
    "Success",
    ProcessWorkListAction.IN_PROGRESS_OUTCOME_NAME,
    ProcessWorkListAction.QUEUE_ENTRIES_LIMIT_EXCEEDED_OUTCOME_NAME})
public class ProcessWorkListAction implements IUIAction {

    public static final String SET_DATA_NAME = "lorvemex.commonUI.Set";
    public static final IApplicationProcessDataType SET_DATA
            = new ApplicationProcessDataType(SET_DATA_NAME, Set.class.getName());

    private static final long serialVersionUID = 1L;

    public static final String QUEUE_ENTRIES_LIMIT_EXCEEDED_OUTCOME_NAME = "QueueEntriesLimitExceeded";
    public static final IApplicationProcessOutcome QUEUE_ENTRIES_LIMIT_EXCEEDED_OUTCOME
            = new ApplicationProcessOutcome(QUEUE_ENTRIES_LIMIT_EXCEEDED_OUTCOME_NAME);

    public static final String IN_PROGRESS_OUTCOME_NAME = "InProgress";
    public static final IApplicationProcessOutcome IN_PROGRESS_OUTCOME
            = new ApplicationProcessOutcome(IN_PROGRESS_OUTCOME_NAME);

    // This is the only state held by the class; all work state is carried in the process data.
    private static Logger logger =
            Logger.getLogger(ProcessWorkListAction.class.getName());

    /** {@inheritDoc} */
    @Override
    public IApplicationProcessOutcome execute(final IApplicationProcessData inputData,
            final IApplicationProcessData outputData)
                    throws UIProcessException, ApplicationProcessException {
        // Contains a collection of work items that are currently being processed
        Set<IQueueConnectorWorkItem> workingList
                = (Set<IQueueConnectorWorkItem>) UIActionFunctions.getOptionalDataItem(inputData, SET_DATA);
        // Contains a collection of work items that are not being processed because of previous errors
        Set<IQueueConnectorWorkItem> itemsOnHold
                = (Set<IQueueConnectorWorkItem>) UIActionFunctions.getOptionalDataItem(inputData,
                        MessageServiceDataTypes.QUEUE_CONNECTOR_RESULTS_DATA);

        IQueueReader<Object> queueReader = (IQueueReader<Object>) UIActionFunctions
                .getRequiredDataItem(inputData, CoreUIDataTypes.QUEUE_READER_DATA);
        IQueueWriter<Object> queueWriter = (IQueueWriter<Object>) UIActionFunctions
                .getRequiredDataItem(inputData, CoreUIDataTypes.QUEUE_WRITER_DATA);
        List<IQueueConnectorWorkItem> todo = (List<IQueueConnectorWorkItem>) UIActionFunctions.getOptionalDataItem(inputData,
                CoreUIDataTypes.LIST_DATA);
        int timeout = (Integer) UIActionFunctions.getRequiredDataItem(inputData,
                CoreUIDataTypes.TIMEOUT_MS);
        int maxQSize = (Integer) UIActionFunctions.getRequiredDataItem(inputData,
                CoreUIDataTypes.MAX_QUEUE_ENTRIES);

        // A missing set is created here and published as an output straight away, so items added
        // in this run are visible to the process even on early returns.
        if (workingList == null) {
            workingList = new HashSet<>();
        }
        outputData.setData(SET_DATA, workingList);


        if (itemsOnHold == null) {
            itemsOnHold = new HashSet<>();
        }
        outputData.setData(MessageServiceDataTypes.QUEUE_CONNECTOR_RESULTS_DATA, itemsOnHold);

        // if there are no items in the workList then
        // we should update the working list so that information returned 
        // from the response queue is up to date
        if(todo == null || todo.size() == 0) {
            updateWorkingList(workingList, itemsOnHold, (IPollingQueueReader<?>) queueReader, timeout);
            return CoreUIOutcomes.NO_SUCH_RECORD_OUTCOME;
        }

        // Check the queue size to limit the number of items added
        // the number of items that have been dispatched to the QueueConnector
        // is taken into consideration so that the queue size
        // does not exceed the maximum allowed size
        try {
            // Nothing is written while the queue is full; the items stay in the list for a later
            // run.
            if (queueWriter.getNumberQueuedItems() >= maxQSize) {
                // Responses are drained even when the run is refused, so finished items can leave
                // the working set.
                updateWorkingList(workingList, itemsOnHold, (IPollingQueueReader<?>) queueReader, timeout);
                return ProcessWorkListAction.QUEUE_ENTRIES_LIMIT_EXCEEDED_OUTCOME;
            }
        } catch (QueueException e) {
            throw new UIProcessException(e, "ErrorRunningAction",
                    "Failed to access queue.");
        }

        // Set to true if we attempt to add an item to the queue but we cannot currently
        // because there is already an instance of the item being processed or because 
        // the item is on the 'onHold' list.
        int itemsDispatched = 0;
        boolean itemInProgress = false;
        try {
            // This iterates over the caller's list directly. Every item checked is removed from
            // it, including items that are skipped.
            Iterator<IQueueConnectorWorkItem> iter = todo.iterator();
            while (iter.hasNext()) {
                // Items not reached once the queue is full stay in the list for a later run.
                if (queueWriter.getNumberQueuedItems() >= maxQSize) {
                    break;
                }
                IQueueConnectorWorkItem item = iter.next();
                // Membership depends on the item's equals/hashCode, so a separate instance
                // describing the same transfer still counts as in progress.
                if (workingList.contains(item)) {
                    iter.remove();
                    itemInProgress = true;
                } else if (itemsOnHold.contains(item)) {
                    // Held items are dropped from the list without being logged or flagged, so on
                    // their own they lead to NoSuchRecord.
                    iter.remove();
                } else {
                    logger.log(400, "Adding to work list: " 
                            + item.getFromQueueName() + " to " + item.getToQueueName());
                    // Each item is reset before it is written, so any result left over from an
                    // earlier run does not travel with it.
                    item.reset();
                    queueWriter.write(item);
                    itemsDispatched++;
                    workingList.add(item);
                    iter.remove();
                }
            }
            // after we have written the new items to the queue we should remove 
            // any responses from the list and update the on hold list with any that failed
            updateWorkingList(workingList, itemsOnHold, (IPollingQueueReader<?>) queueReader, timeout);
            // If nothing has been dispatched (because the dispatch is in progress or the queues were 
            // all on hold) then we should return an outcome of InProgress or NoSuchRecord
            if (itemsDispatched == 0) {
                if (itemInProgress) {
                    return ProcessWorkListAction.IN_PROGRESS_OUTCOME;
                } else {
                    return CoreUIOutcomes.NO_SUCH_RECORD_OUTCOME;
                }
            }
        } catch (QueueException e) {
            throw new UIProcessException(e, "ErrorRunningAction",
                    "Failed to write to queue.");
        } catch (Exception e) {
            throw new UIProcessException(e, "ErrorRunningAction",
                    "Failed to distribute work items.");
        }
        return CoreUIOutcomes.SUCCESS_OUTCOME;
    }

    /**
     * Reads any responses from the response queue to update the working list and on hold list
     * @param workingList - Contains a collection of work items that are currently being processed
     * @param itemsOnHold - Contains a collection of work items that are not being 
     * processed because of previous errors
     * @param queueReader - Reader for the response queue
     * @param timeout - Time in milliseconds after which a working item is dropped
     * @throws UIProcessException if the response queue cannot be read
     */
    private void updateWorkingList(Set<IQueueConnectorWorkItem> workingList,
            Set<IQueueConnectorWorkItem> itemsOnHold, IPollingQueueReader<?> queueReader,
            long timeout)
                    throws UIProcessException {
        // Drains every response currently available. Each response is taken out of the working
        // set, and those that failed or moved only part of their items are put on hold.
        try {
            // Remove any responses from the list and update the on hold list with any that failed
            for (Object response = queueReader.read(); response != null;
            response = queueReader.read()) {
                if (((IQueueConnectorWorkItem) response).getResult().equals("SUCCESS")) {
                    logger.log(400, "Successfully transfered "
                            + ((IQueueConnectorWorkItem) response).getNumberOfItemsTransferred() 
                            + " items from " +
                            ((IQueueConnectorWorkItem) response).getFromQueueName() + " to "
                            + ((IQueueConnectorWorkItem) response).getToQueueName());
                }

                // A response goes on hold if it failed, or if it succeeded but moved fewer items
                // than it had. For example, a response that transferred 3 of 5 items is held.
                if ((((IQueueConnectorWorkItem) response).getResult().equals("SUCCESS") && 
                        ((IQueueConnectorWorkItem) response).getNumberOfItemsTransferred() <
                        ((IQueueConnectorWorkItem) response).getNumberOfItems())
                        || !((IQueueConnectorWorkItem) response).getResult().equals("SUCCESS")) {
                    // An existing entry with the same identity is kept, so its retry time is not
                    // replaced by the newer response.
                    if (!itemsOnHold.contains(response)) {
                        logger.log(400, "Adding item to on hold list: " + 
                                ((IQueueConnectorWorkItem) response).getFromQueueName()
                                + " to " + ((IQueueConnectorWorkItem) response).getToQueueName());
                        itemsOnHold.add((IQueueConnectorWorkItem) response);
                    }
                }
                logger.log(400, "Removing item from working list: " 
                        + ((IQueueConnectorWorkItem) response).getFromQueueName()
                        + " to " + ((IQueueConnectorWorkItem) response).getToQueueName());
                workingList.remove(response);
            }

            // Remove any items still on hold that can now be retried
            Iterator<IQueueConnectorWorkItem> iter = itemsOnHold.iterator();
            while (iter.hasNext()) {
                IQueueConnectorWorkItem item = iter.next();
                // An item becomes available again once its retry time has passed. A later run can
                // then dispatch it again.
                if (item.getRetryTime() < System.currentTimeMillis()) {
                    logger.log(400, "Removing item from on hold list: " +
                            item.getFromQueueName() + " to "
                            + item.getToQueueName());
                    iter.remove();
                }
            }

            // Remove any items from the working list that have timed out
            iter = workingList.iterator();
            while (iter.hasNext()) {

                IQueueConnectorWorkItem item = iter.next();

                // Timeout is measured from the retry time, not from the moment of dispatch. With
                // timeout 60000, an item is dropped once its retry time is more than a minute in
                // the past.
                if (item.getRetryTime() < System.currentTimeMillis() - timeout) {
                    logger.log(400, "Removing timed out item from on " +
                            "working list: "+ item.getFromQueueName() + " to " +
                            item.getToQueueName());
                    iter.remove();
                }
            }
        } catch (QueueException e) {
            throw new UIProcessException(e, "ErrorRunningAction",
                    "Failed to read from response queue.");
        }
    }
    
}
