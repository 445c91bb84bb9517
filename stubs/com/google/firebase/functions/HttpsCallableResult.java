// Stand-in for firebase-functions: callable functions run locally on the database stand-in (see README).
package com.google.firebase.functions;

/** What a callable function answered. */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) { this.data = data; }
    public Object getData() { return data; }
}
