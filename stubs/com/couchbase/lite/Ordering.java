// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.Map;

/** One sort key of a query: an expression and a direction (ascending unless descending). */
public class Ordering {

    final Expression expression;
    final boolean ascending;

    Ordering(Expression expression, boolean ascending) {
        this.expression = expression;
        this.ascending = ascending;
    }

    /** Sorts by the document property at path, ascending unless descending() is called. */
    public static SortOrder property(String path) {
        return new SortOrder(Expression.property(path));
    }

    /** Compares two documents by their values, missing first, then null, booleans, numbers, strings. */
    int compare(Map<String, Object> a, Map<String, Object> b) {
        int result = Values.compare(expression.evaluate(a), expression.evaluate(b));
        return ascending ? result : -result;
    }

    /** An ordering whose direction can still be chosen. */
    public static final class SortOrder extends Ordering {

        SortOrder(Expression expression) {
            super(expression, true);
        }

        public Ordering descending() {
            return new Ordering(expression, false);
        }
    }
}
