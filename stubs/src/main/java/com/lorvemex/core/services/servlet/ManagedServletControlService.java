package com.lorvemex.core.services.servlet;

import com.lorvemex.core.services.ControlService;
import com.lorvemex.core.services.ServiceException;

/** Stand-in (host) for the framework's control service of a managed servlet. */
public class ManagedServletControlService extends ControlService {

    public ManagedServletControlService(String serviceType) throws ServiceException {
        if (serviceType == null || serviceType.isEmpty()) {
            throw new ServiceException("No service type");
        }
    }
}
