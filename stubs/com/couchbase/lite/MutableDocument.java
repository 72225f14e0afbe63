// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A document being built or changed; Database.save stores it under its ID. */
public final class MutableDocument extends Document {

    /** A new empty document with this ID, or with a generated ID when id is null. */
    public MutableDocument(String id) {
        this(null, id != null ? id : UUID.randomUUID().toString(), new LinkedHashMap<>());
    }

    MutableDocument(Database database, String id, Map<String, Object> content) {
        super(database, id, content);
    }

    public MutableDocument setString(String key, String value) {
        return set(key, value);
    }

    public MutableDocument setLong(String key, long value) {
        return set(key, value);
    }

    public MutableDocument setDictionary(String key, Dictionary value) {
        return set(key, value == null ? null : Values.copy(value.content));
    }

    private MutableDocument set(String key, Object plain) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        content.put(key, plain);
        return this;
    }
}
