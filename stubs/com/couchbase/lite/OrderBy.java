// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.List;

/** A query with its sort order. */
public final class OrderBy extends AbstractQuery {

    OrderBy(List<SelectResult> select, DataSource from, Expression where, List<Ordering> orderBy) {
        super(select, from, where, orderBy);
    }
}
