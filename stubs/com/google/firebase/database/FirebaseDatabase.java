// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * One in-memory tree per process. Nodes are TreeMaps (children in key order) or leaves (String,
 * Long, Double, Boolean). A node is never changed once in the tree: a write copies the maps along
 * its paths, so untouched subtrees stay identical and old snapshots stay valid. Events are posted
 * to the main looper in order. With persistence on, the tree lives in files/firebase-database.json.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private boolean persistence, loaded;
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];
    private final Random random = new Random();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /**
     * Stand-in-only hook, not in the real library: forgets the tree and all listeners (their queued
     * events are dropped), so that each Robolectric test starts empty. A persisted file is kept.
     */
    public static synchronized void resetForTesting() {
        if (instance != null) {
            synchronized (instance) {
                for (Registration r : instance.registrations) r.active = false;
            }
        }
        instance = null;
    }

    /** Must come before the first read, write or listener; a later call is logged and ignored. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        // Firebase throws a DatabaseException for a call after first use; this version only logs
        // and carries on.
        if (loaded) Log.w("FirebaseDatabase", "setPersistenceEnabled() after first use is ignored");
        else persistence = enabled;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }
    public DatabaseReference getReference(String path) { return new DatabaseReference(this, Query.normalize(path)); }

    static Object get(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with value at keys[i..]; a map left empty is removed (null). */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> copy = ValueMapper.newNode();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) copy.remove(keys[i]);
        else copy.put(keys[i], child);
        return copy.isEmpty() ? null : copy;
    }

    synchronized Object read(Query query) {
        load();
        return query.view(root);
    }

    /** Applies all path -> node updates as one change, saves, queues events, then completes. */
    synchronized Task<Void> write(Map<String, Object> updates) {
        load();
        Object before = root;
        for (Map.Entry<String, Object> e : updates.entrySet()) {
            root = put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
        }
        if (persistence) save();
        fireChanges(before, root);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // The task completes after the events just queued. Firebase completes it only once the
        // server has accepted the write.
        post(() -> done.setResult(null));
        return done.getTask();
    }

    // ---- listeners and events ----

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void post(Runnable r) {
            FirebaseDatabase.post(() -> {
                if (active) r.run();
            });
        }
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Registers the listener (unless single) and queues its first events from the current tree. */
    synchronized void attach(Query query, Object listener, boolean single) {
        load();
        Registration reg = new Registration(query, listener);
        if (!single) registrations.add(reg);
        Object view = query.view(root);
        if (listener instanceof ChildEventListener) {
            fireChildEvents(reg, null, view);
        } else {
            DataSnapshot snap = new DataSnapshot(query.getRef(), view);
            reg.post(() -> ((ValueEventListener) listener).onDataChange(snap));
        }
    }

    synchronized void detach(Query query, Object listener) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.query.path.equals(query.path)) r.active = false;
        }
        registrations.removeIf(r -> !r.active);
    }

    /** Child events of every listener first, then value events, each only where its view changed. */
    private void fireChanges(Object before, Object after) {
        for (int pass = 0; pass < 2; pass++) {
            for (Registration r : registrations) {
                if ((r.listener instanceof ChildEventListener) != (pass == 0)
                        || get(before, r.query.path) == get(after, r.query.path)) continue;
                Object old = r.query.view(before), now = r.query.view(after);
                if (pass == 0) {
                    fireChildEvents(r, old, now);
                } else if (!Objects.equals(old, now)) {
                    DataSnapshot snap = new DataSnapshot(r.query.getRef(), now);
                    r.post(() -> ((ValueEventListener) r.listener).onDataChange(snap));
                }
            }
        }
    }

    private static void fireChildEvents(Registration reg, Object before, Object after) {
        ChildEventListener l = (ChildEventListener) reg.listener;
        Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : new TreeMap<>();
        Map<?, ?> newChildren = after instanceof Map ? (Map<?, ?>) after : new TreeMap<>();
        DatabaseReference ref = reg.query.getRef();
        for (Map.Entry<?, ?> e : oldChildren.entrySet()) {
            if (newChildren.containsKey(e.getKey())) continue;
            DataSnapshot snap = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
            reg.post(() -> l.onChildRemoved(snap));
        }
        List<Object> oldKeys = new ArrayList<>(oldChildren.keySet());
        String prev = null;
        for (Map.Entry<?, ?> e : newChildren.entrySet()) {
            String key = (String) e.getKey(), p = prev;
            DataSnapshot snap = new DataSnapshot(ref.child(key), e.getValue());
            if (!oldChildren.containsKey(key)) {
                reg.post(() -> l.onChildAdded(snap, p));
            } else if (!Objects.equals(oldChildren.get(key), e.getValue())) {
                reg.post(() -> l.onChildChanged(snap, p));
                int i = oldKeys.indexOf(key);
                if (reg.query.ordersByValue() && !Objects.equals(i > 0 ? oldKeys.get(i - 1) : null, p)) {
                    reg.post(() -> l.onChildMoved(snap, p));
                }
            }
            prev = key;
        }
    }

    /** 8 chars of time then 12 random ones, in ASCII order: later keys sort after earlier ones. */
    synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) { // same millisecond: count up the random part
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
            else now++;
        } else {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    // ---- persistence ----

    private static File file() {
        return ActivityThread.currentApplication() == null ? null
                : new File(ActivityThread.currentApplication().getFilesDir(), "firebase-database.json");
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        File f = persistence ? file() : null;
        if (f == null || !f.exists()) return;
        try {
            root = ValueMapper.fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).opt("root"));
        } catch (Exception e) {
            Log.e("FirebaseDatabase", "cannot load " + f, e);
        }
    }

    private void save() {
        File f = file();
        if (f == null) return;
        try {
            JSONObject json = new JSONObject();
            if (root != null) json.put("root", ValueMapper.toJson(root));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("FirebaseDatabase", "cannot save " + f, e);
        }
    }
}
