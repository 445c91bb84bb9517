// Stand-in for firebase-auth: one local signed-in user (see README).
package com.google.firebase.auth;

/** The local user is signed in from the start; after signOut() there is no current user. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile boolean signedOut;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() { return INSTANCE; }
    /**
     * Signed in from the start here. Firebase gives null until a sign-in.
     */
    public FirebaseUser getCurrentUser() { return signedOut ? null : new FirebaseUser(); }
    public void signOut() { signedOut = true; }
}
