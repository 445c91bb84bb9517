package quadelia.playwithdb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes every table of the signed-in user (one sheet each: the column names, then one line a
 * row) to an .xlsx in "TableNotes Backup" inside the folder saved under "all_storage_uri", then
 * records last_Backup_time and counts users/{uid}/backupTrials. A free user past 5 backups (a
 * scheduled run too) gets none. App.isBackupRunning is true while it runs.
 */
public class BackupService extends Service {
    private static final String FOLDER = "TableNotes Backup";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before any early stop: a service started with startForegroundService must call
        // startForeground promptly, even if it stops at once.
        startForeground(13256, notification());
        String folder = getSharedPreferences("settings", MODE_PRIVATE).getString("all_storage_uri", "");
        // A run already in progress, no chosen folder, or no signed-in user ends this start
        // without a backup.
        if (App.isBackupRunning || folder.isEmpty() || App.userRef == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        App.isBackupRunning = true;
        App.userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot user) {
                Long trials = user.child("backupTrials").getValue(Long.class);
                // A missing count reads as zero backups.
                long used = trials == null ? 0 : trials;
                // Debug mode and the first run skip the five-backup limit.
                if (!App.isDebugMode && !App.isFirstRun && used >= 5) {
                    finish(startId);
                    return;
                }
                // Reads go in pairs, the table and then its rows. write() reads them back two at a
                // time in this order.
                List<Task<DataSnapshot>> reads = new ArrayList<>();
                for (DataSnapshot table : user.child("tables").getChildren()) {
                    reads.add(App.tablesRef.child(table.getKey()).get());
                    reads.add(FirebaseDatabase.getInstance().getReference("rows").child(table.getKey()).get());
                }
                // whenAllSuccess keeps the list's order. The workbook is built and written off the
                // main thread. If any read fails, the run ends with no file.
                Tasks.whenAllSuccess(reads).addOnSuccessListener(results -> new Thread(() -> {
                    boolean written = write(Uri.parse(folder), results);
                    // Only a written file raises backupTrials and sets last_Backup_time. Either
                    // way the run ends on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (written) {
                            App.userRef.child("backupTrials").setValue(used + 1);
                            getSharedPreferences("settings", MODE_PRIVATE).edit().putString("last_Backup_time",
                                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date())).apply();
                        }
                        finish(startId);
                    });
                }).start()).addOnFailureListener(e -> finish(startId));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finish(startId);
            }
        });
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void finish(int startId) {
        App.isBackupRunning = false;
        stopSelf(startId);
    }

    /** results holds each table's snapshot followed by its rows' snapshot. */
    private boolean write(Uri tree, List<Object> results) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            List<String> sheetNames = new ArrayList<>();
            for (int i = 0; i < results.size(); i += 2) {
                DataSnapshot table = (DataSnapshot) results.get(i);
                String name = table.child("name").getValue(String.class);
                // createSafeSheetName makes the name legal for a sheet. Two tables can still end
                // up with the same name, and createSheet rejects a duplicate, so names are checked
                // against those already used.
                name = AppUtils.getUniqueName(WorkbookUtil.createSafeSheetName(name == null ? table.getKey() : name), sheetNames);
                sheetNames.add(name);
                Sheet sheet = workbook.createSheet(name);
                List<String> keys = new ArrayList<>();
                // Columns follow columnorder first, skipping keys with no column and repeated
                // keys. Columns missing from the order are added after.
                for (DataSnapshot order : table.child("columnorder").getChildren()) {
                    String key = order.getValue(String.class);
                    if (table.child("columns").hasChild(key) && !keys.contains(key)) keys.add(key);
                }
                for (DataSnapshot column : table.child("columns").getChildren()) {
                    if (!keys.contains(column.getKey())) keys.add(column.getKey());
                }
                Row header = sheet.createRow(0);
                for (int c = 0; c < keys.size(); c++) {
                    header.createCell(c).setCellValue(table.child("columns").child(keys.get(c)).child("name").getValue(String.class));
                }
                for (DataSnapshot rowSnapshot : ((DataSnapshot) results.get(i + 1)).getChildren()) {
                    // The header takes row 0, so data rows start at 1.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int c = 0; c < keys.size(); c++) {
                        // A missing value becomes an empty cell. Every value is written as text.
                        Object value = rowSnapshot.child("values").child(keys.get(c)).child("values").getValue();
                        row.createCell(c).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            ContentResolver resolver = getContentResolver();
            Uri folder = backupFolder(resolver, tree);
            // Locale.US keeps the digits ASCII. Hyphens stand in for colons in the time.
            String fileName = "Backup " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date()) + ".xlsx";
            Uri file = DocumentsContract.createDocument(resolver, folder, XLSX, fileName);
            try (OutputStream out = resolver.openOutputStream(file)) {
                workbook.write(out);
            }
            return true;
        } catch (Exception e) {
            Log.e("BackupService", "backup failed", e);
            return false;
        }
    }

    /** The "TableNotes Backup" folder inside the chosen folder, made when missing. */
    private static Uri backupFolder(ContentResolver resolver, Uri tree) throws Exception {
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        // Looks for an existing backup folder among the chosen folder's direct children, by
        // display name.
        try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, treeId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            // A null cursor counts as no children, so the folder is created.
            while (children != null && children.moveToNext()) {
                if (FOLDER.equals(children.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, children.getString(0));
                }
            }
        }
        return DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, treeId),
                DocumentsContract.Document.MIME_TYPE_DIR, FOLDER);
    }

    private Notification notification() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("backup", getString(R.string.backup_service), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, "backup").setSmallIcon(R.drawable.ic_repeat)
                .setContentTitle(getString(R.string.backup_service)).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
