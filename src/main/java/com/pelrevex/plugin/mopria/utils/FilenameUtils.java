package com.pelrevex.plugin.mopria.utils;

import java.io.File;

public class FilenameUtils {

    /**
     * The text after the last dot of the file's name, or "" when the name has none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
