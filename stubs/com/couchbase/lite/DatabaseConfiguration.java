// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

/**
 * Where a database keeps its files. A new configuration points at the directory that
 * CouchbaseLite.init recorded (the app's files directory); each database lives in a folder named
 * "name.cblite2" inside it.
 */
public final class DatabaseConfiguration {

    private final String directory;

    /** Fails with IllegalStateException when CouchbaseLite.init has not been called. */
    public DatabaseConfiguration() {
        directory = CouchbaseLite.getDefaultDirectory();
    }

    public String getDirectory() {
        return directory;
    }
}
