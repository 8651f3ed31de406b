package com.lorvemex.core.el;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.el.FunctionMapper;

/**
 * Stand-in for the framework's function mapper base: exposes the public static methods of the
 * (sub)class as EL functions under the prefix the mapper is registered with (see ELUtils). With
 * overloads, the first method found of that name is used.
 */
public class StaticMethodsFunctionMapper extends FunctionMapper {

    public StaticMethodsFunctionMapper() {
    }

    @Override
    public Method resolveFunction(String prefix, String localName) {
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(localName) && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }
}
