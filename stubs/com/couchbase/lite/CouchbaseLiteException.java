// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

/**
 * Thrown when a database operation fails: a folder or file that cannot be read or written, a
 * document that does not belong to the database, or a batch whose block threw.
 */
public class CouchbaseLiteException extends Exception {

    private static final long serialVersionUID = 1L;

    public CouchbaseLiteException(String message) {
        super(message);
    }

    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
