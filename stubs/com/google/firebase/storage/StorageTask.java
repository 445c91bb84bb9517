// Stand-in for firebase-storage: files copied to a local folder (see README).
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.*;

import java.util.concurrent.Executor;

/** A Task whose work was done at once; the outcome is set on the main looper. Delegates to a plain Task. */
public abstract class StorageTask<S> extends Task<S> {
    /**
     * Only the outcome is kept: there is no pause, resume, cancel or progress listener, as on the
     * real StorageTask.
     */
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();

    /** What a finished transfer reports. */
    public abstract static class SnapshotBase {
        private final StorageReference storage;
        private final long bytes;

        SnapshotBase(StorageReference storage, long bytes) {
            this.storage = storage;
            this.bytes = bytes;
        }

        public StorageReference getStorage() { return storage; }
        public long getBytesTransferred() { return bytes; }
        public long getTotalByteCount() { return bytes; }
    }

    /** Sets the outcome on the main looper, as the real client does. */
    static <T> Task<T> settle(TaskCompletionSource<T> source, T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }

    void finish(S result, Exception error) { settle(source, result, error); }

    private Task<S> task() {
        return source.getTask();
    }

    @Override public Task<S> addOnSuccessListener(OnSuccessListener<? super S> l) { task().addOnSuccessListener(l); return this; }
    @Override public Task<S> addOnSuccessListener(Activity a, OnSuccessListener<? super S> l) { task().addOnSuccessListener(a, l); return this; }
    @Override public Task<S> addOnSuccessListener(Executor e, OnSuccessListener<? super S> l) { task().addOnSuccessListener(e, l); return this; }
    @Override public Task<S> addOnFailureListener(OnFailureListener l) { task().addOnFailureListener(l); return this; }
    @Override public Task<S> addOnFailureListener(Activity a, OnFailureListener l) { task().addOnFailureListener(a, l); return this; }
    @Override public Task<S> addOnFailureListener(Executor e, OnFailureListener l) { task().addOnFailureListener(e, l); return this; }
    @Override public Task<S> addOnCompleteListener(OnCompleteListener<S> l) { task().addOnCompleteListener(l); return this; }
    @Override public Task<S> addOnCompleteListener(Activity a, OnCompleteListener<S> l) { task().addOnCompleteListener(a, l); return this; }
    @Override public Task<S> addOnCompleteListener(Executor e, OnCompleteListener<S> l) { task().addOnCompleteListener(e, l); return this; }
    @Override public Task<S> addOnCanceledListener(OnCanceledListener l) { task().addOnCanceledListener(l); return this; }
    @Override public Task<S> addOnCanceledListener(Activity a, OnCanceledListener l) { task().addOnCanceledListener(a, l); return this; }
    @Override public Task<S> addOnCanceledListener(Executor e, OnCanceledListener l) { task().addOnCanceledListener(e, l); return this; }
    @Override public <R> Task<R> continueWith(Continuation<S, R> c) { return task().continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<S, R> c) { return task().continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<S, Task<R>> c) { return task().continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<S, Task<R>> c) { return task().continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<S, R> c) { return task().onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<S, R> c) { return task().onSuccessTask(e, c); }
    @Override public Exception getException() { return task().getException(); }
    @Override public S getResult() { return task().getResult(); }
    @Override public <X extends Throwable> S getResult(Class<X> type) throws X { return task().getResult(type); }
    @Override public boolean isCanceled() { return task().isCanceled(); }
    @Override public boolean isComplete() { return task().isComplete(); }
    @Override public boolean isSuccessful() { return task().isSuccessful(); }
}
