/*
 * Accepts only regular files whose name ends in the lowercase suffix .json; directories and names
 * ending in .JSON are rejected.
 */
package com.synenex.reader;

import java.io.File;
import java.io.FileFilter;

public final class JsonFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            String name = file.getName();
            c0.h_2.d(name, "getName(...)");
            if (name.endsWith(".json")) {
                return true;
            }
        }
        return false;
    }
}
