package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import quadelia.playwithdb.reminder.ReminderReceiver;
import quadelia.playwithdb.service.MyDownloadService;
import quadelia.playwithdb.service.MyUploadService;

/** The start, the table list, and App's background listeners. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, so listeners and callbacks have fired
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps its roots across tests, each of which has its own files folder. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads a private static field by name; if the library renames it, the test fails with
        // NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static Map<String, Object> column(String name, String type) {
        Map<String, Object> column = new HashMap<>();
        column.put("name", name);
        column.put("type", type);
        return column;
    }

    static com.google.firebase.database.DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static Object read(String path) {
        // An array, because the lambda cannot assign a local. The value stays null if the read has
        // not succeeded by idle().
        Object[] value = new Object[1];
        db(path).get().addOnSuccessListener(snapshot -> value[0] = snapshot.getValue());
        idle();
        return value[0];
    }

    static void addTable(String key, String name) {
        App.userRef.child("tables").child(key).child("tags").setValue("none");
        App.tablesRef.child(key).child("name").setValue(name);
        App.tablesRef.child(key).child("users").child(App.userRef.getKey()).setValue(2);
    }

    @Test
    public void launcherListsTheUsersTablesAndOpensOne() {
        addTable("t1", "Groceries");
        addTable("t2", "Books");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.tables_recycler_main_id);
        // Without measure and layout the list creates no rows and getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.table_name_selector_id);
        assertEquals("Groceries", first.getText().toString());
        // The second row is t2, which must open TableActivity with that key.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("t2", opened.getStringExtra("tableKey"));
    }

    private static Map<String, Object> imageEntry(String isUploaded, String path) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("tables", "t1");
        entry.put("rows", "r1");
        entry.put("columns", "c1");
        entry.put("users", App.userRef.getKey());
        entry.put("image", "k1.jpg");
        entry.put("is_uploaded", isUploaded);
        entry.put("path", path);
        return entry;
    }

    private File localImage() {
        return new File(AppUtils.baseDir + "/" + App.userRef.getKey() + "/image/k1.jpg");
    }

    @Test
    public void pendingImageIsUploadedAndMarked() throws IOException {
        File file = localImage();
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("picture");
        }
        // "0" marks a pending entry; writing it leads to a started MyUploadService.
        App.userRef.child("image").child("k1").setValue(imageEntry("0", null));
        idle();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(MyUploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds and starts it
        // with the captured intent.
        Robolectric.buildService(MyUploadService.class, upload).create().startCommand(0, 1);
        idle();
        String[] entry = new String[2];
        App.userRef.child("image").child("k1").get().addOnSuccessListener(snapshot -> {
            entry[0] = snapshot.child("is_uploaded").getValue(String.class);
            entry[1] = snapshot.child("path").getValue(String.class);
        });
        idle();
        assertEquals("1", entry[0]);
        // Storage path relative to "image/": the user's key, then the file name.
        assertEquals("local-user/k1.jpg", entry[1]);
        assertTrue(new File(app.getFilesDir(), "firebase-storage/image/local-user/k1.jpg").exists());
    }

    @Test
    public void uploadedImageMissingLocallyIsDownloaded() throws IOException {
        File source = new File(app.getCacheDir(), "remote.jpg");
        try (FileWriter writer = new FileWriter(source)) {
            writer.write("picture");
        }
        // Put into storage first, so the entry marked "1" points at a file that can be downloaded.
        FirebaseStorage.getInstance().getReference().child("image/local-user/k1.jpg").putFile(Uri.fromFile(source));
        idle();
        App.userRef.child("image").child("k1").setValue(imageEntry("1", "local-user/k1.jpg"));
        idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(MyDownloadService.class, download).create().startCommand(0, 1);
        idle();
        assertTrue(localImage().exists());
    }

    @Test
    public void reminderIsScheduledFiredAndCancelled() {
        // One hour ahead, so the alarm is in the future.
        long time = System.currentTimeMillis() + 3600_000L;
        Map<String, Object> reminder = new HashMap<>();
        reminder.put("time", time);
        reminder.put("tables", "t1");
        reminder.put("rows", "r1");
        App.userRef.child("reminders").child("rem1").setValue(reminder);
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(time, alarm.getTriggerAtMs());

        // Fires the receiver directly with the alarm's saved intent instead of advancing the
        // clock.
        new ReminderReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // Removing the reminder must cancel its alarm.
        App.userRef.child("reminders").child("rem1").removeValue();
        idle();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
