// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

/** Receives the whole value at a location (or query) when attached and after every change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
