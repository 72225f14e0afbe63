// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.Map;

/** A value computed for each document of a query: a property, a constant or a comparison. */
public abstract class Expression {

    Expression() {
    }

    /** The document property at path; a dotted path ("data.title") reads nested dictionaries. */
    public static Expression property(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path cannot be null");
        }
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                return Values.property(document, path);
            }
        };
    }

    public static Expression string(String value) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                return value;
            }
        };
    }

    /**
     * True where both sides have equal values (numbers by value); a document where either side is
     * missing or null does not match.
     */
    public Expression equalTo(Expression other) {
        if (other == null) {
            throw new IllegalArgumentException("expression cannot be null");
        }
        Expression self = this;
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                return Values.equalTo(self.evaluate(document), other.evaluate(document));
            }
        };
    }

    /** The value for one document: plain, Values.MISSING when a property is absent. */
    abstract Object evaluate(Map<String, Object> document);
}
