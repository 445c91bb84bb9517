// Stand-in for firebase-functions: callable functions run locally on the database stand-in (see README).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

/** A named callable function. */
public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    /**
     * Runs at once on the device, not on a server.
     */
    public Task<HttpsCallableResult> call(Object data) { return functions.run(name, data); }
}
