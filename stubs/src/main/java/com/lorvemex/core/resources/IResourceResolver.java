package com.lorvemex.core.resources;

/** Stand-in for the framework's resource resolver. */
public interface IResourceResolver {

    /**
     * The resource's path relative to the context's search root, looked up in the process set, then
     * its parent set, then the root itself; null if absent (name spelt as the framework does).
     */
    String resolveResouceURL(IResourceContext context, String name, String type);
}
