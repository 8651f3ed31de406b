package com.lorvemex.core.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the framework's FileUtils: BaseFileUtils plus a directory listing ordered by age. */
public class FileUtils extends BaseFileUtils {

    private FileUtils() {
    }

    /**
     * The files of the directory accepted by the filter, oldest (last modified) first; at most
     * {@code maxFiles} of them when that is not null. A missing directory gives an empty list.
     */
    public static Collection<File> listFilesSortedByLastModified(File directory, FileFilter filter, Integer maxFiles) {
        File[] files = directory.listFiles(filter);
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        sorted.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        if (maxFiles != null && sorted.size() > maxFiles) {
            return new ArrayList<>(sorted.subList(0, maxFiles));
        }
        return sorted;
    }
}
