package com.lorvemex.coreUI.actions;

/** Stand-in (host) for the framework's built-in action base: no process view here, so no view data. */
public abstract class UIBuiltInAction implements IUIAction {

    private static final long serialVersionUID = 1L;

    public UIBuiltInAction() {
    }

    protected Object getProcessViewData() {
        return null;
    }
}
