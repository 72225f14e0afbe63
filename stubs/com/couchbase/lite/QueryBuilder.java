// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

/** Starts a query: QueryBuilder.select(...).from(...).where(...).orderBy(...). */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static Select select(SelectResult... results) {
        return new Select(AbstractQuery.listOf(results));
    }
}
