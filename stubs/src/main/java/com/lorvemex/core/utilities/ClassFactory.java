package com.lorvemex.core.utilities;

import java.lang.reflect.InvocationTargetException;

/** Stand-in for the framework's ClassFactory: loads a class by name and calls its no-argument constructor. */
public class ClassFactory {

    private ClassFactory() {
    }

    public static Object createInstance(String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (className == null) {
            throw new ClassNotFoundException("No class name given");
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> type = loader != null ? Class.forName(className, true, loader) : Class.forName(className);
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException e) {
            InstantiationException failure = new InstantiationException("Cannot instantiate " + className);
            failure.initCause(e instanceof InvocationTargetException ? e.getCause() : e);
            throw failure;
        }
    }
}
