package com.lorvemex.coreUI.processes;

import com.lorvemex.core.signOn.PrivilegeManager;

import javax.el.ExpressionFactory;

/** Stand-in (host) for the framework's thread-bound process context: runner, privileges and the EL factory. */
public class UIProcessContext {

    private static final ThreadLocal<UIProcessContext> CURRENT = new ThreadLocal<>();

    private static volatile ExpressionFactory expressionFactory;

    private final IUIProcessRunner processRunner;
    private final PrivilegeManager privilegeManager;

    private UIProcessContext(IUIProcessRunner processRunner, PrivilegeManager privilegeManager) {
        this.processRunner = processRunner;
        this.privilegeManager = privilegeManager;
    }

    public static boolean hasContext() {
        return CURRENT.get() != null;
    }

    /** The thread's context, or null when none was made. */
    public static UIProcessContext getContext() {
        return CURRENT.get();
    }

    public static void makeContext(IUIProcessRunner processRunner, PrivilegeManager privilegeManager) {
        CURRENT.set(new UIProcessContext(processRunner, privilegeManager));
    }

    public static void clearContext() {
        CURRENT.remove();
    }

    public ExpressionFactory getELExpressionFactory() {
        if (expressionFactory == null) {
            expressionFactory = ExpressionFactory.newInstance();
        }
        return expressionFactory;
    }

    public IUIProcessRunner getProcessRunner() {
        return processRunner;
    }

    public PrivilegeManager getPrivilegeManager() {
        return privilegeManager;
    }
}
