package quadelia.playwithdb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.reminder.ReminderReceiver;
import quadelia.playwithdb.screens.EditRowActivity;
import quadelia.playwithdb.utilities.FormulaEvaluator;

public class AppUtils {
    public static String dateFormatPattern;
    public static String baseDir;
    public static String repeatPositionKey = "repeatNode";
    public static String repeatNumberKey = "repeatNumber";
    public static SimpleDateFormat dateTimeFormat;
    public static SimpleDateFormat timeFormat;
    public static SimpleDateFormat dateFormat;

    /** Keeps the signed-in user's data and the tables synced for offline use. */
    public static void setupPersistence() {
        App.userRef.keepSynced(true);
        App.tablesRef.keepSynced(true);
    }

    /** Sets the files folder and, when a user is signed in, the user and table references. */
    public static void setupAuth(Context context, FirebaseAuth auth) {
        baseDir = context.getFilesDir().getPath();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null && App.userRef == null) {
            App.userRef = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
            App.tablesRef = FirebaseDatabase.getInstance().getReference("tables");
        }
    }

    /**
     * Rewrites the DATEONLY values of the tables listed in meta_table from the pattern they were
     * stored in to the user's pattern. Tables and columns come in pairs: a name, then "name TYPE".
     */
    public static void initDateFunctions(String reason, SQLiteDatabase db, String userFormat, String storedFormat) {
        Log.d("AppLogs", "initDateFunctions: " + reason);
        if (userFormat == null || storedFormat == null || userFormat.equals(storedFormat)) return;
        Cursor meta = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"meta_table"});
        boolean hasMeta = meta.moveToFirst();
        meta.close();
        if (!hasMeta) return;
        SimpleDateFormat from = new SimpleDateFormat(storedFormat, Locale.getDefault());
        SimpleDateFormat to = new SimpleDateFormat(userFormat, Locale.getDefault());
        Cursor tables = db.rawQuery("SELECT DISTINCT table_name FROM meta_table", null);
        while (tables.moveToNext()) {
            String table = "\"" + tables.getString(0).replace("\"", "\"\"") + "\"";
            Cursor rows = db.query(table, null, null, null, null, null, null);
            String[] cols = rows.getColumnNames();
            while (rows.moveToNext()) {
                for (int pos = 1; pos + 1 < cols.length; pos += 2) {
                    if (!cols[pos + 1].trim().endsWith("DATEONLY") || rows.isNull(pos)) continue;
                    try {
                        String value = to.format(from.parse(rows.getString(pos)));
                        db.execSQL("UPDATE " + table + " SET \"" + cols[pos].replace("\"", "\"\"") + "\"=? WHERE rowid=?",
                                new Object[]{value, rows.getPosition() + 1});
                    } catch (ParseException ignored) {
                    }
                }
            }
            rows.close();
        }
        tables.close();
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Sets the alarm of a reminder. A repeating reminder whose time has passed moves on by its
     * interval (1 days, 2 weeks, 3 months, 4 years, times repeatNumber) from baseTime.
     */
    public static void scheduleReminder(Context context, long time, long baseTime, String rowKey, String reminderKey,
                                        long repeatPosition, long repeatNumber, String tableKey) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(time);
        int[] fields = {0, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        while (repeatPosition > 0 && repeatPosition < fields.length && next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(fields[(int) repeatPosition], (int) Math.max(1, repeatNumber));
        }
        if (next.getTimeInMillis() <= System.currentTimeMillis()) return;
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra("time", next.getTimeInMillis())
                .putExtra("baseTime", baseTime)
                .putExtra("rows", rowKey)
                .putExtra("tables", tableKey)
                .putExtra(repeatPositionKey, repeatPosition)
                .putExtra(repeatNumberKey, repeatNumber);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), reminderIntent(context, reminderKey, intent));
    }

    public static void cancelReminder(Context context, String reminderKey) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(reminderIntent(context, reminderKey, new Intent(context, ReminderReceiver.class)));
    }

    /**
     * Colour of a reminder's background: repeating reminders (repeatNode 1 days … 4 years) get
     * reminder_repeat, a one-off reminder whose time has passed gets reminder_past, and any other
     * reminder_upcoming. Returns a colour resource id.
     */
    @ColorRes
    public static int getReminderColor(long time, long repeatNode) {
        if (repeatNode > 0) return R.color.reminder_repeat;
        if (time <= getCurrentTime()) return R.color.reminder_past;
        return R.color.reminder_upcoming;
    }

    /** The current time in milliseconds since the epoch. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Lets only a number be typed or pasted: digits, one decimal separator of the default locale
     * and a leading minus. Where the locale's separator is not '.', a typed '.' is taken as that
     * separator (some number keyboards offer only '.'). Other characters are dropped.
     */
    public static InputFilter numberInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            char separator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
            String before = dest.subSequence(0, dstart).toString();
            String after = dest.subSequence(dend, dest.length()).toString();
            StringBuilder accepted = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c == '.' && separator != '.') {
                    c = separator;
                }
                // A character is kept when the text with it is still a number (or its beginning).
                if (isNumberText(before + accepted + c + after, separator)) {
                    accepted.append(c);
                }
            }
            if (accepted.toString().equals(source.subSequence(start, end).toString())) {
                // Everything accepted as it is: null keeps the source unchanged.
                return null;
            }
            return accepted.toString();
        }
    };

    /**
     * Keeps a number field clean of characters other than the digits, nf's decimal separator and
     * minus, for text that arrives without passing numberInputFilter. No grouping is added.
     * The activity is not needed for this.
     */
    public static TextWatcher getNumberTextWatcher(NumberFormat nf, final EditText editText, Activity activity) {
        final char separator = nf instanceof DecimalFormat
                ? ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator() : '.';
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting changes the text again, so this runs once more and then finds nothing.
                for (int i = s.length() - 1; i >= 0; i--) {
                    char c = s.charAt(i);
                    if ((c < '0' || c > '9') && c != separator && c != '-') {
                        s.delete(i, i + 1);
                    }
                }
            }
        };
    }

    /** name when it is not in names, else the first of "name 2", "name 3", ... not in names. */
    public static String getUniqueName(String name, List<String> names) {
        if (!names.contains(name)) {
            return name;
        }
        int number = 2;
        while (names.contains(name + " " + number)) {
            number++;
        }
        return name + " " + number;
    }

    /** True for "", "-", "12", "-1,5", "1,": a leading minus, digits and one separator. */
    private static boolean isNumberText(String text, char separator) {
        boolean hasSeparator = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-') {
                if (i != 0) return false;
            } else if (c == separator) {
                if (hasSeparator) return false;
                hasSeparator = true;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static PendingIntent reminderIntent(Context context, String reminderKey, Intent intent) {
        intent.setAction(reminderKey);
        return PendingIntent.getBroadcast(context, reminderKey.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The columns' names, in order. */
    public static List<String> getLabels(List<Column> columns) {
        List<String> labels = new ArrayList<>();
        for (Column column : columns) labels.add(column.getName());
        return labels;
    }

    /** The columns' type ids ("STRING", "INTEGER", …), in order. */
    public static ArrayList<String> getIds(List<Column> columns) {
        ArrayList<String> types = new ArrayList<>();
        for (Column column : columns) types.add(column.getType());
        return types;
    }

    /** The columns' keys, in order. */
    public static ArrayList<String> getKeys(List<Column> columns) {
        ArrayList<String> keys = new ArrayList<>();
        for (Column column : columns) keys.add(column.getKey());
        return keys;
    }

    /** The text of a row's cell: values/{columnKey}/values, or "" when the cell is empty. */
    public static String getColumnValue(Map<String, Object> values, String columnKey) {
        Object cell = values == null ? null : values.get(columnKey);
        Object value = cell instanceof Map ? ((Map) cell).get("values") : null;
        return value == null ? "" : value.toString();
    }

    /**
     * The value of a FORMULA cell: each column key in the formula is replaced by that column's
     * number in the row (a formula column's own result; an empty cell counts 0), the other tokens
     * are kept, and the expression is worked out. One that cannot be worked out gives "".
     * time is the column's time setting (subType); the result is a plain number either way.
     */
    public static String evaluateFormula(Map<String, Object> values, List<Column> columns, FormulaEvaluator evaluator,
                                         Column column, int time) {
        if (column.getFormula() == null) return "";
        StringBuilder expression = new StringBuilder();
        for (String token : column.getFormula()) {
            Column source = findColumnByKey(columns, token);
            if (source == null) {
                expression.append(token);
                continue;
            }
            String value = "FORMULA".equals(source.getType()) && source != column
                    ? evaluateFormula(values, columns, evaluator, source, time) : getColumnValue(values, token);
            expression.append('(').append(value.isEmpty() ? "0" : value).append(')');
        }
        try {
            double result = evaluator.evaluate(expression.toString());
            if (Double.isNaN(result) || Double.isInfinite(result)) return "";
            return result == Math.rint(result) ? String.valueOf((long) result) : String.valueOf(result);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The column with the given key, or null. */
    public static Column findColumnByKey(List<Column> columns, String key) {
        for (Column column : columns) {
            if (column.getKey().equals(key)) return column;
        }
        return null;
    }

    /** The names of the columns, in order. */
    public static ArrayList<String> copyColumns(List<Column> columns) {
        ArrayList<String> names = new ArrayList<>();
        for (Column column : columns) names.add(column.getName());
        return names;
    }

    /** True while none of the columns is a FORMULA column: a free user may add one formula column. */
    public static boolean checkColumns(List<Column> columns) {
        for (Column column : columns) {
            if ("FORMULA".equals(column.getType())) return false;
        }
        return true;
    }

    private static final Map<String, List<Column>> savedColumns = new HashMap<>();

    /** Keeps a table's columns for the screens started from the add-row form (loadColumns). */
    public static void saveColumns(Activity activity, ArrayList columns, String tableKey) {
        savedColumns.put(tableKey, new ArrayList<Column>(columns));
    }

    /** The columns saveColumns kept for the table; none when it kept nothing. */
    public static List<Column> loadColumns(String tableKey, Context context) {
        List<Column> columns = savedColumns.get(tableKey);
        return columns == null ? new ArrayList<>() : new ArrayList<>(columns);
    }

    /** The shown text of a row's cell (values/{columnKey}/values). */
    public static String getDisplayValue(HashMap<String, Object> row, String columnKey) {
        return getColumnValue(row, columnKey);
    }

    /** A reminder's text: its date and time. The repeat is shown apart from it. */
    public static String formatReminder(long time, long repeatType) {
        return dateTimeFormat.format(time);
    }

    /** "m4a" for "audio_1.m4a"; "" when the name has no extension. */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static void copyStreamToFile(InputStream in, File dir, File dest) throws IOException {
        dir.mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    public static void copyFile(File src, File dir, String name) throws IOException {
        copyStreamToFile(new FileInputStream(src), dir, new File(dir, name));
    }

    /** A new file in the files folder's temp/ for a camera photo. */
    public static File createImageFile() {
        File dir = new File(baseDir, "temp");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** Scales an attached photo down in place so that its longer side is at most 1600 px. */
    public static void prepareImage(String path, Activity activity) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > 1600) scale *= 2;
        if (scale == 1) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(path.toLowerCase(Locale.ROOT).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens a picked document as the given type (a virtual file has no stream of its own). */
    public static InputStream openStream(Uri uri, String mimeType, Activity activity) throws IOException {
        return activity.getContentResolver().openTypedAssetFileDescriptor(uri, mimeType, null).createInputStream();
    }

    /** Analytics are not part of this build: events go to the log. */
    public static void logEvent(Context context, String event, String value) {
        Log.d("AppLogs", "event " + event + ": " + value);
    }

    /** Enables the app's pinned home-screen shortcuts, or (false) disables them: they then open nothing. */
    public static void updateShortcut(String tableName, String tableKey, Activity activity, boolean enabled) {
        if (Build.VERSION.SDK_INT < 25) return;
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : manager.getPinnedShortcuts()) ids.add(shortcut.getId());
        if (enabled) manager.enableShortcuts(ids);
        else manager.disableShortcuts(ids);
    }

    /**
     * Asks the launcher to pin a home-screen shortcut (id tableKey) that opens table tableKey's
     * add-row screen; enabled is handed to updateShortcut first, as a disabled shortcut can't be pinned.
     */
    public static void createShortcut(String tableName, String tableKey, Activity activity, boolean enabled) {
        updateShortcut(tableName, tableKey, activity, enabled);
        Intent intent = new Intent(activity, EditRowActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("tableKey", tableKey).putExtra("isShortcut", true);
        ShortcutManagerCompat.requestPinShortcut(activity, new ShortcutInfoCompat.Builder(activity, tableKey)
                .setShortLabel(tableName).setIcon(IconCompat.createWithResource(activity, R.drawable.ic_table_shortcut))
                .setIntent(intent).build(), null);
    }

    /** Points the app's dynamic shortcut at table tableKey's add-row screen; an empty key removes it. */
    public static void updateShortcutExtras(String tableName, String tableKey, Activity activity, boolean enabled) {
        if (tableKey.isEmpty()) {
            ShortcutManagerCompat.removeAllDynamicShortcuts(activity);
            return;
        }
        Intent intent = new Intent(activity, EditRowActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("tableKey", tableKey).putExtra("isShortcut", true);
        ShortcutManagerCompat.addDynamicShortcuts(activity, Collections.singletonList(
                new ShortcutInfoCompat.Builder(activity, tableKey).setShortLabel(tableName).setIntent(intent).build()));
    }

    /**
     * Adds a row under rows/{tableKey}/{push} in one multi-path write, with what App's listeners
     * act on: for each media cell the users/{uid}/image/{key} entry (its file copied to the
     * folder App uploads from), and for a reminder users/{uid}/reminders/{reminderKey}.
     */
    public static void saveRow(RowModel row, String tableKey, String reminderKey, List<Column> columns) {
        String uid = App.userRef.getKey();
        String rowKey = FirebaseDatabase.getInstance().getReference("rows").child(tableKey).push().getKey();
        row.setKey(rowKey);
        row.setUsers(uid);
        Map<String, Object> updates = new HashMap<>();
        for (Column column : columns) {
            Object cell = row.getValues() == null ? null : row.getValues().get(column.getKey());
            if (!(cell instanceof Map) || ((Map) cell).get("localPath") == null) continue;
            Map<String, Object> media = new HashMap<>((Map<String, Object>) cell);
            String name = (String) media.get("image");
            String folder = "AUDIO".equals(media.get("type")) ? "/audio" : "/image";
            try {
                copyFile(new File((String) media.get("localPath")), new File(baseDir + "/" + uid + folder), name);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                continue;
            }
            media.put("tables", tableKey);
            media.put("rows", rowKey);
            media.put("columns", column.getKey());
            updates.put("users/" + uid + "/image/" + name.substring(0, name.lastIndexOf('.')), media);
        }
        if (row.getReminders() != null) {
            Map<String, Object> reminder = new HashMap<>((Map<String, Object>) row.getReminders().get(reminderKey));
            reminder.put("tables", tableKey);
            reminder.put("rows", rowKey);
            updates.put("users/" + uid + "/reminders/" + reminderKey, reminder);
        }
        updates.put("rows/" + tableKey + "/" + rowKey, row);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }
}
