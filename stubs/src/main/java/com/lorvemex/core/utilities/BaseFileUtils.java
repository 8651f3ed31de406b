package com.lorvemex.core.utilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** Stand-in for the framework's BaseFileUtils: unique file names, reading a stream, an extension filter. */
public class BaseFileUtils {

    protected BaseFileUtils() {
    }

    /** A new unique file name with the given extension, e.g. "&lt;uuid&gt;.zip". */
    public static String getUniqueFilename(String extension) {
        return UUID.randomUUID().toString().replace("-", "") + "." + extension;
    }

    /** Reads the stream as UTF-8 text and closes it. */
    public static String loadFromFile(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Accepts files whose name ends with one of the extensions (e.g. ".XML"), in any case. */
    public static class ExtensionFileFilter implements FileFilter {

        private final String[] extensions;

        public ExtensionFileFilter(String[] extensions) {
            this.extensions = extensions.clone();
        }

        @Override
        public boolean accept(File file) {
            if (!file.isFile()) {
                return false;
            }
            String name = file.getName().toUpperCase(Locale.ROOT);
            for (String extension : extensions) {
                if (name.endsWith(extension.toUpperCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
    }
}
