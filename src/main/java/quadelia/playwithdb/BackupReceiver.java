package quadelia.playwithdb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** The backup alarm set by the chosen frequency: starts a BackupService run. */
public class BackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A foreground start, because the alarm can fire while the app is in the background.
        ContextCompat.startForegroundService(context, new Intent(context, BackupService.class));
    }
}
