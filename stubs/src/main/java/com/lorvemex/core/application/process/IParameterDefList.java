package com.lorvemex.core.application.process;

import java.util.List;

/** Stand-in (host) for the framework's parameter definition list: a bean returning a list. */
public interface IParameterDefList {

    List<?> getParameters();
}
