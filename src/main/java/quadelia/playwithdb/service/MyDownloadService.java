package quadelia.playwithdb.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;

/** Downloads a file from storage (image/{extra_download_path}) to the given local path. */
public class MyDownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs in the foreground from the start. Id 2 keeps this notification apart from the
        // upload service's id 1.
        startForeground(2, MyUploadService.syncNotification(this));
        if (intent == null || !"action_download".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        File local = new File(intent.getStringExtra("localPath"));
        // Creates any missing folders so getFile has somewhere to write.
        local.getParentFile().mkdirs();
        FirebaseStorage.getInstance().getReference().child("image").child(intent.getStringExtra("extra_download_path"))
                .getFile(local)
                .addOnCompleteListener(task -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
