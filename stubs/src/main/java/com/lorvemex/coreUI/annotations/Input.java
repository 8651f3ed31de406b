package com.lorvemex.coreUI.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the framework's Input annotation: one input data item an action reads. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Input {

    String name();

    Class<?> type();

    boolean required() default false;
}
