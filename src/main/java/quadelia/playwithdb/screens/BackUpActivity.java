package quadelia.playwithdb.screens;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import quadelia.playwithdb.App;
import quadelia.playwithdb.AppHelper;
import quadelia.playwithdb.BackupReceiver;
import quadelia.playwithdb.BackupService;
import quadelia.playwithdb.R;
import quadelia.playwithdb.utilities.ContextHelper;

/**
 * Screen for manual and scheduled backups, with free-trial limits for users who have neither
 * purchased nor subscribed.
 */
public class BackUpActivity extends PinCompatActivity {

    private SharedPreferences preferences;
    private ValueEventListener trialListener;
    private long trialsUsed = 0;

    private TextView lastBackupPathText, actualTimeText, backupTimeText, freeTrialLeftText;
    private Button backupButton;
    private SimpleDateFormat timeFormat;
    private AlarmManager alarmManager;
    private String timeFormatPattern;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_up);

        Toolbar toolbar = findViewById(R.id.toolbar_backup);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_backup);

        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.backup_tables));
        }

        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        TextView lastBackupTimeText = findViewById(R.id.last_backup_time);
        lastBackupPathText = findViewById(R.id.last_backup_path);
        backupTimeText = findViewById(R.id.backup_text_view);
        actualTimeText = findViewById(R.id.backup_actual_time);
        freeTrialLeftText = findViewById(R.id.text_free_trial_left);
        backupButton = findViewById(R.id.backup_button);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (!App.isDebugMode && !App.isFirstRun) {
            freeTrialLeftText.setVisibility(View.VISIBLE);
            observeTrials();
        } else {
            freeTrialLeftText.setVisibility(View.GONE);
            backupButton.setEnabled(true);
        }
        String backupTimeString = preferences.getString("backupTime", "");
        // An empty value means no schedule was ever chosen, so the "off" option text is shown.
        if (backupTimeString.equals("")) {
            backupTimeText.setText(getString(R.string.backup_time_option_5));
        } else {
            backupTimeText.setText(backupTimeString);
        }
        Calendar calendar = Calendar.getInstance();
        // The defaults give a backup time of 02:00 when nothing is saved.
        calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("BACKUP_HOUR", 2));
        calendar.set(Calendar.MINUTE, preferences.getInt("BACKUP_MIN", 0));
        // The user's chosen pattern is used for all time display on this screen, including
        // onTimeSet.
        timeFormatPattern = preferences.getString("userTimeFormat", "HH:mm");
        timeFormat = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
        actualTimeText.setText(timeFormat.format(calendar.getTime()));

        String lastBackupTime = preferences.getString("last_Backup_time", "");
        String lastBackupPath = preferences.getString("all_storage_uri", "");
        if (!lastBackupTime.equals("") && !lastBackupPath.equals("")) {
            lastBackupTimeText.setText(lastBackupTime);
        } else {
            lastBackupTimeText.setText(getString(R.string.last_backup_not_found));
        }

        updateBackupPathText(lastBackupPath);
        backupButton.setOnClickListener(v -> performBackup(lastBackupTimeText, lastBackupPath, v));
        AppHelper.checkStorageUriMissing(this, "all_storage_uri");
    }

    /** Handles toolbar navigation arrow ("Up" button) click. */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /** Performs the backup operation or shows a message if already running or no trials left. */
    private void performBackup(TextView lastBackupTimeText, String lastBackupPath, View v) {
        if (App.isBackupRunning) {
            Toast.makeText(this, getString(R.string.backup_running), Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppHelper.checkStorageUriMissing(this, "all_storage_uri")) {
            return;
        }
        // The free limit is 5 backups. trialsUsed stays 0 until the first database callback
        // arrives, so the check passes before then.
        if (!App.isDebugMode && !App.isFirstRun && trialsUsed >= 5) {
            AppHelper.showPremiumDialog(this, getString(R.string.backup_service));
        } else {
            // From Android O the service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, BackupService.class));
            } else {
                startService(new Intent(this, BackupService.class));
            }
            // Preferences are read again because the saved time may have changed since onCreate.
            String lastBackupTime = preferences.getString("last_Backup_time", "");
            String storageUri = preferences.getString("all_storage_uri", "");
            // The last-backup time is shown only when both the time and the storage location are
            // saved.
            if (!lastBackupTime.equals("") && !storageUri.equals("")) {
                lastBackupTimeText.setText(lastBackupTime);
            } else {
                lastBackupTimeText.setText(getString(R.string.last_backup_not_found));
            }
            updateBackupPathText(storageUri);
        }
    }

    /** Updates the backup path text view with a user-friendly path. */
    private void updateBackupPathText(String path) {
        // The stored URI is percent-encoded. For example, "…tree/primary%3ADocuments" decodes to
        // "…tree/primary:Documents", which is displayed as "/Documents/TableNotes Backup".
        String decodedPath = Uri.decode(path);
        String displayPath = "";
        if (decodedPath.contains("content://com.android.externalstorage.documents/tree/primary:")) {
            displayPath = decodedPath.replace("content://com.android.externalstorage.documents/tree/primary:", "/");
        } else if (decodedPath.contains("content://com.android.providers.downloads.documents/tree/")) {
            displayPath = decodedPath.replace("content://com.android.providers.downloads.documents/tree/", "/");
        }
        // An empty or unrecognised path still shows "/TableNotes Backup".
        lastBackupPathText.setText(displayPath + "/TableNotes Backup");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 112 returns the chosen storage folder. It is saved, and its readable path is
        // displayed.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            updateBackupPathText(AppHelper.saveStorageUri(data, preferences, "all_storage_uri", this));
        } else if (2 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Request 2 hands the returned .xlsx file to any app that can open spreadsheets.
                // The toast covers the case where no such app exists.
                Intent intent = new Intent();
                intent.setDataAndType(data.getData(),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.github.omadahealth.lollipin.lib.managers.LockManager.getInstance().getAppLock().setLastActiveMillis();
    }

    /** Observes the free trial count for backups. */
    private void observeTrials() {
        trialListener = App.userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {}

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("backupTrials").exists()) {
                    // Firebase returns whole numbers as Long, so the cast requires backupTrials to
                    // be stored as an integer.
                    trialsUsed = (Long) dataSnapshot.child("backupTrials").getValue();
                } else {
                    trialsUsed = 0;
                }
                // For example, 3 used gives 2 left. 7 used gives -2, which shows the no-trials
                // text.
                int trialsLeft = (int) (5 - trialsUsed);
                if (trialsLeft <= 0) {
                    freeTrialLeftText.setText(getString(R.string.backup_no_trial_left));
                } else {
                    freeTrialLeftText.setText(String.format(getString(R.string.no_trial_left), trialsLeft));
                }
                // For trial users the button is enabled here, once the trial count is known.
                backupButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is registered only for trial users, so paid users have nothing to remove.
        if (trialListener != null) {
            App.userRef.removeEventListener(trialListener);
        }
    }

    /**
     * Creates a repeating alarm for automatic backups at the saved time, starting the next day.
     * @param interval The interval between alarms in milliseconds.
     */
    public void createBackUpAlarm(long interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("BACKUP_HOUR", 2));
        calendar.set(Calendar.MINUTE, preferences.getInt("BACKUP_MIN", 0));
        calendar.set(Calendar.SECOND, 0);
        // Always moves the first alarm to tomorrow, even when the chosen time is still ahead
        // today.
        calendar.add(Calendar.DATE, 1);
        // The request code and intent must match cancelBackUpAlarm, so that cancel finds and
        // removes this same alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 13256,
                new Intent(this, BackupReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), interval, alarmIntent);
        Log.d("BackUpActivityLogs", "createBackUpAlarm: " + calendar.getTime().getTime());
    }

    public void cancelBackUpAlarm() {
        Intent intent = new Intent(this, BackupReceiver.class);
        // FLAG_UPDATE_CURRENT with the same request code and receiver gives the PendingIntent that
        // createBackUpAlarm registered, which cancel then clears.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 13256, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);
    }

    /** Opens the backup folder in a file manager. */
    public void viewFolder(View view) {
        if (AppHelper.checkStorageUriMissing(this, "all_storage_uri")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The default URI is used only when the preference is absent. The check above has already
        // returned when storage is missing.
        Uri uri = Uri.parse(preferences.getString("all_storage_uri",
                "content://com.android.externalstorage.documents/tree/primary%3ATableNotes"));
        intent.setDataAndType(uri, "vnd.android.document/directory");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup, menu);
        return true;
    }

    public void showHelper(MenuItem item) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.title_help_backup)
                .setMessage(R.string.message_help_backup)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /** Dismisses the dialog. */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help_backup_id) {
            showHelper(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows a dialog to set the backup frequency. */
    public void setBackupFrequency(View view) {
        if (AppHelper.checkStorageUriMissing(this, "all_storage_uri")) {
            return;
        }
        // The list positions 0 to 3 map to daily, weekly, monthly and off in onFrequencySelected.
        new AlertDialog.Builder(this).setItems(R.array.backUpTimes, (dialog, which) -> onFrequencySelected(dialog, which)).show();
    }

    private void onFrequencySelected(DialogInterface dialog, int which) {
        if (which == 0) {
            if (!App.isDebugMode && !App.isFirstRun && trialsUsed >= 5) {
                AppHelper.showPremiumDialog(this, getString(R.string.backup_service));
            } else {
                cancelBackUpAlarm();
                createBackUpAlarm(AlarmManager.INTERVAL_DAY);
                backupTimeText.setText(getResources().getString(R.string.daily));
                preferences.edit().putString("backupTime", getResources().getString(R.string.daily)).apply();
            }
        } else if (which == 1) {
            if (!App.isDebugMode && !App.isFirstRun && trialsUsed >= 5) {
                AppHelper.showPremiumDialog(this, getString(R.string.backup_service));
            } else {
                cancelBackUpAlarm();
                // 604800000 ms = 7 days × 86400000.
                createBackUpAlarm(604800000L);
                backupTimeText.setText(getResources().getString(R.string.weekly));
                preferences.edit().putString("backupTime", getResources().getString(R.string.weekly)).apply();
            }
        } else if (which == 2) {
            if (!App.isDebugMode && !App.isFirstRun && trialsUsed >= 5) {
                AppHelper.showPremiumDialog(this, getString(R.string.backup_service));
            } else {
                cancelBackUpAlarm();
                // 2592000000 ms = 30 days × 86400000, so a "month" here is always 30 days.
                createBackUpAlarm(2592000000L);
                backupTimeText.setText(getResources().getString(R.string.monthly));
                preferences.edit().putString("backupTime", getResources().getString(R.string.monthly)).apply();
            }
        } else if (which == 3) {
            // Turning backups off needs no trial check and schedules nothing new.
            cancelBackUpAlarm();
            backupTimeText.setText(getResources().getString(R.string.backup_time_option_5));
            preferences.edit().putString("backupTime", getResources().getString(R.string.backup_time_option_5)).apply();
        }
    }

    /** Shows a time picker to set the backup time. */
    public void setBackupTime(View view) {
        int hour = preferences.getInt("BACKUP_HOUR", 2);
        int minute = preferences.getInt("BACKUP_MIN", 0);
        TimePickerDialog timePicker = new TimePickerDialog(this, R.style.MyTimePickerDialogTheme,
                (view1, hourOfDay, minute1) -> onTimeSet(view1, hourOfDay, minute1), hour, minute, false);
        timePicker.show();
    }

    private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // This only stores and shows the time. An existing alarm keeps its old time until a
        // frequency is picked again and the alarm is recreated.
        preferences.edit().putInt("BACKUP_HOUR", hourOfDay).apply();
        preferences.edit().putInt("BACKUP_MIN", minute).apply();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("BACKUP_HOUR", 2));
        calendar.set(Calendar.MINUTE, preferences.getInt("BACKUP_MIN", 0));
        actualTimeText.setText(timeFormat.format(calendar.getTime()));
    }
}
