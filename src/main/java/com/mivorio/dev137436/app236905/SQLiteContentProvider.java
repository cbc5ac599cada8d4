package com.mivorio.dev137436.app236905;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * This holds a per-thread Boolean, and each thread's value starts as null.
     */
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
