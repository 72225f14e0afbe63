// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

/** A query that can be run against its database. */
public interface Query {

    ResultSet execute() throws CouchbaseLiteException;
}
