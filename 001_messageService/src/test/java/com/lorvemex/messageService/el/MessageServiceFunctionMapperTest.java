/*
 * Registers the message service function mapper under the ms prefix. It checks that
 * generateThreadedQueueNameSuffixList(3, true) yields an empty suffix followed by _1 to _3. It
 * then uses that expression as a queue connector's list, so CreateWorkListAction builds one work
 * item per suffix, with the suffix put into the queue names.
 */
package com.lorvemex.messageService.el;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.ELUtils;
import com.lorvemex.core.processConnections.ProcessConnectionsDef;
import com.lorvemex.core.processConnections.ProcessConnectionsDef.QueueConnectorDef;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.messageService.queueConnector.QueueConnectorTest;
import com.lorvemex.messageService.queueConnector.actions.CreateWorkListAction;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The function mapper registered with the EL stand-in, and a work list fanning out over its suffixes. */
class MessageServiceFunctionMapperTest {

    @Test
    void workListFansOutOverTheThreadedQueueNameSuffixes() throws Exception {
        ELUtils.registerFunctionMapper("ms", new MessageServiceFunctionMapper());
        String suffixes = "${ms:generateThreadedQueueNameSuffixList(3, true)}";
        // The expected result shows that true adds the empty suffix in front of the three numbered
        // ones.
        assertEquals(List.of("", "_1", "_2", "_3"), new ApplicationProcessELEvaluator().evaluateGet(suffixes, null));

        ProcessConnectionsDef diagram = QueueConnectorTest.diagram("qc12ElDefs");
        QueueConnectorDef connector = QueueConnectorTest.connector(diagram, "qcThreads", null, "qc12Work${suffix}", "qc12Done${suffix}");
        // Each list element is bound to the variable suffix, which the queue name templates use as
        // ${suffix}.
        connector.setList(suffixes, "suffix");
        for (String connection : List.of("qcThreadsIn", "qcThreadsOut")) {
            // Both the inbound and outbound connections map the suffix variable, so each work item
            // can resolve both of its queue names.
            diagram.getProcessConnections().get(connection).getVariableMappings().put("suffix", "suffix");
        }
        IApplicationProcessData out = new ApplicationProcessData();
        // The action runs inside a UI process context, which the finally block clears so no later
        // test sees it.
        UIProcessContext.makeContext(null, null);
        try {
            QueueConnectorTest.run(new CreateWorkListAction(), QueueConnectorTest.data("lorvemex.messageService.HostId", "qc12AnyHost",
                    "lorvemex.messageService.ProcessConnectionsDefId", "qc12ElDefs"), out);
        } finally {
            UIProcessContext.clearContext();
        }
        // The work items follow the list order: the unsuffixed queues come first, then _1 to _3.
        assertEquals(List.of("qcThreads:from:to:qc12Work:qc12Done 10 0 null", "qcThreads:from:to:qc12Work_1:qc12Done_1 10 0 null",
                "qcThreads:from:to:qc12Work_2:qc12Done_2 10 0 null", "qcThreads:from:to:qc12Work_3:qc12Done_3 10 0 null"),
                QueueConnectorTest.describe(out.getData("lorvemex.coreUI.List")));
    }
}
