package quadelia.playwithdb;

import com.google.android.gms.tasks.c;
import com.google.android.gms.tasks.j;
import com.google.android.gms.tasks.k;
import com.google.android.gms.tasks.m;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a fixed set of database references once each and gathers their snapshots into one map. The
 * set is copied at construction, so later changes to the caller's set are ignored.
 */
public class ReferenceFetcher {

    private final HashSet<d_2> refs = new HashSet<>();
    private final HashMap<d_2, b_2> snapshots = new HashMap<>();
    /**
     * Each reference's listener is kept, keyed by reference. A second fetch on the same object
     * replaces these entries.
     */
    private final HashMap<d_2, com.google.firebase.database.r> listeners = new HashMap<>();

    public ReferenceFetcher(HashSet<d_2> referenceSet) {
        refs.addAll(referenceSet);
    }

    // Reads every reference once; the returned task completes when all reads are done
    public j<Map<d_2, b_2>> fetch() {
        // One task source per reference. Its task finishes on the first data or error callback.
        List<j<b_2>> tasks = new ArrayList<>(refs.size());
        for (d_2 ref : refs) {
            k<b_2> taskSource = new k<>();
            com.google.firebase.database.r listener = new SingleValueListener(ref, taskSource);
            ref.b(listener);
            listeners.put(ref, listener);
            tasks.add(taskSource.a());
        }
        // The combined task waits for every read. An empty set yields an empty map.
        return m.a(tasks).a((c<Object, Map<d_2, b_2>>) completed -> collect(completed));
    }

    private Map<d_2, b_2> collect(j<Object> completed) {
        // This rethrows if any read failed, so the caller gets the failure instead of a partial
        // map.
        completed.d();

        // A copy is returned so later listener callbacks cannot change the caller's map.
        return new HashMap<>(snapshots);
    }

    private class SingleValueListener implements com.google.firebase.database.r {
        private final d_2 ref;
        private final k<b_2> taskSource;

        public SingleValueListener(d_2 dataRef, k<b_2> taskSource) {
            this.ref = dataRef;
            this.taskSource = taskSource;
        }

        @Override
        public void a(b_2 dataSnapshot) {
            snapshots.put(ref, dataSnapshot);
            taskSource.a(dataSnapshot);
        }

        @Override
        public void a(c_2 databaseError) {
            taskSource.a(databaseError.b());
        }
    }
}
