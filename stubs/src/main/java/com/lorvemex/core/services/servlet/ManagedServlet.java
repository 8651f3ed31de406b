package com.lorvemex.core.services.servlet;

import com.lorvemex.core.services.ControlService;
import com.lorvemex.core.services.ServiceException;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in (host) for the framework's managed servlet: {@code init()} sets up the control service
 * of the servlet's type; while that service is stopped every request is answered 503 with a
 * Retry-After of ManagedServlet.RetryAfterSeconds (default 5), otherwise it reaches doPost/doGet.
 */
public abstract class ManagedServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected abstract String getServiceType();

    protected abstract String getServiceName();

    protected abstract ControlService initialiseControlService(String serviceType) throws ServiceException;

    protected abstract ControlService getControlService() throws ServiceException;

    @Override
    public void init() throws ServletException {
        try {
            initialiseControlService(getServiceType());
        } catch (ServiceException e) {
            throw new ServletException("Could not initialise the control service of " + getServiceType(), e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ControlService controlService;
        try {
            controlService = getControlService();
        } catch (ServiceException e) {
            throw new ServletException(e);
        }
        if (controlService != null && !controlService.isRunning()) {
            response.setHeader("Retry-After",
                    Integer.toString(PropertyRegistry.getCoreConfigs().getIntProperty("ManagedServlet.RetryAfterSeconds", 5)));
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, getServiceName() + " is stopped");
            return;
        }
        super.service(request, response);
    }
}
