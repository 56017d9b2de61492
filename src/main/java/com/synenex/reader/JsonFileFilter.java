/*
 * Accepts only regular files whose name ends in the lowercase suffix .json; directories and names
 * ending in .JSON are rejected.
 */
package com.synenex.reader;

import java.io.File;
import java.io.FileFilter;
import kotlin.jvm.internal.Intrinsics;

public final class JsonFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            if (name.endsWith(".json")) {
                return true;
            }
        }
        return false;
    }
}
