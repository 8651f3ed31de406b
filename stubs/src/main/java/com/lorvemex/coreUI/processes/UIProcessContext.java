package com.lorvemex.coreUI.processes;

import com.lorvemex.core.signOn.PrivilegeManager;

import javax.el.ExpressionFactory;

/** Stand-in (host) for the framework's thread-bound process context: here only its EL factory. */
public class UIProcessContext {

    private static final ThreadLocal<UIProcessContext> CURRENT = new ThreadLocal<>();

    private static volatile ExpressionFactory expressionFactory;

    private UIProcessContext() {
    }

    public static boolean hasContext() {
        return CURRENT.get() != null;
    }

    /** The thread's context, or null when none was made. */
    public static UIProcessContext getContext() {
        return CURRENT.get();
    }

    public static void makeContext(IUIProcessRunner processRunner, PrivilegeManager privilegeManager) {
        CURRENT.set(new UIProcessContext());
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
}
