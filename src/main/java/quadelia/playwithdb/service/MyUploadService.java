package quadelia.playwithdb.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;

import quadelia.playwithdb.App;
import quadelia.playwithdb.R;

/**
 * Uploads a local image or audio file to storage under image/{uid}/{file name}, then marks the
 * user's image entries of that row and column as uploaded ("is_uploaded" "1") with that path.
 */
public class MyUploadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground before any early return. Id 1 keeps this notification apart from the download
        // service's id 2.
        startForeground(1, syncNotification(this));
        if (intent == null || !"action_upload".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        File file = new File(intent.getStringExtra("extra_file_uri"));
        String rows = intent.getStringExtra("rows");
        String columns = intent.getStringExtra("columns");
        // Relative to "image/": the user's key, then the file name, e.g. "local-user/k1.jpg".
        String path = App.userRef.getKey() + "/" + file.getName();
        FirebaseStorage.getInstance().getReference().child("image").child(path).putFile(Uri.fromFile(file))
                .addOnSuccessListener(snapshot -> App.userRef.child("image").orderByChild("rows").equalTo(rows)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot images) {
                                for (DataSnapshot image : images.getChildren()) {
                                    // A null columns extra matches no entry. Every matching entry
                                    // is marked, not only the first.
                                    if (columns != null && columns.equals(image.child("columns").getValue(String.class))) {
                                        image.getRef().child("path").setValue(path);
                                        image.getRef().child("is_uploaded").setValue("1");
                                    }
                                }
                                // The service stops on every outcome: marked, cancelled, or failed
                                // upload.
                                stopSelf(startId);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                stopSelf(startId);
                            }
                        }))
                .addOnFailureListener(e -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    /** The notification a started sync service shows while it runs in the foreground. */
    static Notification syncNotification(Context context) {
        // Notification channels exist only from Android O. Creating the "sync" channel again on
        // each start keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("sync", context.getString(R.string.syncing), NotificationManager.IMPORTANCE_LOW));
        }
        // Both sync services post to this same "sync" channel.
        return new NotificationCompat.Builder(context, "sync").setSmallIcon(R.drawable.ic_add_image_column)
                .setContentTitle(context.getString(R.string.syncing)).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
