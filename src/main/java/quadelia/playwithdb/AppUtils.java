package quadelia.playwithdb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorRes;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.models.Tag;
import quadelia.playwithdb.reminder.ReminderReceiver;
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

    // ---- New tables and spreadsheet import (SampleDialog, CreatorActivity, ExcelImportTask/2) ----

    /** Shows the helper view while the preference key is unset or true, else hides it. */
    public static void showHelper(String key, SharedPreferences prefs, View helper) {
        helper.setVisibility(prefs.getBoolean(key, true) ? View.VISIBLE : View.GONE);
    }

    /** Analytics are not rebuilt (see README): an event goes to the Crashlytics log. */
    public static void logEvent(Context context, String category, String action) {
        FirebaseCrashlytics.getInstance().log(category + ": " + action);
    }

    /** The sample picked in SampleDialog: its position, or -3 design, -2 import, -1 quick sheet. */
    public static void logSampleSelection(Context context, int position) {
        logEvent(context, "SAMPLE", String.valueOf(position));
    }

    /**
     * The name a sample table gets: the name shown, which the resources already give in the app's
     * language.
     */
    public static String getSampleTableName(String sampleName, String language, Context context) {
        return sampleName;
    }

    public static boolean isOwnFormat(String sampleName, String ownFormatName) {
        return sampleName.equals(ownFormatName);
    }

    /**
     * A new column of the given type, sized as its template in App.columnTemplates. AMOUNT is
     * stored as INTEGER with 3 decimals, separator and prefix, as EditColumnDialog stores it.
     */
    public static Column newColumn(String name, String type) {
        Column column = new Column(name, type);
        for (ColumnTemplate template : App.columnTemplates) {
            if (template.getType().equals(type)) {
                column.setSize(template.getSize());
                break;
            }
        }
        if (type.equals("AMOUNT")) {
            column.setType("INTEGER");
            column.getSubType().setDecimals(3);
            column.getSubType().setSeparator(1);
            column.getSubType().setPrefix(1);
        }
        return column;
    }

    /**
     * Creates a table in one update: tables/{t} name, columns {name, type, size, typeDef 1 when
     * untyped, subType of numbers}, columnorder in the list's order and the user's access 2, and
     * users/{uid}/tables/{t}/tags (tag key -> true; "none" without tags). Gives each column its
     * new key and returns the table's key.
     */
    public static String createTable(String name, List<Column> columns, List<Tag> tags) {
        DatabaseReference tableRef = App.tablesRef.push();
        String path = "tables/" + tableRef.getKey();
        Map<String, Object> updates = new HashMap<>();
        updates.put(path + "/name", name);
        updates.put(path + "/users/" + App.userRef.getKey(), 2);
        for (Column column : columns) {
            column.setKey(tableRef.child("columns").push().getKey());
            Map<String, Object> values = new HashMap<>();
            values.put("name", column.getName());
            values.put("type", column.getType());
            values.put("size", column.getSize());
            if (column.getTypeDef() == 1) values.put("typeDef", 1);
            if (column.getType().equals("INTEGER")) values.put("subType", column.getSubType());
            updates.put(path + "/columns/" + column.getKey(), values);
            updates.put(path + "/columnorder/" + tableRef.child("columnorder").push().getKey(), column.getKey());
        }
        Map<String, Object> tagKeys = new HashMap<>();
        if (tags != null) {
            for (Tag tag : tags) tagKeys.put(tag.getKey(), true);
        }
        updates.put("users/" + App.userRef.getKey() + "/tables/" + tableRef.getKey() + "/tags", tagKeys.isEmpty() ? "none" : tagKeys);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        return tableRef.getKey();
    }

    /**
     * A sheet cell as the app stores it in a column of the given type: DATEONLY and TIME as epoch
     * milliseconds (read in the "UK" zone the app formats them in; text in dateFormat/timeFormat),
     * CHECKBOX "true" or "false", INTEGER and FORMULA as a plain number, the rest as the sheet
     * shows it. A formula cell gives its last result; a missing cell "".
     */
    public static String getCellValue(Row row, int index, String type) {
        org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
        if (cell == null) return "";
        CellType cellType = cell.getCellTypeEnum();
        if (cellType == CellType.FORMULA) cellType = cell.getCachedFormulaResultTypeEnum();
        if (cellType == CellType.BOOLEAN) return String.valueOf(cell.getBooleanCellValue());
        if (cellType == CellType.NUMERIC) {
            double number = cell.getNumericCellValue();
            if (type.equals("DATEONLY") || type.equals("TIME")) {
                return String.valueOf(DateUtil.getJavaDate(number, TimeZone.getTimeZone("UK")).getTime());
            }
            if (type.equals("INTEGER") || type.equals("FORMULA")) {
                return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            }
            CellStyle style = cell.getCellStyle();
            return new DataFormatter().formatRawCellContents(number, style.getDataFormat(), style.getDataFormatString());
        }
        if (cellType != CellType.STRING) return "";
        String text = cell.getStringCellValue();
        try {
            if (type.equals("DATEONLY")) return String.valueOf(dateFormat.parse(text).getTime());
            if (type.equals("TIME")) return String.valueOf(timeFormat.parse(text).getTime());
        } catch (ParseException ignored) {
        }
        if (type.equals("CHECKBOX")) return String.valueOf(text.equals("true") || text.equals("[x]"));
        return text;
    }

    /** A sheet formula with the row numbers and '$' signs of its cell references left out: "$B2*C2+2" gives "B*C+2". */
    public static String cleanFormula(String formula) {
        return formula.replace("$", "").replaceAll("([A-Za-z]+)[0-9]+", "$1");
    }

    /** The key of the column at a sheet column's letters ("A" the first); other words are kept as they are. */
    public static String getColumnKey(String letters, List<Column> columns, Context context) {
        int index = letters.length() > 3 ? -1 : CellReference.convertColStringToIndex(letters);
        return index >= 0 && index < columns.size() ? columns.get(index).getKey() : letters;
    }

    /** The key of a stored file: its name without the extension ("k1.jpg" gives "k1"). */
    public static String getFileKey(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** Copies source into folder (made if missing) under the given name. */
    public static void copyFile(File source, File folder, String name) throws IOException {
        folder.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(new File(folder, name))) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
    }

    /** Text size in sp for a size in pixels (setTextSize takes sp). */
    public static float pixelsToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
