// Stand-in for firebase-storage: files copied to a local folder (see README).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.*;

/** A stored object; its bytes live in files/firebase-storage/&lt;path&gt;. The copying is done at once. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path; // "" at the root, else "a/b.jpg"

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(part);
        }
        return new StorageReference(storage, sb.toString());
    }

    /** "/" at the root, else "/a/b.jpg". */
    public String getPath() { return "/" + path; }
    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

    public StorageReference getParent() {
        return path.isEmpty() ? null : new StorageReference(storage, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }


    private File stored() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage/" + path);
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + getPath(), null);
    }

    private static long copy(InputStream in, File dest) throws IOException {
        File dir = dest.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        long total = 0;
        try (InputStream from = in; OutputStream to = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0; total += n) to.write(buf, 0, n);
        }
        return total;
    }

    /** Copies the file (a file: or content: uri) into storage. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(String.valueOf(uri));
            // The copy runs on the calling thread before the task is returned, where the real
            // client uploads in the background.
            task.finish(new UploadTask.TaskSnapshot(this, copy(in, stored())), null);
        } catch (IOException | RuntimeException e) {
            task.finish(null, new StorageException(StorageException.ERROR_UNKNOWN, "Cannot upload " + uri, e));
        }
        return task;
    }

    /** Copies the stored object to the file; fails with ERROR_OBJECT_NOT_FOUND if there is none. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            if (!stored().isFile()) task.finish(null, notFound());
            else task.finish(new FileDownloadTask.TaskSnapshot(this, copy(new FileInputStream(stored()), destination)), null);
        } catch (IOException e) {
            task.finish(null, new StorageException(StorageException.ERROR_UNKNOWN, "Cannot download " + getPath(), e));
        }
        return task;
    }

    /** The file: uri of the stored object; fails with ERROR_OBJECT_NOT_FOUND if there is none. */
    public Task<Uri> getDownloadUrl() {
        boolean found = stored().isFile();
        // Gives a file: uri, where the real client gives an https download URL.
        return StorageTask.settle(new TaskCompletionSource<>(), found ? Uri.fromFile(stored()) : null, found ? null : notFound());
    }

    public Task<Void> delete() {
        return StorageTask.settle(new TaskCompletionSource<>(), null, stored().isFile() && stored().delete() ? null : notFound());
    }

    @Override public boolean equals(Object o) { return o instanceof StorageReference && ((StorageReference) o).path.equals(path); }
    @Override
    public int hashCode() { return path.hashCode(); }
    @Override public String toString() { return "gs://local" + getPath(); }
}
