// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.List;

/** A query with its database; where filters the documents. */
public final class From extends AbstractQuery {

    From(List<SelectResult> select, DataSource from) {
        super(select, from, null, null);
    }

    public Where where(Expression expression) {
        if (expression == null) {
            throw new IllegalArgumentException("expression cannot be null");
        }
        return new Where(select, from, expression);
    }
}
