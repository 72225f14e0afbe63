// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

/** The rows of an executed query, each handed out once. */
public final class ResultSet {

    private final List<Result> results;
    private int next;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    /** The rows not handed out yet, in query order; a second call returns an empty list. */
    public synchronized List<Result> allResults() {
        List<Result> rest = new ArrayList<>(results.subList(next, results.size()));
        next = results.size();
        return rest;
    }
}
