// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.Map;

/** A dictionary built from a map, to be set into a document with setDictionary. */
public final class MutableDictionary extends Dictionary {

    /**
     * Copies data, whose values may be String, Number, Boolean, Date, Map, List, Dictionary or
     * null, nested to any depth; any other type throws IllegalArgumentException.
     */
    public MutableDictionary(Map<String, Object> data) {
        super(Values.toPlainMap(data));
    }
}
