/*
 * Holds only the state for a cache: an insertion-ordered map, a lock object, a current and a
 * maximum size, and hit and miss counts.
 */
package com.synenex.reader;

import java.util.LinkedHashMap;

public final class LruCache {
    public final LinkedHashMap map;
    public final Object lock;
    public int size;
    public int maxSize;
    public int hitCount;
    public int missCount;

    public LruCache() {
        this.lock = new Object();
        this.map = new LinkedHashMap();
    }
}
