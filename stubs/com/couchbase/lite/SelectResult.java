// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.Map;

/** What a query returns for each document. */
public final class SelectResult {

    private SelectResult() {
    }

    /**
     * All the properties of the document, as one column named after the database (the
     * document's ID is not among them).
     */
    public static SelectResult all() {
        return new SelectResult();
    }

    void addColumn(Map<String, Object> columns, String databaseName, Map<String, Object> document) {
        columns.put(databaseName, Values.copy(document));
    }
}
