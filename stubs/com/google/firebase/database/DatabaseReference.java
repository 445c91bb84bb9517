// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.*;

/** A location in the tree ("" is the root): reads come from Query, writes are here. */
public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) { super(db, path); }

    /** A child location; the path may hold several keys ("a/b/c"). */
    public DatabaseReference child(String pathString) {
        String sub = normalize(pathString);
        return sub.isEmpty() ? this : new DatabaseReference(db, path.isEmpty() ? sub : path + "/" + sub);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() { return child(db.nextPushKey()); }

    /** Replaces the value here; null (or an empty map) removes it. */
    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, ValueMapper.toNode(value)));
    }

    public Task<Void> removeValue() { return setValue(null); }

    /** Writes every entry as one change; keys are paths relative to here, a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Overlapping paths, one inside another, are applied here in map order. Firebase rejects
        // such an update with a DatabaseException.
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, ValueMapper.toNode(e.getValue()));
        }
        return db.write(writes);
    }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    public DatabaseReference getRoot() { return new DatabaseReference(db, ""); }
    @Override public DatabaseReference getRef() { return this; }
    @Override
    public boolean equals(Object o) { return o instanceof DatabaseReference && o.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }

    /** The path from the root, e.g. "/tables/t1". */
    @Override public String toString() { return "/" + path; }
}
