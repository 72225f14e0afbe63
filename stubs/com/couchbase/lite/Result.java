// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.Map;

/** One row of a query: its columns by name. */
public final class Result {

    private final Map<String, Object> columns;

    Result(Map<String, Object> columns) {
        this.columns = columns;
    }

    /**
     * The columns as plain maps and lists. With SelectResult.all() that is one entry, the
     * database name, whose value is the document's properties.
     */
    public Map<String, Object> toMap() {
        return Values.copy(columns);
    }
}
