package quadelia.playwithdb;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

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

    private final HashSet<DatabaseReference> refs = new HashSet<>();
    private final HashMap<DatabaseReference, DataSnapshot> snapshots = new HashMap<>();
    /**
     * Each reference's listener is kept, keyed by reference. A second fetch on the same object
     * replaces these entries.
     */
    private final HashMap<DatabaseReference, com.google.firebase.database.ValueEventListener> listeners = new HashMap<>();

    public ReferenceFetcher(HashSet<DatabaseReference> referenceSet) {
        refs.addAll(referenceSet);
    }

    // Reads every reference once; the returned task completes when all reads are done
    public Task<Map<DatabaseReference, DataSnapshot>> fetch() {
        // One task source per reference. Its task finishes on the first data or error callback.
        List<Task<DataSnapshot>> tasks = new ArrayList<>(refs.size());
        for (DatabaseReference ref : refs) {
            TaskCompletionSource<DataSnapshot> taskSource = new TaskCompletionSource<>();
            com.google.firebase.database.ValueEventListener listener = new SingleValueListener(ref, taskSource);
            ref.addListenerForSingleValueEvent(listener);
            listeners.put(ref, listener);
            tasks.add(taskSource.getTask());
        }
        // The combined task waits for every read. An empty set yields an empty map.
        return Tasks.whenAll(tasks).continueWith(completed -> collect(completed));
    }

    private Map<DatabaseReference, DataSnapshot> collect(Task<Void> completed) {
        // This rethrows if any read failed, so the caller gets the failure instead of a partial
        // map.
        completed.getResult();

        // A copy is returned so later listener callbacks cannot change the caller's map.
        return new HashMap<>(snapshots);
    }

    private class SingleValueListener implements com.google.firebase.database.ValueEventListener {
        private final DatabaseReference ref;
        private final TaskCompletionSource<DataSnapshot> taskSource;

        public SingleValueListener(DatabaseReference dataRef, TaskCompletionSource<DataSnapshot> taskSource) {
            this.ref = dataRef;
            this.taskSource = taskSource;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            snapshots.put(ref, dataSnapshot);
            taskSource.setResult(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            taskSource.setException(databaseError.toException());
        }
    }
}
