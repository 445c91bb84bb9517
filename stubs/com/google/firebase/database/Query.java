// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.*;

/** A location plus an optional ordering, equalTo filter and limit; each call returns a new Query. */
public class Query implements Cloneable {
    final FirebaseDatabase db;
    final String path;
    private boolean ordered, filtered, byValue, limitFirst;
    private String orderChild; // null with byValue false: by key
    private Object equalValue;
    private int limit;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /** Trims slashes; keys must not hold . # $ [ ]. */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path + ". Keys must not contain '.', '#', '$', '[' or ']'");
            }
            sb.append(sb.length() > 0 ? "/" : "").append(key);
        }
        return sb.toString();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.attach(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.attach(this, listener, false);
        return listener;
    }

    /** Delivers the current value once, then forgets the listener. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) { db.attach(this, listener, true); }
    public void removeEventListener(ValueEventListener listener) { db.detach(this, listener); }
    public void removeEventListener(ChildEventListener listener) { db.detach(this, listener); }

    /** The current value; the task completes on the main looper. */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        DataSnapshot snap = new DataSnapshot(getRef(), db.read(this));
        FirebaseDatabase.post(() -> source.setResult(snap));
        return source.getTask();
    }

    private Query copy(boolean clash, String what) {
        if (clash) throw new IllegalArgumentException("Query: " + what + " was already set");
        try {
            return (Query) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private Query order(String child, boolean value) {
        Query q = copy(ordered, "an orderBy");
        q.ordered = true;
        q.orderChild = child;
        q.byValue = value;
        return q;
    }

    public Query orderByChild(String path) { return order(normalize(path), false); }
    public Query orderByKey() { return order(null, false); }
    public Query orderByValue() { return order(null, true); }

    private Query filter(Object value) {
        Query q = copy(filtered, "equalTo");
        q.filtered = true;
        q.equalValue = value;
        return q;
    }

    public Query equalTo(String value) { return filter(value); }
    public Query equalTo(double value) { return filter(value); }
    public Query equalTo(boolean value) { return filter(value); }

    private Query limit(int n, boolean first) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        Query q = copy(limit > 0, "a limit");
        q.limit = n;
        q.limitFirst = first;
        return q;
    }

    public Query limitToFirst(int limit) { return limit(limit, true); }
    public Query limitToLast(int limit) { return limit(limit, false); }
    public DatabaseReference getRef() { return new DatabaseReference(db, path); }
    /** The whole tree is local, so every path is always kept in sync. */
    public void keepSynced(boolean keepSynced) { }
    boolean ordersByValue() { return orderChild != null || byValue; }

    /** What this query sees of the tree: the node, or its children sorted, filtered and cut. */
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (!(node instanceof Map) || (!ordered && !filtered && limit == 0)) return node;
        List<Map.Entry<?, ?>> entries = new ArrayList<>(((Map<?, ?>) node).entrySet());
        if (ordersByValue()) entries.sort((x, y) -> ValueMapper.compareValues(sortValue(x), sortValue(y))); // stable: ties by key
        // Without an orderBy this compares against the key. Firebase orders by priority then,
        // which this tree does not keep.
        if (filtered) entries.removeIf(e -> ValueMapper.compareValues(sortValue(e), equalValue) != 0);
        int n = entries.size();
        if (limit > 0 && n > limit) entries = limitFirst ? entries.subList(0, limit) : entries.subList(n - limit, n);
        if (entries.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : entries) out.put((String) e.getKey(), e.getValue());
        return out;
    }

    private Object sortValue(Map.Entry<?, ?> e) {
        if (byValue) return e.getValue();
        return orderChild == null ? e.getKey() : FirebaseDatabase.get(e.getValue(), orderChild);
    }
}
