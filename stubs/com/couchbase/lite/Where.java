// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.List;

/** A query with its filter; orderBy sorts the results. */
public final class Where extends AbstractQuery {

    Where(List<SelectResult> select, DataSource from, Expression where) {
        super(select, from, where, null);
    }

    public OrderBy orderBy(Ordering... orderings) {
        return new OrderBy(select, from, where, listOf(orderings));
    }
}
