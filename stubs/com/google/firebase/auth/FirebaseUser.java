// Stand-in for firebase-auth: one local signed-in user (see README).
package com.google.firebase.auth;

/** The local user, from the system properties firebase.auth.uid (default "local-user"), .email and .name. */
public class FirebaseUser {
    FirebaseUser() {
    }

    public String getUid() { return System.getProperty("firebase.auth.uid", "local-user"); }
    public String getEmail() { return System.getProperty("firebase.auth.email"); }
    public String getDisplayName() { return System.getProperty("firebase.auth.name"); }
}
