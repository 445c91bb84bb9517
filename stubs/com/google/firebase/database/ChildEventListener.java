// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

/** Receives per-child changes of a location (or query); previousChildName is the key before it, or null. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
