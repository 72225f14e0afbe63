// A small replacement of Couchbase Lite written for this project (stand-in), not the real library.
package com.couchbase.lite;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents of one database folder, shared by every open Database with that folder. All of
 * them are held in memory and each change is written through to one JSON file per document
 * ({"id", "sequence", "body"}). Inside a batch, changes are written when the outermost batch
 * ends, or undone when its block throws. Every method locks the store, and a batch keeps it
 * locked while its block runs.
 */
final class Store {

    private static final String FILE_SUFFIX = ".json";
    private static final Map<String, Store> OPEN = new HashMap<>();

    /** A saved document: its ID, the sequence of its last save and its plain properties. */
    static final class Entry {
        final String id;
        final long sequence;
        final Map<String, Object> body;

        Entry(String id, long sequence, Map<String, Object> body) {
            this.id = id;
            this.sequence = sequence;
            this.body = body;
        }
    }

    final String key;
    private final File folder;
    private final Map<String, Entry> documents = new HashMap<>();
    private long lastSequence;
    private int handles;
    /** While a batch runs: each changed ID with the entry it had before (null when new). */
    private Map<String, Entry> undo;

    private Store(String key, File folder) {
        this.key = key;
        this.folder = folder;
    }

    /** The store for folder, creating the folder and loading its documents on first use. */
    static Store open(File folder) throws CouchbaseLiteException {
        String key;
        try {
            key = folder.getCanonicalPath();
        } catch (IOException e) {
            key = folder.getAbsolutePath();
        }
        synchronized (OPEN) {
            Store store = OPEN.get(key);
            if (store == null) {
                store = new Store(key, folder);
                store.load();
                OPEN.put(key, store);
            }
            store.handles++;
            return store;
        }
    }

    /** Called when a Database closes; the last one to close forgets the in-memory copy. */
    void release() {
        synchronized (OPEN) {
            handles--;
            if (handles <= 0) {
                OPEN.remove(key);
            }
        }
    }

    synchronized boolean inBatch() {
        return undo != null;
    }

    synchronized Entry get(String id) {
        return documents.get(id);
    }

    /** Every document, in the order of their last save. */
    synchronized List<Entry> all() {
        List<Entry> result = new ArrayList<>(documents.values());
        Collections.sort(result, (a, b) -> Long.compare(a.sequence, b.sequence));
        return result;
    }

    /** Stores body (kept as given, so pass a copy) under id, replacing what was there. */
    synchronized void put(String id, Map<String, Object> body) throws CouchbaseLiteException {
        change(id, new Entry(id, ++lastSequence, body));
    }

    /** Removes the document with this ID; nothing happens when there is none. */
    synchronized void remove(String id) throws CouchbaseLiteException {
        if (documents.containsKey(id)) {
            change(id, null);
        }
    }

    private void change(String id, Entry entry) throws CouchbaseLiteException {
        Entry previous = entry == null ? documents.remove(id) : documents.put(id, entry);
        if (undo != null) {
            if (!undo.containsKey(id)) {
                undo.put(id, previous);
            }
            return;
        }
        try {
            writeThrough(id);
        } catch (CouchbaseLiteException e) {
            restore(id, previous);
            throw e;
        }
    }

    /**
     * Runs work with this store locked. Changes made meanwhile are written when the outermost
     * batch returns; when work throws they are undone and a CouchbaseLiteException is thrown.
     */
    void runBatch(Runnable work) throws CouchbaseLiteException {
        synchronized (this) {
            if (undo != null) {
                runNested(work);
                return;
            }
            undo = new LinkedHashMap<>();
            Map<String, Entry> changes = undo;
            try {
                work.run();
            } catch (Exception e) {
                undo = null;
                rollBack(changes);
                throw failure(e);
            } catch (Error e) {
                undo = null;
                rollBack(changes);
                throw e;
            }
            undo = null;
            CouchbaseLiteException firstFailure = null;
            for (String id : changes.keySet()) {
                try {
                    writeThrough(id);
                } catch (CouchbaseLiteException e) {
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
            if (firstFailure != null) {
                throw firstFailure;
            }
        }
    }

    private void runNested(Runnable work) throws CouchbaseLiteException {
        try {
            work.run();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private static CouchbaseLiteException failure(Exception e) {
        if (e instanceof CouchbaseLiteException) {
            return (CouchbaseLiteException) e;
        }
        return new CouchbaseLiteException("the batch failed and was rolled back: " + e, e);
    }

    private void rollBack(Map<String, Entry> changes) {
        for (Map.Entry<String, Entry> change : changes.entrySet()) {
            restore(change.getKey(), change.getValue());
        }
    }

    private void restore(String id, Entry previous) {
        if (previous == null) {
            documents.remove(id);
        } else {
            documents.put(id, previous);
        }
    }

    /** Makes the file of id match memory: writes the current entry, or deletes the file. */
    private void writeThrough(String id) throws CouchbaseLiteException {
        File file = new File(folder, fileName(id));
        Entry entry = documents.get(id);
        if (entry == null) {
            if (file.exists() && !file.delete()) {
                throw new CouchbaseLiteException("cannot delete " + file);
            }
            return;
        }
        byte[] bytes;
        try {
            // Each document is written as its own JSON file, unlike Couchbase Lite, which keeps
            // all documents of the folder in one SQLite database.
            JSONObject json = new JSONObject();
            json.put("id", entry.id);
            json.put("sequence", entry.sequence);
            json.put("body", Values.toJson(entry.body));
            bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new CouchbaseLiteException("cannot store document " + id + ": " + e.getMessage(), e);
        }
        File temporary = new File(folder, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(bytes);
        } catch (IOException e) {
            temporary.delete();
            throw new CouchbaseLiteException("cannot write " + temporary, e);
        }
        if (!temporary.renameTo(file)) {
            file.delete();
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new CouchbaseLiteException("cannot write " + file);
            }
        }
    }

    private void load() throws CouchbaseLiteException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new CouchbaseLiteException("cannot create the database folder " + folder);
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new CouchbaseLiteException("cannot read the database folder " + folder);
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(FILE_SUFFIX)) {
                continue;
            }
            try {
                JSONObject json = new JSONObject(readText(file));
                String id = json.getString("id");
                long sequence = json.getLong("sequence");
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) Values.fromJson(json.getJSONObject("body"));
                documents.put(id, new Entry(id, sequence, body));
                lastSequence = Math.max(lastSequence, sequence);
            } catch (IOException | JSONException e) {
                throw new CouchbaseLiteException("cannot read the document file " + file, e);
            }
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The file name for a document ID: the ID URL-encoded, or a digest of it when long. */
    private static String fileName(String id) {
        String encoded;
        try {
            encoded = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (encoded.length() > 180) {
            encoded = "~" + sha256(id);
        }
        return encoded + FILE_SUFFIX;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
