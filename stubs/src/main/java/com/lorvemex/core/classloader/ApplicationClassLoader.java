package com.lorvemex.core.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's application class loader: loads from the application data home's
 * "classes" directory and "lib" jars (when present), after the parent.
 */
public class ApplicationClassLoader {

    private ApplicationClassLoader() {
    }

    public static ClassLoader createInstance(String applicationDataHome, ClassLoader parent) {
        List<URL> urls = new ArrayList<>();
        if (applicationDataHome != null) {
            try {
                File classes = new File(applicationDataHome, "classes");
                if (classes.isDirectory()) {
                    urls.add(classes.toURI().toURL());
                }
                File[] jars = new File(applicationDataHome, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
                if (jars != null) {
                    for (File jar : jars) {
                        urls.add(jar.toURI().toURL());
                    }
                }
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad application data home " + applicationDataHome, e);
            }
        }
        ClassLoader effectiveParent = parent != null ? parent : Thread.currentThread().getContextClassLoader();
        return new URLClassLoader(urls.toArray(new URL[0]), effectiveParent);
    }
}
