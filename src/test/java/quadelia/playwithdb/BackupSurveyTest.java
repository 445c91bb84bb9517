package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;
import static quadelia.playwithdb.AppStartTest.read;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import quadelia.playwithdb.screens.BackUpActivity;
import quadelia.playwithdb.screens.NpsSurveyDialog;
import quadelia.playwithdb.screens.PremiumActivity;
import quadelia.playwithdb.views.RatingBar;

/** Backups (manual, scheduled, the 5 free ones) and the survey, from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupSurveyTest {
    /**
     * Tree URIs in setUp and the provider registered there share this authority, so every
     * DocumentsContract call on the picked folder reaches FolderProvider.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static because Robolectric builds FolderProvider itself and it has no reference to the test
     * instance; setUp sets it again before each test.
     */
    private static File root;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * The picked folder's documents provider, as DocumentsContract calls it: document
     * "primary:x/y" is root/x/y; query lists a folder, call makes a folder or file.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Maps a document id such as "primary:Documents/x" to root/Documents/x by dropping
         * everything up to the first ':'. An id with no ':' is used whole, since indexOf gives -1
         * and the substring starts at 0.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only folders are listed here. Child ids are the parent's id plus "/" plus the name,
            // which is the form file() maps back.
            for (String name : file(uri).list()) {
                cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri) + "/" + name)
                        .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable("uri");
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            File created = new File(file(parent), name);
            try {
                // A directory MIME type makes a folder, anything else an empty file. Either call
                // returns false if the name already exists, so a duplicate create fails the test.
                assertTrue(DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))
                        ? created.mkdirs() : created.createNewFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document's URI is built on the parent's tree URI, so later calls on it still
            // resolve through this provider.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the "r", "w" or "rw" mode string into the flags open needs.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picked folder "Documents" and table t1 (Item, Price) with one row. */
    @Before
    public void setUp() {
        // The folder "Documents" matches the document id "primary:Documents" in the stored tree
        // URI.
        root = new File(app.getCacheDir(), "storage");
        new File(root, "Documents").mkdirs();
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        // The app reads the picked folder from this setting when it writes backups.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("all_storage_uri",
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Documents").toString()).apply();

        AppStartTest.addTable("t1", "Groceries");
        Map<String, Object> item = new HashMap<>(Map.of("name", "Item", "type", "STRING"));
        Map<String, Object> price = new HashMap<>(Map.of("name", "Price", "type", "INTEGER"));
        App.tablesRef.child("t1/columns").setValue(Map.of("c1", item, "c2", price));
        // Price is ordered before Item, so the workbook's column order must follow columnorder
        // rather than the key order.
        App.tablesRef.child("t1/columnorder").setValue(Arrays.asList("c2", "c1"));
        FirebaseDatabase.getInstance().getReference("rows/t1/r1/values").setValue(
                Map.of("c1", Map.of("values", "Milk"), "c2", Map.of("values", "3.5")));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void resetDatabase() {
        // The flag is static and outlives the test. Leaving it set would change how the next
        // test's runBackup waits.
        App.isBackupRunning = false;
        FirebaseDatabase.resetForTesting();
    }

    private BackUpActivity openBackup() {
        shadowOf(main).clickMenuItem(R.id.backup_main_id);
        Intent intent = shadowOf(main).getNextStartedActivity();
        BackUpActivity backup = Robolectric.buildActivity(BackUpActivity.class, intent).setup().get();
        idle();
        return backup;
    }

    /**
     * The backup finishes off the main thread. This polls for up to 200 × 50 ms = 10 s while
     * App.isBackupRunning is set, idling the looper between checks. If no backup starts, the flag
     * stays false and the loop ends at once.
     */
    private void runBackup(Intent service) throws InterruptedException {
        Robolectric.buildService(BackupService.class, service).create().startCommand(0, 1);
        idle();
        for (int i = 0; i < 200 && App.isBackupRunning; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private File backupFolder() {
        // The app creates this folder under the picked "Documents" folder.
        return new File(root, "Documents/TableNotes Backup");
    }

    @Test
    public void backupWritesTheUsersTablesToAWorkbookAndCountsATrial() throws Exception {
        BackUpActivity backup = openBackup();
        // A user with no recorded backupTrials starts at 5. After one backup, backupTrials is 1
        // and the label shows 4.
        assertEquals("5 free backups left", ((TextView) backup.findViewById(R.id.text_free_trial_left)).getText().toString());
        backup.findViewById(R.id.backup_button).performClick();
        runBackup(shadowOf(app).getNextStartedService());

        File[] files = backupFolder().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".xlsx"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new java.io.FileInputStream(files[0]))) {
            Sheet sheet = workbook.getSheet("Groceries");
            Row header = sheet.getRow(0);
            Row row = sheet.getRow(1);
            assertEquals("Price Item", header.getCell(0).getStringCellValue() + " " + header.getCell(1).getStringCellValue());
            assertEquals("3.5 Milk", row.getCell(0).getStringCellValue() + " " + row.getCell(1).getStringCellValue());
        }
        assertEquals(1L, read("users/local-user/backupTrials"));
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("last_Backup_time", "").isEmpty());
        assertEquals("4 free backups left", ((TextView) backup.findViewById(R.id.text_free_trial_left)).getText().toString());
    }

    @Test
    public void freeUserPastFiveBackupsGetsThePremiumPagesAndNoBackup() throws Exception {
        // Five used trials exhaust the free backups.
        App.userRef.child("backupTrials").setValue(5);
        BackUpActivity backup = openBackup();
        backup.findViewById(R.id.backup_button).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
        // No BackupService is started for a user out of free backups.
        assertNull(shadowOf(app).getNextStartedService());
        // A scheduled run past the free backups writes nothing either.
        runBackup(new Intent(app, BackupService.class));
        assertFalse(backupFolder().exists());
        assertEquals(5L, read("users/local-user/backupTrials"));
    }

    @Test
    public void dailyFrequencySetsTheAlarmAndOffCancelsIt() {
        BackUpActivity backup = openBackup();
        backup.findViewById(R.id.backup_text_view).performClick();
        // Item 0 of the frequency list is Daily and item 3 turns scheduling off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) backup.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        assertEquals(86400000L, alarm.getIntervalMs());
        assertEquals("Daily", ((TextView) backup.findViewById(R.id.backup_text_view)).getText().toString());
        // Firing the alarm delivers its saved intent to BackupReceiver, which has to start
        // BackupService.
        new BackupReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        backup.findViewById(R.id.backup_text_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Opens the rating dialog from the launcher menu, sets the score on the custom RatingBar and
     * submits once.
     */
    private Dialog openSurvey(int score) {
        shadowOf(main).clickMenuItem(R.id.rate_main_id);
        idle();
        Dialog dialog = ((NpsSurveyDialog) main.getSupportFragmentManager().findFragmentByTag("nps_survey")).getDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar_id)).setSelectedScore(score);
        dialog.findViewById(R.id.submit_id).performClick();
        idle();
        return dialog;
    }

    @Test
    public void highScoreIsWrittenAndOffersTheStoreLink() {
        Dialog dialog = openSurvey(9);
        // A score is written both under the user and under the shared "rating" node.
        assertEquals(9L, read("users/local-user/rating/rating"));
        assertEquals(9L, read("rating/local-user/rating"));
        assertTrue(read("users/local-user/rating/last_display") instanceof Long);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_layout_survey_layout_id).getVisibility());
        dialog.findViewById(R.id.btn_rate_play_id).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=quadelia.playwithdb", store.getDataString());
        // Shown again (as when recreated on rotation), the survey keeps the score in the shared node.
        shadowOf(main).clickMenuItem(R.id.rate_main_id);
        idle();
        // Showing the survey again must not clear the score already written to the shared node.
        assertEquals(9L, read("rating/local-user/rating"));
    }

    @Test
    public void lowScoreIsWrittenWithItsComment() {
        Dialog dialog = openSurvey(3);
        // A low score is not written on the first submit; the comment box comes first.
        assertNull(read("users/local-user/rating/rating"));
        ((EditText) dialog.findViewById(R.id.comments_id)).setText("Too slow");
        dialog.findViewById(R.id.submit_id).performClick();
        idle();
        // The second submit writes the score together with its comment.
        assertEquals(3L, read("users/local-user/rating/rating"));
        assertEquals("Too slow", read("users/local-user/rating/comments"));
        assertEquals("Too slow", read("rating/local-user/comments"));
        // The dialog stays open after a low score is sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
