package com.lorvemex.core.resources;

/** Stand-in for the framework's resource lookup context bean. */
public class ResourceContext implements IResourceContext {

    private String searchRoot;
    private String processSet;
    private String parentProcessSet;

    public ResourceContext() {
    }

    @Override
    public void setSearchRoot(String searchRoot) {
        this.searchRoot = searchRoot;
    }

    @Override
    public String getSearchRoot() {
        return searchRoot;
    }

    @Override
    public void setProcessSet(String processSet) {
        this.processSet = processSet;
    }

    @Override
    public String getProcessSet() {
        return processSet;
    }

    @Override
    public void setParentProcessSet(String parentProcessSet) {
        this.parentProcessSet = parentProcessSet;
    }

    @Override
    public String getParentProcessSet() {
        return parentProcessSet;
    }
}
