// Stand-in for firebase-functions: callable functions run locally on the database stand-in (see README).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/** The app's one callable, makeTablePublic, done on the local database; other names fail. */
public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() { return INSTANCE; }
    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(this, name); }

    Task<HttpsCallableResult> run(String name, Object data) {
        if ("makeTablePublic".equals(name)) return makeTablePublic(data);
        // Unknown names fail with a plain FirebaseException whose message starts with the code,
        // unlike the real client, which gives a FirebaseFunctionsException carrying a Code.
        return Tasks.forException(new FirebaseException("NOT_FOUND: no function named " + name));
    }

    /**
     * In: {tableKey, isPublic, language, currency, dateFormat, timeFormat, separatorGroup}. Needs a
     * signed-in user who, if tables/{t}/users lists them, is the admin (access 2). Sets
     * tables/{t}/isPublic; publishing also stores the public page's settings on the table: language,
     * currency, dateFormat, timeFormat and separator (= separatorGroup). Answers {status: true, isPublic}.
     */
    private Task<HttpsCallableResult> makeTablePublic(Object data) {
        Map<?, ?> in = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        Object tableKey = in.get("tableKey"), isPublic = in.get("isPublic");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (!(tableKey instanceof String) || ((String) tableKey).isEmpty() || !(isPublic instanceof Boolean)) {
            return Tasks.forException(new FirebaseException("INVALID_ARGUMENT: tableKey and isPublic are required"));
        }
        if (user == null) return Tasks.forException(new FirebaseException("UNAUTHENTICATED: not signed in"));
        DatabaseReference table = FirebaseDatabase.getInstance().getReference("tables").child((String) tableKey);
        return table.get().onSuccessTask(snapshot -> {
            if (!snapshot.exists()) throw new FirebaseException("NOT_FOUND: no table " + tableKey);
            DataSnapshot access = snapshot.child("users").child(user.getUid());
            if (access.exists() && !Long.valueOf(2).equals(access.getValue())) {
                throw new FirebaseException("PERMISSION_DENIED: only the table's admin may publish it");
            }
            Map<String, Object> update = new HashMap<>();
            update.put("isPublic", isPublic);
            if ((Boolean) isPublic) {
                for (String key : new String[]{"language", "currency", "dateFormat", "timeFormat"}) {
                    if (in.get(key) instanceof String) update.put(key, in.get(key));
                }
                if (in.get("separatorGroup") instanceof Number) update.put("separator", in.get("separatorGroup"));
            }
            return table.updateChildren(update);
        }).onSuccessTask(done -> {
            HashMap<String, Object> answer = new HashMap<>();
            answer.put("status", true);
            answer.put("isPublic", isPublic);
            return Tasks.forResult(new HttpsCallableResult(answer));
        });
    }
}
