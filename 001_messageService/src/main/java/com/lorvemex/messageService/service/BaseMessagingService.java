/*
 * Abstract base joining the configured process service to the messaging web-service contract.
 */
package com.lorvemex.messageService.service;

import com.lorvemex.coreUI.processes.service.BaseConfiguredProcessService;

public abstract class BaseMessagingService extends BaseConfiguredProcessService implements IMessagingWebService
{

}
