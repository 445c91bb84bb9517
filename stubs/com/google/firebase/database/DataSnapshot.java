// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import java.util.*;

/** An unchanging copy of the data at a location (or what a query sees of it). */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() { return ref.getKey(); }
    public DatabaseReference getRef() { return ref; }
    public boolean exists() { return node != null; }

    /** Plain data: HashMap, ArrayList (keys exactly 0..n-1), String, Long, Double, Boolean or null. */
    public Object getValue() { return ValueMapper.toPlain(node); }

    /** The value as the class: a plain type, a Map/List, or a bean (see ValueMapper). */
    public <T> T getValue(Class<T> valueType) { return ValueMapper.convert(node, valueType); }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, Query.normalize(path)));
    }

    public boolean hasChild(String path) { return child(path).exists(); }
    public boolean hasChildren() { return getChildrenCount() > 0; }
    public long getChildrenCount() { return node instanceof Map ? ((Map<?, ?>) node).size() : 0; }

    /** The children in the query's order (by key if none). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    @Override public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }"; }
}
