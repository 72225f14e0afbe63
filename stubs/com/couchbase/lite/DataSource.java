// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

/** The database a query reads. */
public final class DataSource {

    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        if (database == null) {
            throw new IllegalArgumentException("database cannot be null");
        }
        return new DataSource(database);
    }
}
