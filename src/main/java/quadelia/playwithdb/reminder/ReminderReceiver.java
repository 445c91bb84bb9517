package quadelia.playwithdb.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import quadelia.playwithdb.AppUtils;
import quadelia.playwithdb.R;
import quadelia.playwithdb.TableActivity;

/** Fires a reminder's alarm: shows a notification that opens the table, and sets the next repeat. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is the reminder's key, and its hashCode serves as both the notification id
        // and the request code. A later firing of the same reminder therefore replaces its
        // notification and updates its open intent instead of adding another.
        String reminderKey = intent.getAction();
        String tableKey = intent.getStringExtra("tables");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "reminders" must match the one
        // given to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("reminders",
                    context.getString(R.string.reminder), NotificationManager.IMPORTANCE_HIGH));
        }
        // Started from a receiver rather than an activity, so the activity needs a new task.
        Intent open = new Intent(context, TableActivity.class).putExtra("tableKey", tableKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "reminders")
                .setSmallIcon(R.drawable.ic_access_time_black_24dp)
                .setContentTitle(context.getString(R.string.reminder))
                .setContentText(AppUtils.dateTimeFormat.format(intent.getLongExtra("time", 0)))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, reminderKey.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(reminderKey.hashCode(), notification.build());
        long repeatPosition = intent.getLongExtra(AppUtils.repeatPositionKey, 0);
        // Only a positive repeat position schedules the next occurrence. A missing extra reads as
        // 0, which makes the reminder a one-off.
        if (repeatPosition > 0) {
            AppUtils.scheduleReminder(context, intent.getLongExtra("time", 0), intent.getLongExtra("baseTime", 0),
                    intent.getStringExtra("rows"), reminderKey, repeatPosition,
                    intent.getLongExtra(AppUtils.repeatNumberKey, 0), tableKey);
        }
    }
}
