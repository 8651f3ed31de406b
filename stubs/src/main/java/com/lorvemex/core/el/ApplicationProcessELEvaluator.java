package com.lorvemex.core.el;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.StandardELContext;
import javax.el.ValueExpression;

/**
 * Stand-in for the framework's EL evaluator, handing on to javax.el 3.0. Process data items are EL
 * variables by item name; a dotted item name such as "lorvemex.coreUI.QueueName" is reached as
 * {@code ${lorvemex.coreUI.QueueName}}. An unknown name evaluates to null (empty text inside a
 * composite expression). Functions are those of the mappers registered in ELUtils, by prefix.
 */
public class ApplicationProcessELEvaluator implements IApplicationProcessELEvaluator {

    private static volatile ExpressionFactory defaultFactory;

    private final ExpressionFactory factory;

    /** Newest first. */
    private final List<IApplicationProcessData> data = new ArrayList<>();

    public ApplicationProcessELEvaluator() {
        this(null);
    }

    public ApplicationProcessELEvaluator(ExpressionFactory factory) {
        this.factory = factory != null ? factory : defaultFactory();
    }

    private static ExpressionFactory defaultFactory() {
        if (defaultFactory == null) {
            defaultFactory = ExpressionFactory.newInstance();
        }
        return defaultFactory;
    }

    @Override
    public void addInputData(IApplicationProcessData inputData) throws ApplicationProcessException {
        if (inputData != null) {
            data.add(0, inputData);
        }
    }

    @Override
    public Object evaluate(String expression, String resultClassName) throws ApplicationProcessException {
        Object value = evaluateGet(expression, resultClassName);
        return value == null ? null : coerce(value, resultClassName);
    }

    @Override
    public Object evaluateGet(String expression, String resultClassName) throws ApplicationProcessException {
        if (expression == null) {
            return null;
        }
        try {
            ELContext context = new ProcessDataContext(factory, data);
            ValueExpression valueExpression = factory.createValueExpression(context, expression, Object.class);
            Object value = valueExpression.getValue(context);
            return value instanceof PartialName ? null : value;
        } catch (ELException e) {
            throw new ApplicationProcessException(e, "Could not evaluate " + expression);
        }
    }

    /**
     * Evaluates the text when it holds an expression; otherwise the text itself, coerced to the
     * named class (e.g. "4" as an Integer).
     */
    public Object evaluateVariableOrExpression(String text, String resultClassName) throws ApplicationProcessException {
        if (ELUtils.isExpression(text)) {
            return evaluate(text, resultClassName);
        }
        return text == null ? null : coerce(text, resultClassName);
    }

    private Object coerce(Object value, String resultClassName) throws ApplicationProcessException {
        if (resultClassName == null) {
            return value;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = loader != null ? Class.forName(resultClassName, true, loader) : Class.forName(resultClassName);
            return factory.coerceToType(value, type);
        } catch (ClassNotFoundException | ELException e) {
            throw new ApplicationProcessException(e, "Cannot give " + value + " as " + resultClassName);
        }
    }

    /** The leading part of a dotted data item name, waiting for the rest. */
    private static final class PartialName {

        private final String name;

        PartialName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /** A standard EL context with the process data as variables and the registered functions. */
    private static final class ProcessDataContext extends StandardELContext {

        private final FunctionMapper functions = new FunctionMapper() {
            @Override
            public java.lang.reflect.Method resolveFunction(String prefix, String localName) {
                FunctionMapper mapper = ELUtils.getFunctionMapper(prefix);
                return mapper == null ? null : mapper.resolveFunction(prefix, localName);
            }
        };

        ProcessDataContext(ExpressionFactory factory, List<IApplicationProcessData> data) {
            super(factory);
            addELResolver(new ProcessDataResolver(data));
        }

        @Override
        public FunctionMapper getFunctionMapper() {
            return functions;
        }
    }

    private static final class ProcessDataResolver extends ELResolver {

        private final List<IApplicationProcessData> data;

        ProcessDataResolver(List<IApplicationProcessData> data) {
            this.data = data;
        }

        @Override
        public Object getValue(ELContext context, Object base, Object property) {
            if (property == null || (base != null && !(base instanceof PartialName))) {
                return null;
            }
            String name = base == null ? property.toString() : ((PartialName) base).name + "." + property;
            ApplicationProcessDataType type = new ApplicationProcessDataType(name, Object.class.getName());
            for (IApplicationProcessData items : data) {
                if (items.containsData(type)) {
                    context.setPropertyResolved(base, property);
                    try {
                        return items.getData(type);
                    } catch (ApplicationProcessException e) {
                        throw new ELException(e);
                    }
                }
            }
            if (base == null && context.getImportHandler() != null && context.getImportHandler().resolveClass(name) != null) {
                return null; // a class name, left to the standard resolution
            }
            context.setPropertyResolved(base, property);
            return new PartialName(name);
        }

        @Override
        public Class<?> getType(ELContext context, Object base, Object property) {
            return null;
        }

        @Override
        public void setValue(ELContext context, Object base, Object property, Object value) {
            // process data is read-only here
        }

        @Override
        public boolean isReadOnly(ELContext context, Object base, Object property) {
            return true;
        }

        @Override
        public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
            return null;
        }

        @Override
        public Class<?> getCommonPropertyType(ELContext context, Object base) {
            return base == null || base instanceof PartialName ? String.class : null;
        }
    }
}
