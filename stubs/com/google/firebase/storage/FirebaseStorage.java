// Stand-in for firebase-storage: files copied to a local folder (see README).
package com.google.firebase.storage;

/** Storage kept in the app's files folder, under firebase-storage/. */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() { return INSTANCE; }
    public StorageReference getReference() { return new StorageReference(this, ""); }
    public StorageReference getReference(String location) { return getReference().child(location); }
}
