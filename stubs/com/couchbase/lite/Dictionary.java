// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import org.json.JSONException;

import java.util.Map;

/** A read-only dictionary value: the form in which a document hands out a nested map. */
public class Dictionary {

    /** Plain values, never shared with a caller. */
    final Map<String, Object> content;

    Dictionary(Map<String, Object> content) {
        this.content = content;
    }

    /** The content written as JSON. */
    @Override
    public String toString() {
        try {
            return Values.toJson(content).toString();
        } catch (JSONException e) {
            return content.toString();
        }
    }
}
