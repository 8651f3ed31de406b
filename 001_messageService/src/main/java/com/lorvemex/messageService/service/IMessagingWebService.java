/*
 * Declares how a messaging web service takes input data items, either as one list with a run id
 * suffix or as a map of lists keyed by string, and builds process data for a given run id.
 */
package com.lorvemex.messageService.service;

import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataItem;
import com.lorvemex.coreUI.processes.service.IConfiguredProcessService;

import java.util.List;
import java.util.Map;

public interface IMessagingWebService extends IConfiguredProcessService
{
    void initialiseInputData(String runIdSuffix, List<IApplicationProcessDataItem<Object>> inputDataList);
    void initialiseInputData(Map<String, List<IApplicationProcessDataItem<Object>>> inputData);
    IApplicationProcessData setupInputData(String runId);
}
