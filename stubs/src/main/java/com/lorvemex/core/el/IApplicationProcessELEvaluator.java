package com.lorvemex.core.el;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;

/**
 * Stand-in for the framework's EL evaluator over process data: the data items become EL variables
 * (by item name, dotted names included), functions come from the registered function mappers.
 */
public interface IApplicationProcessELEvaluator {

    /** Adds data whose items become variables; data added later hides items of the same name. */
    void addInputData(IApplicationProcessData data) throws ApplicationProcessException;

    /** Evaluates the expression (or literal text) coerced to the named class; null stays null. */
    Object evaluate(String expression, String resultClassName) throws ApplicationProcessException;

    /** Evaluates the expression and returns its value, whatever its type. */
    Object evaluateGet(String expression, String resultClassName) throws ApplicationProcessException;
}
