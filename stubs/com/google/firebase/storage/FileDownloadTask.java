// Stand-in for firebase-storage: files copied to a local folder (see README).
package com.google.firebase.storage;

/** The result of StorageReference.getFile. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(StorageReference storage, long bytes) { super(storage, bytes); }
    }
}
