// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.List;

/** The select clause of a query; from names the database to read. */
public final class Select extends AbstractQuery {

    Select(List<SelectResult> select) {
        super(select, null, null, null);
    }

    public From from(DataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource cannot be null");
        }
        return new From(select, dataSource);
    }
}
