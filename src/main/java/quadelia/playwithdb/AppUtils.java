package quadelia.playwithdb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View;
import android.widget.EditText;

import androidx.annotation.ColorRes;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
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
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.reminder.ReminderReceiver;
import quadelia.playwithdb.screens.EditRowActivity;
import quadelia.playwithdb.utilities.FormulaEvaluator;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import quadelia.playwithdb.models.AmountSubType;

public class AppUtils {
    public static String dateFormatPattern;
    public static String baseDir;
    /** The folder the exports are written to: TableNotes in the app's files folder. */
    public static String exportDirectory;
    /**
     * The extras under these names carry the repeat in the reminder intent.
     */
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
        // Both folders are set on every call; the user and table references are set only once per
        // process.
        baseDir = context.getFilesDir().getPath();
        exportDirectory = baseDir + "/TableNotes";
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
        // The values are rewritten only when both patterns are known and differ.
        if (userFormat == null || storedFormat == null || userFormat.equals(storedFormat)) return;
        // Without meta_table the query below would fail, so the tables are looked up in
        // sqlite_master first.
        Cursor meta = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"meta_table"});
        boolean hasMeta = meta.moveToFirst();
        meta.close();
        if (!hasMeta) return;
        SimpleDateFormat from = new SimpleDateFormat(storedFormat, Locale.getDefault());
        SimpleDateFormat to = new SimpleDateFormat(userFormat, Locale.getDefault());
        Cursor tables = db.rawQuery("SELECT DISTINCT table_name FROM meta_table", null);
        while (tables.moveToNext()) {
            // The name goes into SQL as a quoted identifier; any '"' inside it is doubled.
            String table = "\"" + tables.getString(0).replace("\"", "\"\"") + "\"";
            Cursor rows = db.query(table, null, null, null, null, null, null);
            String[] cols = rows.getColumnNames();
            while (rows.moveToNext()) {
                // Values sit at odd positions, each followed by the column whose name declares its
                // type. Example: [x, date, "date DATEONLY", note, "note STRING"] visits only date.
                for (int pos = 1; pos + 1 < cols.length; pos += 2) {
                    if (!cols[pos + 1].trim().endsWith("DATEONLY") || rows.isNull(pos)) continue;
                    try {
                        // A value the stored pattern cannot parse is left as it is.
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
        // Index 0 is a placeholder so that repeatPosition 1..4 index the fields directly.
        int[] fields = {0, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        // Each pass adds the interval once until the time is in the future. Example:
        // repeatPosition 2, repeatNumber 3 and a time 10 days ago give +3 weeks, landing 11 days
        // ahead. Math.max keeps a repeatNumber of 0 or less from adding nothing and looping
        // forever.
        while (repeatPosition > 0 && repeatPosition < fields.length && next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(fields[(int) repeatPosition], (int) Math.max(1, repeatNumber));
        }
        // A one-off reminder (repeatPosition 0, or outside 1..4) whose time has passed gets no
        // alarm.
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
        // Repeat is tested first, so a repeating reminder never shows as past.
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
                // With a ',' locale, typing "1.5" stores "1,5".
                if (c == '.' && separator != '.') {
                    c = separator;
                }
                // A character is kept when the text with it is still a number (or its beginning).
                if (isNumberText(before + accepted + c + after, separator)) {
                    accepted.append(c);
                }
            }
            // Returning null keeps the source with its spans; a String replaces it, even with ""
            // when nothing passes.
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
                    // The loop runs from the end, so deleting a character leaves the indices still
                    // to visit unchanged.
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
                // A minus is allowed only as the first character; "" and "-" pass so that a field
                // can be cleared or a negative number started.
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
        // The action and the request code both come from reminderKey, so cancelReminder builds an
        // equal PendingIntent and hits this alarm, not another reminder's. Extras are not part of
        // that match. FLAG_UPDATE_CURRENT puts the new extras into the existing PendingIntent.
        return PendingIntent.getBroadcast(context, reminderKey.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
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
        // A null map, a missing key or a cell that is not a map all give "".
        Object cell = values == null ? null : values.get(columnKey);
        Object value = cell instanceof Map ? ((Map) cell).get("values") : null;
        return value == null ? "" : value.toString();
    }

    /** A stored DATEONLY or TIME value (epoch milliseconds) as the grid shows it; any other value as it is. */
    public static String formatDateValue(String type, String value) {
        try {
            // Text that is not a number of milliseconds falls through and is returned as it is.
            if ("DATEONLY".equals(type)) return dateFormat.format(Long.parseLong(value));
            if ("TIME".equals(type)) return timeFormat.format(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
        }
        return value;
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
            // The source != column test keeps a formula that names its own column from calling
            // itself.
            String value = "FORMULA".equals(source.getType()) && source != column
                    ? evaluateFormula(values, columns, evaluator, source, time) : getColumnValue(values, token);
            // Each value is wrapped in brackets, so a negative or composite value stays one
            // operand: A*B with B = -2 gives "(3)*(-2)".
            expression.append('(').append(value.isEmpty() ? "0" : value).append(')');
        }
        try {
            double result = evaluator.evaluate(expression.toString());
            if (Double.isNaN(result) || Double.isInfinite(result)) return "";
            // A whole result is printed without ".0": 6.0 gives "6", 2.5 gives "2.5".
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
        // push() makes the key on the device, so the table, column and order paths can all go into
        // the single update below.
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
            // Push keys sort by creation time, so columnorder keeps the list's order.
            updates.put(path + "/columnorder/" + tableRef.child("columnorder").push().getKey(), column.getKey());
        }
        Map<String, Object> tagKeys = new HashMap<>();
        if (tags != null) {
            for (Tag tag : tags) tagKeys.put(tag.getKey(), true);
        }
        // "none" stands in for no tags, because an empty map would not be stored at all.
        updates.put("users/" + App.userRef.getKey() + "/tables/" + tableRef.getKey() + "/tags", tagKeys.isEmpty() ? "none" : tagKeys);
        // A multi-path updateChildren is applied as one write; readers never see a table without
        // its columns.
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
        // For a formula cell, the result the sheet last saved is read; nothing is recalculated.
        if (cellType == CellType.FORMULA) cellType = cell.getCachedFormulaResultTypeEnum();
        if (cellType == CellType.BOOLEAN) return String.valueOf(cell.getBooleanCellValue());
        if (cellType == CellType.NUMERIC) {
            double number = cell.getNumericCellValue();
            if (type.equals("DATEONLY") || type.equals("TIME")) {
                // Sheet dates carry no zone; they are read in "UK", the same zone the app formats
                // its dates in, so the shown day stays the same.
                return String.valueOf(DateUtil.getJavaDate(number, TimeZone.getTimeZone("UK")).getTime());
            }
            if (type.equals("INTEGER") || type.equals("FORMULA")) {
                // stripTrailingZeros and toPlainString give "5" for 5.0 and "10000000" for 1.0E7.
                return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            }
            CellStyle style = cell.getCellStyle();
            return new DataFormatter().formatRawCellContents(number, style.getDataFormat(), style.getDataFormatString());
        }
        if (cellType != CellType.STRING) return "";
        String text = cell.getStringCellValue();
        try {
            // Text the pattern cannot parse falls through and is kept as it is.
            if (type.equals("DATEONLY")) return String.valueOf(dateFormat.parse(text).getTime());
            if (type.equals("TIME")) return String.valueOf(timeFormat.parse(text).getTime());
        } catch (ParseException ignored) {
        }
        // "[x]" is taken as checked as well as "true"; any other text gives "false".
        if (type.equals("CHECKBOX")) return String.valueOf(text.equals("true") || text.equals("[x]"));
        return text;
    }

    /** A sheet formula with the row numbers and '$' signs of its cell references left out: "$B2*C2+2" gives "B*C+2". */
    public static String cleanFormula(String formula) {
        // The '$' signs go first, so "$B$2" turns into "B2" and then into "B".
        return formula.replace("$", "").replaceAll("([A-Za-z]+)[0-9]+", "$1");
    }

    /** The key of the column at a sheet column's letters ("A" the first); other words are kept as they are. */
    public static String getColumnKey(String letters, List<Column> columns, Context context) {
        // Sheet columns have at most three letters, so a longer word is never a reference. "A"
        // gives 0 and "AA" 26. A word such as "SUM" maps to a far index and stays as it is unless
        // the table has that many columns.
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
        copyStreamToFile(new FileInputStream(source), folder, new File(folder, name));
    }

    /** Text size in sp for a size in pixels (setTextSize takes sp). */
    public static float pixelsToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    // ---- Exports (ExcelExportTask, PdfTableExporter, MultipleRowPdfTask, SingleRowPdfTask, DocumentTask) ----

    private static final String FILE_PROVIDER = "quadelia.playwithdb.provider";

    /**
     * The Excel number format of a column's cells, or null for General: number and formula
     * columns with a fixed number of decimals (grouped with the separator flag), dates in
     * dateFormat and times in the user's time pattern. dateType is not needed for these.
     */
    public static String getCellFormat(Column column, int dateType, String dateFormat) {
        switch (column.getType()) {
            case "INTEGER":
            case "FORMULA":
                int decimals = column.getSubType().getDecimals();
                if (decimals == 0) return null;
                // The decimal flag d means d - 1 fixed decimals, as in setupNumberFormat. Example:
                // 3 with the separator gives "#,##0.00", and 1 gives "#,##0".
                StringBuilder pattern = new StringBuilder(column.getSubType().getSeparator() == 1 ? "#,##0" : "0");
                if (decimals > 1) pattern.append('.');
                for (int i = 1; i < decimals; i++) pattern.append('0');
                return pattern.toString();
            case "DATEONLY":
                // Excel has no 'E' for a weekday; "EEE" turns into "ddd", Excel's short day name.
                return dateFormat.replace('E', 'd');
            case "TIME":
                // Excel reads 'h' as 24-hour unless AM/PM is present, so "H" and "h a" both map
                // over.
                return timeFormat.toPattern().replace('H', 'h').replace("a", "AM/PM");
            default:
                return null;
        }
    }

    /**
     * Writes sheet row rowIndex: at firstRow the column names in bold, below it the row
     * rows[rowIndex - firstRow - 1] as typed cells (numbers and formulas worked out over
     * sourceColumns as numbers, dates and times as dates, checkboxes as booleans, the rest as
     * text), formatted by getCellFormat. Empty cells stay blank.
     */
    public static void writeDataRow(Context context, Workbook workbook, CreationHelper helper, int rowIndex, int firstRow,
                                    Sheet sheet, List<RowModel> rows, List<Column> columns, List<Column> sourceColumns) {
        Row sheetRow = sheet.createRow(rowIndex);
        if (rowIndex == firstRow) {
            org.apache.poi.ss.usermodel.Font bold = workbook.createFont();
            bold.setBold(true);
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = sheetRow.createCell(i);
                cell.setCellValue(columns.get(i).getName());
                CellUtil.setFont(cell, bold);
            }
            return;
        }
        // The header takes firstRow, so data starts one below it. With firstRow 0, sheet row 1
        // holds rows[0].
        RowModel row = rows.get(rowIndex - firstRow - 1);
        FormulaEvaluator evaluator = new FormulaEvaluator();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            String type = column.getType();
            String value = "FORMULA".equals(type) ? evaluateFormula(row.getValues(), sourceColumns, evaluator, column, column.getSubType().getTime())
                    : getColumnValue(row.getValues(), column.getKey());
            // A checkbox is always written, so an empty one becomes FALSE rather than blank.
            if (value.isEmpty() && !"CHECKBOX".equals(type)) continue;
            Cell cell = sheetRow.createCell(i);
            try {
                switch (type) {
                    case "INTEGER":
                    case "FORMULA":
                        cell.setCellValue(Double.parseDouble(value));
                        break;
                    case "DATEONLY":
                    case "TIME":
                        // The Calendar carries dateFormat's zone; the cell gets the wall-clock
                        // time the app shows.
                        Calendar calendar = Calendar.getInstance(dateFormat.getTimeZone());
                        calendar.setTimeInMillis(Long.parseLong(value));
                        cell.setCellValue(calendar);
                        break;
                    case "CHECKBOX":
                        cell.setCellValue(Boolean.parseBoolean(value));
                        break;
                    default:
                        cell.setCellValue(value);
                }
            } catch (NumberFormatException e) {
                // A value that does not parse is kept as text; the continue also skips the number
                // or date format.
                cell.setCellValue(value);
                continue;
            }
            String format = getCellFormat(column, 0, dateFormat.toPattern());
            // setCellStyleProperty reuses a matching style where one exists, so the workbook's
            // style count does not grow with each cell.
            if (format != null) CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT, helper.createDataFormat().getFormat(format));
        }
    }

    /** Adds iText's built-in Helvetica after the loaded fonts, for characters none of them has. */
    public static void registerFonts(List<BaseFont> fonts) {
        try {
            // BaseFont.createFont() with no arguments is Helvetica. Being added last, it is used
            // only for characters the earlier fonts lack.
            fonts.add(BaseFont.createFont());
        } catch (DocumentException | IOException e) {
            Log.e("AppUtils", "registerFonts: ", e);
        }
    }

    /**
     * Sets numberFormat up for a number or formula column: grouping by the column's separator
     * flag, in threes (separatorStyle 0 default, 1 million), lakhs (2) or fours (3); a column's
     * decimals d above 0 gives d - 1 fixed decimals (an amount's 3 gives cents), 0 up to three.
     */
    public static void setupNumberFormat(Column column, NumberFormat numberFormat, int separatorStyle) {
        AmountSubType subType = column.getSubType();
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).applyPattern(separatorStyle == 2 ? "#,##,##0" : "#,##0");
            if (separatorStyle == 3) ((DecimalFormat) numberFormat).setGroupingSize(4);
        }
        numberFormat.setGroupingUsed(subType.getSeparator() == 1);
        // Example: decimals 3 gives 2 fixed digits, so 1234.5 shows "1,234.50"; decimals 0 shows
        // up to 3 digits, unpadded.
        int decimals = subType.getDecimals() > 0 ? subType.getDecimals() - 1 : -1;
        numberFormat.setMinimumFractionDigits(Math.max(decimals, 0));
        numberFormat.setMaximumFractionDigits(decimals < 0 ? 3 : decimals);
    }

    /**
     * A number as shown: value formatted by numberFormat (rounded to a whole number with round),
     * with the currency before it (after it right to left) for a column with the prefix flag.
     * Text that is no number is returned as it is; NaN (an average of no rows) gives "".
     */
    public static String formatNumber(Column column, String value, NumberFormat numberFormat, String currency,
                                      boolean rtl, boolean round) {
        double number;
        try {
            number = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return value;
        }
        // Infinity is blanked as well as NaN.
        if (Double.isNaN(number) || Double.isInfinite(number)) return "";
        // Math.round gives a long, so no fraction is printed even when numberFormat allows one.
        String text = numberFormat.format(round ? Math.round(number) : number);
        if (column.getSubType().getPrefix() != 1 || currency == null) return text;
        return rtl ? text + currency : currency + text;
    }

    public static String formatNumber(Column column, double value, NumberFormat numberFormat, String currency,
                                      boolean rtl, boolean round) {
        return formatNumber(column, String.valueOf(value), numberFormat, currency, rtl, round);
    }

    /** A number or formula cell's value, NaN when it is empty or no number. */
    public static double getValue(Map<String, Object> values, List<Column> columns, FormulaEvaluator evaluator,
                                  Column column, int time) {
        String value = "FORMULA".equals(column.getType()) ? evaluateFormula(values, columns, evaluator, column, time)
                : getColumnValue(values, column.getKey());
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** True when the first letter with a direction in text is written right to left. */
    public static boolean isRtlText(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            byte direction = Character.getDirectionality(text.charAt(i));
            // Digits, spaces and punctuation have no strong direction and are skipped.
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
            if (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
        }
        return false;
    }

    /** The image in file as JPEG bytes, scaled down by halves below maxSize pixels; null if none. */
    public static byte[] getImageBytes(File file, int maxSize) throws IOException {
        if (!file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }
    }

    /** 0 plain, 1 bold, 2 italic, 3 both; null counts as off. */
    public static int getFontStyle(Boolean bold, Boolean italic) {
        // 1, 2 and 3 match iText's Font.BOLD, ITALIC and BOLDITALIC.
        return (Boolean.TRUE.equals(bold) ? 1 : 0) | (Boolean.TRUE.equals(italic) ? 2 : 0);
    }

    /**
     * The top of a PDF: the logo file (showImage), the title header (showTitle) and today's date
     * (showDate) side by side, then the footer text under them. Landscape widens the title.
     */
    public static void addHeader(boolean landscape, Document document, boolean showTitle, boolean showDate, boolean showImage,
                                 boolean rtl, String logo, String header, String footer, List<BaseFont> fonts)
            throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(landscape ? new float[]{1, 4, 1} : new float[]{1, 2, 1});
        table.setWidthPercentage(100);
        if (rtl) table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        byte[] logoBytes = showImage ? getImageBytes(new File(logo), 200) : null;
        // An empty cell holds the logo's place, so the row has three cells and the title stays
        // centred. PdfPTable leaves out incomplete rows.
        PdfPCell logoCell = new PdfPCell();
        if (logoBytes != null) {
            Image image = Image.getInstance(logoBytes);
            image.scaleToFit(60f, 60f);
            logoCell = new PdfPCell(image);
        }
        // The title and date cells are always added, with "" when hidden, for the same reason.
        PdfPCell titleCell = new PdfPCell(fontSelector(fonts, 18, Font.BOLD).process(showTitle && header != null ? header : ""));
        titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        PdfPCell dateCell = new PdfPCell(fontSelector(fonts, 10, Font.NORMAL).process(showDate ? dateFormat.format(new Date()) : ""));
        dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        for (PdfPCell cell : new PdfPCell[]{logoCell, titleCell, dateCell}) {
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
        }
        document.add(table);
        addTextParagraph(document, footer, fonts);
    }

    /** A paragraph of text in the PDF fonts; nothing for empty text. */
    public static void addTextParagraph(Document document, String text, List<BaseFont> fonts) throws DocumentException {
        if (text == null || text.isEmpty()) return;
        Paragraph paragraph = new Paragraph(fontSelector(fonts, 12, Font.NORMAL).process(text));
        paragraph.setSpacingAfter(6);
        document.add(paragraph);
    }

    /**
     * Writes one row to a PDF page as a table: each column's name (with header) beside its value,
     * formulas worked out over calcColumns, numbers formatted (in the table's separatorStyle,
     * currency for amounts, round to whole numbers), dates and times in the given patterns
     * and language, checkboxes as their labels, images drawn and web addresses linked. With footer
     * the date and time of the export follow. Landscape widens the values; separator and
     * numberSeparator are not needed by this layout.
     */
    public static void writeRow(boolean landscape, Document document, String currency, int separatorStyle,
                                WeakReference<Context> contextRef, List<Column> calcColumns, String datePattern,
                                String timePattern, String language, String separator, String numberSeparator,
                                boolean header, boolean footer, boolean rtl, List<BaseFont> fonts, FontSelector smallFont,
                                FontSelector largeFont, NumberFormat numberFormat, FormulaEvaluator evaluator, RowModel row,
                                List<Column> columns, boolean round) throws DocumentException, IOException {
        // An empty or null language means the device locale.
        Locale locale = language == null || language.isEmpty() ? Locale.getDefault() : new Locale(language);
        PdfPTable table = new PdfPTable(header ? 2 : 1);
        table.setWidthPercentage(100);
        if (header) table.setWidths(landscape ? new float[]{1, 3} : new float[]{1, 2});
        if (rtl) table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        for (Column column : columns) {
            String value = getColumnValue(row.getValues(), column.getKey());
            PdfPCell cell = null;
            switch (column.getType()) {
                case "FORMULA":
                    // The formula result is formatted as a number below.
                    value = evaluateFormula(row.getValues(), calcColumns, evaluator, column, column.getSubType().getTime());
                    // then shown as a number
                case "INTEGER":
                    setupNumberFormat(column, numberFormat, separatorStyle);
                    value = formatNumber(column, value, numberFormat, currency, rtl, round);
                    break;
                case "DATEONLY":
                case "TIME":
                    value = formatMillis(value, "TIME".equals(column.getType()) ? timePattern : datePattern, locale);
                    break;
                case "CHECKBOX":
                    value = contextRef.get().getString(Boolean.parseBoolean(value) ? R.string.checkbox_true : R.string.checkbox_false);
                    break;
                case "IMAGE":
                case "DRAW":
                    byte[] bytes = getImageBytes(new File(value), 360);
                    // The file path is cleared so it is not printed, nor taken as a web address
                    // below.
                    value = "";
                    if (bytes != null) {
                        Image image = Image.getInstance(bytes);
                        image.scaleToFit(150f, 150f);
                        cell = new PdfPCell(image);
                    }
                    break;
            }
            // Every type not handled above, including a missing image, shows its text.
            if (cell == null) cell = new PdfPCell(largeFont.process(value));
            if (Patterns.WEB_URL.matcher(value).matches()) cell.setCellEvent(new LinkCellEvent(value));
            cell.setPadding(4);
            if (header) table.addCell(new PdfPCell(smallFont.process(column.getName())));
            table.addCell(cell);
        }
        document.add(table);
        if (footer) {
            // The footer shows the moment of export, in the same zone and language as the row's
            // dates.
            addTextParagraph(document, formatMillis(String.valueOf(System.currentTimeMillis()), datePattern + " " + timePattern, locale), fonts);
        }
    }

    /** Opens a written file in an app the user picks, through the FileProvider. */
    public static void openFile(File file, WeakReference<Context> contextRef, String title) {
        Context context = contextRef.get();
        if (context == null) return;
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file.getName()));
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, FILE_PROVIDER, file), type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(view, title));
    }

    /** Offers a written PDF to the apps that share files, through the FileProvider. */
    public static void sharePdf(File file, WeakReference<Context> contextRef, String title) {
        Context context = contextRef.get();
        if (context == null) return;
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, title));
    }

    /** Epoch milliseconds in pattern, in the time zone the app keeps dates in; other text as it is. */
    private static String formatMillis(String value, String pattern, Locale locale) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            // dateFormat must be set before this runs; its zone is the one the app keeps dates in.
            format.setTimeZone(dateFormat.getTimeZone());
            return format.format(new Date(Long.parseLong(value)));
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static FontSelector fontSelector(List<BaseFont> fonts, float size, int style) {
        FontSelector selector = new FontSelector();
        // FontSelector takes, for each character, the first font in this order that has it.
        for (BaseFont font : fonts) selector.addFont(new Font(font, size, style));
        return selector;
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
        // The list is copied in and out, so later edits to either list do not reach the other; the
        // Column objects are shared. The map lives only in memory, so nothing survives the
        // process.
        savedColumns.put(tableKey, new ArrayList<Column>(columns));
    }

    /** The columns saveColumns kept for the table; none when it kept nothing. */
    public static List<Column> loadColumns(String tableKey, Context context) {
        List<Column> columns = savedColumns.get(tableKey);
        return columns == null ? new ArrayList<>() : new ArrayList<>(columns);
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
        // Both streams are closed here, including the one passed in. A read of 0 cannot happen
        // with a non-empty buffer, so the loop ends only at -1.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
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
        // A photo already within 1600 px is not rewritten.
        if (scale == 1) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        // The decode finishes before the FileOutputStream opens on the same path; opening it
        // truncates the file.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        try (OutputStream out = new FileOutputStream(path)) {
            // A .png stays PNG; anything else is written as JPEG.
            bitmap.compress(path.toLowerCase(Locale.ROOT).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens a picked document as the given type (a virtual file has no stream of its own). */
    public static InputStream openStream(Uri uri, String mimeType, Activity activity) throws IOException {
        return activity.getContentResolver().openTypedAssetFileDescriptor(uri, mimeType, null).createInputStream();
    }

    /** Enables the app's pinned home-screen shortcuts, or (false) disables them: they then open nothing. */
    public static void updateShortcut(String tableName, String tableKey, Activity activity, boolean enabled) {
        // ShortcutManager exists from API 25 (N_MR1).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<String> ids = new ArrayList<>();
        // Every pinned shortcut of the app is switched, whatever its table; tableName and tableKey
        // are not used.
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
        // The key is made on the device, so the media and reminder entries can name the row in the
        // same write.
        String rowKey = FirebaseDatabase.getInstance().getReference("rows").child(tableKey).push().getKey();
        row.setKey(rowKey);
        row.setUsers(uid);
        Map<String, Object> updates = new HashMap<>();
        for (Column column : columns) {
            Object cell = row.getValues() == null ? null : row.getValues().get(column.getKey());
            if (!(cell instanceof Map) || ((Map) cell).get("localPath") == null) continue;
            // The cell is copied, so the row's own value does not get the tables, rows and columns
            // fields.
            Map<String, Object> media = new HashMap<>((Map<String, Object>) cell);
            String name = (String) media.get("image");
            String folder = "AUDIO".equals(media.get("type")) ? "/audio" : "/image";
            try {
                copyFile(new File((String) media.get("localPath")), new File(baseDir + "/" + uid + folder), name);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // A media file that fails to copy gets no entry; the row is still saved.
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
        // The row, its media and its reminder are written together in one multi-path update.
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }
}
