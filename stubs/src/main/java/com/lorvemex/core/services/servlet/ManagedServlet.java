package com.lorvemex.core.services.servlet;

import com.lorvemex.core.services.ControlService;
import com.lorvemex.core.services.ServiceException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Stand-in (host) for the framework's managed servlet: {@code init()} sets up the control service
 * of the servlet's type; requests reach doPost/doGet.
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
}
