package com.lorvemex.coreUI.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the framework's Output annotation: one output data item an action writes. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Output {

    String name();

    Class<?> type();
}
