package com.lorvemex.core.resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's default resource resolver over the file system: "name" is tried as
 * given and, for the type "Transform", with the extensions ".xsl" and ".xslt".
 */
public class DefaultResourceResolver implements IResourceResolver {

    private static final DefaultResourceResolver INSTANCE = new DefaultResourceResolver();

    private DefaultResourceResolver() {
    }

    public static IResourceResolver getResourceResolver() {
        return INSTANCE;
    }

    @Override
    public String resolveResouceURL(IResourceContext context, String name, String type) {
        if (context.getSearchRoot() == null || name == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        names.add(name);
        if ("Transform".equals(type)) {
            names.add(name + ".xsl");
            names.add(name + ".xslt");
        }
        for (String set : new String[] { context.getProcessSet(), context.getParentProcessSet(), "" }) {
            if (set == null) {
                continue;
            }
            for (String candidate : names) {
                String relative = set.isEmpty() ? candidate : set + File.separator + candidate;
                if (new File(context.getSearchRoot(), relative).isFile()) {
                    return relative;
                }
            }
        }
        return null;
    }
}
