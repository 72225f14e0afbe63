// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A read-only snapshot of a saved document: its ID and its properties. */
public class Document {

    private final String id;
    /** Plain values, never shared with a caller. */
    final Map<String, Object> content;
    /** The database the document was read from or saved to; null for a new document. */
    Database database;

    Document(Database database, String id, Map<String, Object> content) {
        this.database = database;
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public List<String> getKeys() {
        return new ArrayList<>(content.keySet());
    }

    /** The property under key, nested maps as dictionaries; null when absent. */
    public Object getValue(String key) {
        // Lists come back as a read-only java.util.List, unlike Couchbase Lite, which hands out
        // its Array or MutableArray.
        return Values.wrap(content.get(key), this instanceof MutableDocument);
    }

    /** A mutable copy with the same ID, which saving replaces this document with. */
    public MutableDocument toMutable() {
        return new MutableDocument(database, id, Values.copy(content));
    }
}
