// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import java.io.File;
import java.util.List;

/**
 * A named document database kept in the folder "name.cblite2" under the configuration's
 * directory, one JSON file per document. Databases opened with the same name and directory share
 * their documents, and a database opened again later sees what was saved before.
 */
public final class Database {

    private static final String FOLDER_EXTENSION = ".cblite2";

    private final String name;
    private final Store store;
    private volatile boolean open = true;

    /** Opens the database, creating its folder when it does not exist yet. */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("the database name cannot be empty");
        }
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
            throw new CouchbaseLiteException("invalid database name: " + name);
        }
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }
        this.name = name;
        store = Store.open(new File(config.getDirectory(), name + FOLDER_EXTENSION));
    }

    public String getName() {
        return name;
    }

    /** The saved document with this ID, or null when there is none. */
    public Document getDocument(String id) {
        checkOpen();
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        Store.Entry entry = store.get(id);
        if (entry == null) {
            return null;
        }
        return new Document(this, entry.id, Values.copy(entry.body));
    }

    /** Stores the document under its ID, replacing any document saved with that ID. */
    public void save(MutableDocument document) throws CouchbaseLiteException {
        checkOpen();
        if (document == null) {
            throw new IllegalArgumentException("document cannot be null");
        }
        checkOwner(document);
        store.put(document.getId(), Values.copy(document.content));
        document.database = this;
    }

    /**
     * Deletes the saved document with this document's ID. The document must come from this
     * database (read from it or saved to it); deleting one that is already gone does nothing.
     */
    public void delete(Document document) throws CouchbaseLiteException {
        checkOpen();
        if (document == null) {
            throw new IllegalArgumentException("document cannot be null");
        }
        if (document.database == null) {
            throw new CouchbaseLiteException("cannot delete a document that has not been saved");
        }
        checkOwner(document);
        // The document is dropped outright, unlike Couchbase Lite, which keeps a deleted revision
        // until it is purged; getDocument gives null in both.
        store.remove(document.getId());
    }

    /**
     * Runs work as one batch: other threads wait until it returns, its changes are written when
     * it returns, and when it throws they are undone and CouchbaseLiteException is thrown.
     */
    public void inBatch(Runnable work) throws CouchbaseLiteException {
        checkOpen();
        if (work == null) {
            throw new IllegalArgumentException("work cannot be null");
        }
        store.runBatch(work);
    }

    /** Closes this handle; later calls on it fail. Closing twice does nothing. */
    public void close() throws CouchbaseLiteException {
        synchronized (store) {
            if (!open) {
                return;
            }
            if (store.inBatch()) {
                throw new CouchbaseLiteException("cannot close the database inside a batch");
            }
            open = false;
            store.release();
        }
    }

    /** Every document in order of their last save, for queries. */
    List<Store.Entry> documents() {
        checkOpen();
        return store.all();
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("the database " + name + " is closed");
        }
    }

    private void checkOwner(Document document) throws CouchbaseLiteException {
        if (document.database != null && !document.database.store.key.equals(store.key)) {
            throw new CouchbaseLiteException("the document " + document.getId()
                + " belongs to another database");
        }
    }
}
