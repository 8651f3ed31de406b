package com.lorvemex.coreUI.annotations;

import com.lorvemex.coreUI.actions.DataSessionManagementType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the framework's SessionManagement annotation: how the engine manages an action's data session. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SessionManagement {

    DataSessionManagementType value();
}
