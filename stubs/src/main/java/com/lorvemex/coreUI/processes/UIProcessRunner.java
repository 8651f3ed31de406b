package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.views.IProcessView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (host) for the framework's process runner: a minimal engine. Processes are registered by
 * id as a list of IUIAction classes ({@link #registerProcess}); a run executes the steps in order,
 * each a new instance, on the input data plus the outputs of the steps before it, and stops after
 * the first outcome other than Success. The process output is all the steps' outputs.
 */
public class UIProcessRunner implements IUIProcessRunner {

    private static final Map<String, List<Class<? extends IUIAction>>> PROCESSES = new ConcurrentHashMap<>();

    private static final IUIProcessManager PROCESS_MANAGER = processId -> {
        List<Class<? extends IUIAction>> steps = processId == null ? null : PROCESSES.get(processId);
        return steps == null ? null : new Process(processId, steps);
    };

    /** The view is not needed: processes are those registered here. */
    public UIProcessRunner(IProcessView view) {
    }

    @SafeVarargs
    public static void registerProcess(String processId, Class<? extends IUIAction>... steps) {
        PROCESSES.put(processId, Arrays.asList(steps.clone()));
    }

    /** The manager creating the registered processes. */
    public static IUIProcessManager getProcessManager() {
        return PROCESS_MANAGER;
    }

    private static final class Process implements IUIProcess {

        private final String processId;
        private final List<Class<? extends IUIAction>> steps;
        private IApplicationProcessData outputData = new ApplicationProcessData();

        Process(String processId, List<Class<? extends IUIAction>> steps) {
            this.processId = processId;
            this.steps = steps;
        }

        @Override
        public void initialise() {
            outputData = new ApplicationProcessData();
        }

        @Override
        public void setView(IProcessView view) {
            // a single view kind here
        }

        @Override
        public void setCallType(CallType callType) {
            // every call runs the steps the same way
        }

        @Override
        public IApplicationProcessOutcome start(IApplicationProcessData inputData) throws ApplicationProcessException {
            IApplicationProcessData data = new ApplicationProcessData();
            data.addAll(inputData);
            IApplicationProcessOutcome outcome = CoreUIOutcomes.SUCCESS_OUTCOME;
            for (Class<? extends IUIAction> step : steps) {
                IUIAction action;
                try {
                    action = step.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new UIProcessException(e, "CouldNotMakeProcess", "Cannot create step " + step.getName() + " of " + processId);
                }
                IApplicationProcessData stepOutput = new ApplicationProcessData();
                outcome = action.execute(data, stepOutput);
                data.addAll(stepOutput);
                outputData.addAll(stepOutput);
                if (!CoreUIOutcomes.SUCCESS_OUTCOME.equals(outcome)) {
                    break;
                }
            }
            return outcome;
        }

        @Override
        public IApplicationProcessData getOutputData() {
            return outputData;
        }
    }
}
