// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
// The served Couchbase Lite builds need native libraries that the host cannot load.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

/**
 * Entry point that must be initialised with a Context before any database is configured or
 * opened. It remembers the app's files directory, the default folder for databases.
 */
public final class CouchbaseLite {

    private static volatile File defaultDirectory;

    private CouchbaseLite() {
    }

    /**
     * Records the context's files directory as the default database directory. A later call with
     * another context (as in tests that create a new application each time) replaces it.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        File directory = context.getFilesDir();
        if (directory == null) {
            throw new IllegalStateException("the context has no files directory");
        }
        // Only the directory is recorded, unlike Couchbase Lite, whose init also loads its native
        // library.
        defaultDirectory = directory;
    }

    /** The default database directory; fails when init has not been called. */
    static String getDefaultDirectory() {
        File directory = defaultDirectory;
        if (directory == null) {
            throw new IllegalStateException(
                "Need to call CouchbaseLite.init() before using Couchbase Lite");
        }
        return directory.getAbsolutePath();
    }
}
