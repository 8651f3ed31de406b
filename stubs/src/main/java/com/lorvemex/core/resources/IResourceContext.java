package com.lorvemex.core.resources;

/** Stand-in for the framework's resource lookup context: a search root and the process set chain. */
public interface IResourceContext {

    void setSearchRoot(String searchRoot);

    String getSearchRoot();

    void setProcessSet(String processSet);

    String getProcessSet();

    void setParentProcessSet(String parentProcessSet);

    String getParentProcessSet();
}
