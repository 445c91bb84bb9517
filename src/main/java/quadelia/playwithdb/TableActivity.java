package quadelia.playwithdb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.models.TableModel;
import quadelia.playwithdb.screens.EditRowActivity;
import quadelia.playwithdb.utilities.FormulaEvaluator;
import quadelia.playwithdb.utilities.SelectionArray;

/**
 * One table (extra "tableKey"): its rows under the visible columns, live from the database.
 * Tapping a cell edits it, a long press opens the row's actions, and the menu orders and hides
 * the columns.
 */
public class TableActivity extends PinCompatActivity implements RowEditSheet.RowActionListener,
        EditColumnDialog.OnEditListener, SortDialog.SortListener, ColorChooserDialog.ColorCallback,
        PublishWebDialog.PublishListener, MakeTablePublicFragment.PublicStateListener, SelectTagDialog.TagNameListener,
        ColumnPickerDialog.ColumnSelectionListener, ExportCallback {
    /** Types whose cells EditColumnDialog edits as text; untyped columns are edited too. */
    private static final List<String> TEXT_TYPES = Arrays.asList("STRING", "INTEGER", "PHONE", "BARCODE");

    private String tableKey;
    /**
     * All three listeners are removed in onDestroy. Each one redraws the whole grid.
     */
    private DatabaseReference tableRef, rowsRef, hiddenRef;
    private ValueEventListener tableListener, rowsListener, hiddenListener;
    /**
     * These lists are rebuilt from scratch on each snapshot, and render reads all four.
     */
    private final List<Column> columns = new ArrayList<>();
    private final List<String> columnOrder = new ArrayList<>();
    private final List<String> hiddenColumns = new ArrayList<>();
    private final List<RowModel> rows = new ArrayList<>();
    private final FormulaEvaluator formulaEvaluator = new FormulaEvaluator();
    /**
     * This is the user's entry under tables/{t}/users, and 0 when absent. RowEditSheet is told
     * whether it equals 2.
     */
    private long accessLevel;
    private LinearLayout grid;
    /** The row and the field ("textColor" or "bgColor") that the open colour chooser sets. */
    private String colorRowKey, colorField;
    /** The table as last read, for the exports' name, currency, separator and language. */
    private DataSnapshot tableSnapshot;
    /** tables/{t}/isPublic; and the name of a new tag waiting for its colour, if any. */
    private boolean isPublic;
    /**
     * chooseColor clears this, so a row colour pick never creates a tag.
     */
    private CharSequence newTagName;

    /** A value listener that only reads: a cancelled read changes nothing. */
    public abstract static class Reader implements ValueEventListener {
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        grid = findViewById(R.id.table_grid_id);
        // Every reference below is built from this key, so the extra must be present.
        tableKey = getIntent().getStringExtra("tableKey");
        tableRef = App.tablesRef.child(tableKey);
        // Rows live under rows/{tableKey}, outside the table node, so they get their own listener.
        rowsRef = FirebaseDatabase.getInstance().getReference("rows").child(tableKey);
        // Hidden columns are stored per user, not per table.
        hiddenRef = App.userRef.child("tables").child(tableKey).child("hiddenColumns");
        // The three listeners fire independently and in any order. Each render uses whatever the
        // others last loaded, so early renders may show no columns or no rows.
        tableListener = tableRef.addValueEventListener(new Reader() {
            @Override
            public void onDataChange(DataSnapshot table) {
                tableSnapshot = table;
                setTitle(table.child("name").getValue(String.class));
                columns.clear();
                for (DataSnapshot columnSnapshot : table.child("columns").getChildren()) {
                    Column column = columnSnapshot.getValue(Column.class);
                    // The key is not part of the stored value, so it is copied from the snapshot.
                    column.setKey(columnSnapshot.getKey());
                    columns.add(column);
                }
                columnOrder.clear();
                // columnorder holds column keys. Keys that name no column are skipped in
                // orderedColumns.
                for (DataSnapshot orderSnapshot : table.child("columnorder").getChildren()) {
                    columnOrder.add(orderSnapshot.getValue(String.class));
                }
                // A user with no entry gets access level 0.
                Long access = table.child("users").child(App.userRef.getKey()).getValue(Long.class);
                accessLevel = access == null ? 0 : access;
                // An absent isPublic counts as false.
                isPublic = Boolean.TRUE.equals(table.child("isPublic").getValue(Boolean.class));
                render();
            }
        });
        rowsListener = rowsRef.addValueEventListener(new Reader() {
            @Override
            public void onDataChange(DataSnapshot rowsSnapshot) {
                rows.clear();
                // Shown row numbers are positions in this list, in the order the snapshot gives,
                // not stored ids.
                for (DataSnapshot rowSnapshot : rowsSnapshot.getChildren()) {
                    RowModel row = rowSnapshot.getValue(RowModel.class);
                    row.setKey(rowSnapshot.getKey());
                    rows.add(row);
                }
                render();
            }
        });
        hiddenListener = hiddenRef.addValueEventListener(new Reader() {
            @Override
            public void onDataChange(DataSnapshot hiddenSnapshot) {
                hiddenColumns.clear();
                for (DataSnapshot keySnapshot : hiddenSnapshot.getChildren()) {
                    // The child values, not their keys, are the hidden column keys.
                    hiddenColumns.add(keySnapshot.getValue(String.class));
                }
                render();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the listeners would keep calling render on a destroyed activity.
        tableRef.removeEventListener(tableListener);
        rowsRef.removeEventListener(rowsListener);
        hiddenRef.removeEventListener(hiddenListener);
    }

    /** All columns: those in columnorder first, in that order, then the rest in key order. */
    private List<Column> orderedColumns() {
        List<Column> ordered = new ArrayList<>();
        for (String key : columnOrder) {
            Column column = AppUtils.findColumnByKey(columns, key);
            // A key listed twice in columnorder is taken once.
            if (column != null && !ordered.contains(column)) ordered.add(column);
        }
        // Columns missing from columnorder follow, in the order the columns snapshot gave.
        for (Column column : columns) {
            if (!ordered.contains(column)) ordered.add(column);
        }
        return ordered;
    }

    private List<Column> visibleColumns() {
        // Visible columns keep the orderedColumns order.
        List<Column> visible = new ArrayList<>();
        for (Column column : orderedColumns()) {
            if (!hiddenColumns.contains(column.getKey())) visible.add(column);
        }
        return visible;
    }

    /** Draws the header and one line a row: its number (coloured by its reminder) and its cells. */
    private void render() {
        // The grid is rebuilt in full on every change, since any of the three snapshots can alter
        // every line.
        grid.removeAllViews();
        List<Column> visible = visibleColumns();
        LinearLayout header = new LinearLayout(this);
        // The number column is 0.6 of the base width.
        header.addView(cell("#", 0.6f));
        for (Column column : visible) {
            TextView name = cell(column.getName(), widthFactor(column));
            name.setTypeface(null, Typeface.BOLD);
            header.addView(name);
        }
        grid.addView(header);
        for (int i = 0; i < rows.size(); i++) {
            RowModel row = rows.get(i);
            // This copy of i is effectively final, so the lambdas can use it.
            int position = i;
            LinearLayout line = new LinearLayout(this);
            // Colours are the "#RRGGBB" strings written by onColorSelection.
            if (row.getBgColor() != null) line.setBackgroundColor(Color.parseColor(row.getBgColor()));
            TextView number = cell(String.valueOf(i + 1), 0.6f);
            // This is 0 when the row has no reminder, so only rows with one get a coloured number.
            long reminderTime = reminderField(row, "time");
            if (reminderTime > 0) {
                number.setBackgroundColor(getResources().getColor(
                        AppUtils.getReminderColor(reminderTime, reminderField(row, AppUtils.repeatPositionKey))));
            }
            // A long press on the number or on any cell opens the same row actions.
            number.setOnLongClickListener(v -> showRowActions(row, position));
            line.addView(number);
            // NORMAL is 0, so BOLD | ITALIC equals Typeface.BOLD_ITALIC, and either flag alone
            // keeps its own style.
            int style = (Boolean.TRUE.equals(row.getBold()) ? Typeface.BOLD : Typeface.NORMAL) | (Boolean.TRUE.equals(row.getItalic()) ? Typeface.ITALIC : Typeface.NORMAL);
            for (Column column : visible) {
                TextView text = cell(displayValue(row, column), widthFactor(column));
                text.setTypeface(null, style);
                if (row.getTextColor() != null) text.setTextColor(Color.parseColor(row.getTextColor()));
                text.setOnClickListener(v -> editCell(row, column, position));
                text.setOnLongClickListener(v -> showRowActions(row, position));
                line.addView(text);
            }
            grid.addView(line);
        }
    }

    private TextView cell(String text, float widthFactor) {
        TextView view = new TextView(this);
        float density = getResources().getDisplayMetrics().density;
        // Width is 120dp times the column's size factor, in pixels. For example, factor 1.5 at
        // density 2 gives 360px.
        view.setLayoutParams(new LinearLayout.LayoutParams((int) (120 * widthFactor * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
        // A single line with an end ellipsis keeps every cell one line high.
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(text);
        return view;
    }

    private static float widthFactor(Column column) {
        // Size is stored as text. For example, "1.5" gives 1.5, while a missing size or "wide"
        // falls back to 1.
        try {
            return Float.parseFloat(column.getSize());
        } catch (NullPointerException | NumberFormatException e) {
            return 1;
        }
    }

    /** A cell as shown: formulas worked out, dates and times formatted, checkboxes labelled, the rest as stored. */
    private String displayValue(RowModel row, Column column) {
        if ("FORMULA".equals(column.getType())) {
            // Formulas are worked out over all columns, hidden ones included.
            return AppUtils.evaluateFormula(row.getValues(), columns, formulaEvaluator, column, column.getSubType().getTime());
        }
        String value = AppUtils.getColumnValue(row.getValues(), column.getKey());
        // Only the text "true" (in any case) counts as checked; a missing value shows as
        // unchecked.
        if ("CHECKBOX".equals(column.getType())) {
            return getString(Boolean.parseBoolean(value) ? R.string.checkbox_true : R.string.checkbox_false);
        }
        return AppUtils.formatDateValue(column.getType(), value);
    }

    private void editCell(RowModel row, Column column, int position) {
        // Only typeDef 1 columns and TEXT_TYPES open the editor; a tap on any other cell does
        // nothing.
        if (column.getTypeDef() != 1 && !TEXT_TYPES.contains(column.getType())) return;
        // The other columns' names, so a renamed column stays unique without clashing with itself.
        ArrayList<String> otherNames = new ArrayList<>();
        for (Column other : columns) {
            // This compares by identity, so only this very column is left out. Another column with
            // the same name stays in.
            if (other != column) otherNames.add(other.getName());
        }
        // STRING columns are multi-line unless multiLine is explicitly false; null counts as true.
        boolean multiLine = "STRING".equals(column.getType()) && !Boolean.FALSE.equals(column.getMultiLine());
        EditColumnDialog.newInstance(row, otherNames, multiLine, column, AppUtils.getColumnValue(row.getValues(), column.getKey()),
                row.getKey(), position, column.getType(), tableKey).show(getSupportFragmentManager(), "edit_cell");
    }

    /** The row's reminder (reminders/{key} {time, repeatNode, repeatNumber}), or null. */
    private static String reminderKey(RowModel row) {
        // Only the first key of the reminders map is used, so a row is treated as having at most
        // one reminder.
        return row.getReminders() == null || row.getReminders().isEmpty() ? null : row.getReminders().keySet().iterator().next();
    }

    private static long reminderField(RowModel row, String field) {
        String key = reminderKey(row);
        // Each reminder is a map of fields. A missing or non-numeric field reads as 0.
        Object value = key == null ? null : ((Map) row.getReminders().get(key)).get(field);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private boolean showRowActions(RowModel row, int position) {
        long time = reminderField(row, "time");
        // The sheet gets the reminder time as formatted text, empty when there is none, plus its
        // raw fields.
        RowEditSheet.newInstance(accessLevel == 2, App.userRef.getKey().equals(row.getUsers()), accessLevel,
                time > 0 ? AppUtils.dateTimeFormat.format(time) : "", position, row, time, reminderKey(row),
                reminderField(row, AppUtils.repeatPositionKey), reminderField(row, AppUtils.repeatNumberKey))
                .show(getSupportFragmentManager(), "row_edit");
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onRowAction(int id, RowModel rowModel, String reminderKey, int position, long remTime) {
        DatabaseReference rowRef = rowsRef.child(rowModel.getKey());
        switch (id) {
            case R.id.ll_row_edit:
                // These are the same columns editCell would open, limited to visible ones. which
                // indexes editable and names alike.
                List<Column> editable = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Column column : visibleColumns()) {
                    if (column.getTypeDef() == 1 || TEXT_TYPES.contains(column.getType())) {
                        editable.add(column);
                        names.add(column.getName());
                    }
                }
                new MaterialDialog.Builder(this).title(R.string.choose_column).items(names)
                        .itemsCallback((dialog, view, which, text) -> editCell(rowModel, editable.get(which), position))
                        .show();
                break;
            case R.id.ll_row_delete:
                rowRef.removeValue();
                // The user's reminder entry goes with the row, so the reminder list no longer
                // points at a deleted row.
                if (reminderKey != null) App.userRef.child("reminders").child(reminderKey).removeValue();
                break;
            case R.id.ll_row_duplicate:
                // A pushed key makes a new row. The reminder is dropped because the user's
                // reminder entry points only at the original row.
                String key = rowsRef.push().getKey();
                rowModel.setKey(key);
                rowModel.setReminders(null);
                rowsRef.child(key).setValue(rowModel);
                break;
            case R.id.ll_row_move_id:
                chooseTableToMove(rowModel, reminderKey);
                break;
            case R.id.ll_row_bold:
                // This toggles; absent counts as not bold, so the first press sets true.
                rowRef.child("bold").setValue(!Boolean.TRUE.equals(rowModel.getBold()));
                break;
            case R.id.ll_row_Italic:
                rowRef.child("italic").setValue(!Boolean.TRUE.equals(rowModel.getItalic()));
                break;
            case R.id.ll_row_text_color:
                chooseColor(rowModel.getKey(), "textColor", R.string.text_colour);
                break;
            case R.id.ll_row_bgColor:
                chooseColor(rowModel.getKey(), "bgColor", R.string.background_colour);
                break;
            case R.id.text_color_reset:
                rowRef.child("textColor").removeValue();
                break;
            case R.id.bg_color_reset:
                rowRef.child("bgColor").removeValue();
                break;
            case R.id.ll_row_reminder:
                setReminder(rowModel, reminderKey, remTime);
                break;
        }
    }

    private void chooseTableToMove(RowModel row, String reminderKey) {
        // The user's table list gives the candidates, and the tables node gives their names.
        App.userRef.child("tables").addListenerForSingleValueEvent(new Reader() {
            @Override
            public void onDataChange(DataSnapshot userTables) {
                App.tablesRef.addListenerForSingleValueEvent(new Reader() {
                    @Override
                    public void onDataChange(DataSnapshot allTables) {
                        List<DataSnapshot> targets = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        for (DataSnapshot userTable : userTables.getChildren()) {
                            // The current table is not offered as a target.
                            if (userTable.getKey().equals(tableKey)) continue;
                            // targets and names stay index-aligned for the pick.
                            targets.add(allTables.child(userTable.getKey()));
                            names.add(allTables.child(userTable.getKey()).child("name").getValue(String.class));
                        }
                        new MaterialDialog.Builder(TableActivity.this).title(R.string.choose_table).items(names)
                                .itemsCallback((dialog, view, which, text) -> moveRow(row, reminderKey, targets.get(which)))
                                .show();
                    }
                });
            }
        });
    }

    /** Moves the row to the target table, its cells into the target's columns of the same name. */
    private void moveRow(RowModel row, String reminderKey, DataSnapshot target) {
        HashMap<String, Object> values = new HashMap<>();
        // Column keys belong to each table, so cells are matched by column name. A cell with no
        // same-named target column is dropped.
        for (DataSnapshot targetColumn : target.child("columns").getChildren()) {
            for (Column column : columns) {
                if (column.getName().equals(targetColumn.child("name").getValue(String.class))
                        && row.getValues() != null && row.getValues().containsKey(column.getKey())) {
                    values.put(targetColumn.getKey(), row.getValues().get(column.getKey()));
                }
            }
        }
        // The row object itself is rewritten and then written whole to the target.
        row.setValues(values);
        // This is one multi-path update: the row appears in the target and leaves this table
        // together, and its reminder follows it to the new table.
        Map<String, Object> updates = new HashMap<>();
        updates.put("rows/" + target.getKey() + "/" + row.getKey(), row);
        // In a multi-path update, a null value deletes the path.
        updates.put("rows/" + tableKey + "/" + row.getKey(), null);
        if (reminderKey != null) {
            updates.put("users/" + App.userRef.getKey() + "/reminders/" + reminderKey + "/tables", target.getKey());
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }

    private void chooseColor(String rowKey, String field, int title) {
        // The chooser callback gets only the colour, so the row and field are remembered here.
        colorRowKey = rowKey;
        colorField = field;
        newTagName = null;
        new ColorChooserDialog.Builder(this, title).show(this);
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        if (newTagName != null) {
            // The alpha is masked off. For example, 0xFF3366CC is stored as "#3366CC".
            saveTag(newTagName.toString(), String.format("#%06X", 0xFFFFFF & selectedColor));
            return;
        }
        rowsRef.child(colorRowKey).child(colorField).setValue(String.format("#%06X", 0xFFFFFF & selectedColor));
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
        // A dismissed chooser drops the pending tag, so a later row colour pick is not saved as a
        // tag.
        newTagName = null;
    }

    /**
     * Opens the reminder dialog; its result is stored on the row and under the user's reminders,
     * where App's listener sets or cancels the alarm. A time of 0 removes the reminder.
     */
    private void setReminder(RowModel row, String reminderKey, long time) {
        // The row's existing reminder key is reused, else a new one is pushed, so editing keeps a
        // single entry.
        String key = reminderKey != null ? reminderKey : App.userRef.child("reminders").push().getKey();
        ReminderDialogFragment.newInstance(time, reminderField(row, AppUtils.repeatPositionKey),
                reminderField(row, AppUtils.repeatNumberKey), new ReminderDialogFragment.ReminderListener() {
            @Override
            public void onReminderSet(long repeatNode, int repeatNumber, long timeInMillis) {
                row.setReminders(timeInMillis, key, repeatNode, repeatNumber);
                // The reminder stays null for time 0, which deletes the user's entry in the update
                // below.
                Map<String, Object> reminder = null;
                if (timeInMillis > 0) {
                    reminder = new HashMap<>();
                    reminder.put("time", timeInMillis);
                    reminder.put("tables", tableKey);
                    reminder.put("rows", row.getKey());
                    reminder.put(AppUtils.repeatPositionKey, repeatNode);
                    reminder.put(AppUtils.repeatNumberKey, (long) repeatNumber);
                }
                Map<String, Object> updates = new HashMap<>();
                // The row and the user's reminder are written in one update, so they change
                // together.
                updates.put("rows/" + tableKey + "/" + row.getKey() + "/reminders", row.getReminders());
                updates.put("users/" + App.userRef.getKey() + "/reminders/" + key, reminder);
                FirebaseDatabase.getInstance().getReference().updateChildren(updates);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            // No state is written to the parcel.
            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        }).show(getSupportFragmentManager(), "date_time_dialog");
    }

    @Override
    public void onCellSaved(String rowKey, String columnKey, String value, int rowPosition) {
        // The cell's text sits at values/{column}/values under the row.
        rowsRef.child(rowKey).child("values").child(columnKey).child("values").setValue(value);
    }

    @Override
    public void onColumnChanged(Column column, RowModel rowModel, int position) {
        // The redraw uses data already held; database changes arrive through the listeners.
        render();
    }

    @Override
    public void onSortApplied() {
        render();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.table_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_row_id) {
            startActivity(new Intent(this, EditRowActivity.class).putExtra("tableKey", tableKey));
            return true;
        }
        if (item.getItemId() == R.id.menu_columns_id) {
            // Keys and names go in display order, hidden columns included.
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (Column column : orderedColumns()) {
                keys.add(column.getKey());
                names.add(column.getName());
            }
            SortDialog.newInstance(tableKey, keys, names, accessLevel).show(getSupportFragmentManager(), "sort");
            return true;
        }
        if (item.getItemId() == R.id.menu_export_id) {
            new MaterialDialog.Builder(this).title(R.string.export).items(getResources().getStringArray(R.array.export_choices))
                    .itemsCallback((dialog, view, which, text) -> {
                        // Choices 3 and 6 export a single row, so a row is picked first. Indices
                        // follow R.array.export_choices.
                        if (which == 3 || which == 6) chooseExportRow(which);
                        else export(which, null);
                    }).show();
            return true;
        }
        // Any other item falls through to the tool items, then to the default handling.
        if (onToolSelected(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    /** The one-row exports: the row is picked from the table's rows, each shown by its first cell. */
    private void chooseExportRow(int choice) {
        List<Column> visible = visibleColumns();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Each label is the 1-based number plus the first visible cell, e.g. "2. Milk", or
            // just "2" when no column is visible.
            labels.add((i + 1) + (visible.isEmpty() ? "" : ". " + displayValue(rows.get(i), visible.get(0))));
        }
        new MaterialDialog.Builder(this).title(R.string.choose_row).items(labels)
                .itemsCallback((dialog, view, which, text) -> export(choice, rows.get(which))).show();
    }

    /**
     * Runs the chosen export (the order of R.array.export_choices) on the rows and visible columns
     * as the grid shows them, formulas worked out over all columns; the table's name, currency,
     * separator and language, the "settings" date and time formats, plain defaults otherwise.
     */
    private void export(int choice, RowModel row) {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        String name = String.valueOf(getTitle());
        // Characters not allowed in file names become "_", and a single row's 1-based number is
        // appended. For example, "a/b" for row 3 gives "a_b 3".
        String fileName = name.replaceAll("[\\\\/:*?\"<>|]", "_") + (row == null ? "" : " " + (rows.indexOf(row) + 1));
        String currency = tableSnapshot.child("currency").getValue(String.class);
        // The table's own currency wins, then the user's setting, then "$".
        if (currency == null) currency = settings.getString("currency", "$");
        Long separator = tableSnapshot.child("separator").getValue(Long.class);
        // No stored separator means style 0.
        int separatorStyle = separator == null ? 0 : separator.intValue();
        String language = tableSnapshot.child("language").getValue(String.class);
        String dateFormat = settings.getString("userDateFormat", AppUtils.dateFormat.toPattern());
        String timeFormat = settings.getString("userTimeFormat", "HH:mm");
        List<Column> visible = visibleColumns(), all = orderedColumns();
        // The exporter works on a copy, so later rows snapshots don't change what it sees.
        List<RowModel> exported = new ArrayList<>(rows);
        switch (choice) {
            case 0:
                new ExcelExportTask(this, this, fileName, exported, visible, all, dateFormat, 0, name, "", "", "", "", true, true).execute();
                break;
            case 1:
                new PdfTableExporter(this, this, name, 2, fileName, exported, all, visible, tableKey, name, "", "",
                        getString(R.string.logo), false, "", true, true, false).execute();
                break;
            case 2:
                new MultipleRowPdfTask(this, this, name, 0, fileName, exported, visible, all, tableKey, currency, separatorStyle,
                        dateFormat, timeFormat, language, "", "", true, false, false).execute();
                break;
            case 3:
                new SingleRowPdfTask(this, this, name, 0, fileName, row, visible, all, tableKey, currency, separatorStyle,
                        dateFormat, timeFormat, language, "", true, "", false, false).execute();
                break;
            case 4:
            case 5:
                new DocumentTask(this, this, fileName, exported, visible, currency, separatorStyle, name, "", "", "", "", true, false,
                        getString(choice == 4 ? R.string.table_wise : R.string.row_wise), false).execute();
                break;
            case 6:
                new DocumentTask(this, this, fileName, fileName, row, visible, "", currency, separatorStyle, name, "", "", "", "",
                        true, "").execute();
                break;
        }
    }

    @Override
    public void showMessage(Boolean result, String message) {
        // Success and failure messages are both shown as a long toast.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateProgress(Integer[] values) {
    }

    @Override
    public void onExportStart() {
    }

    /** The menu's publish, shortcut, tags and analyse items. */
    private boolean onToolSelected(int id) {
        if (id == R.id.menu_publish_id) {
            PublishWebDialog.newInstance(tableKey, isPublic).show(getSupportFragmentManager(), "publish");
        } else if (id == R.id.menu_shortcut_id) {
            CreateShortcutDialog.newInstance(tableKey, getTitle().toString()).show(getSupportFragmentManager(), "shortcut");
        } else if (id == R.id.menu_tags_id) {
            showTags();
        } else if (id == R.id.menu_analyse_id) {
            chooseNumberColumn();
        } else {
            // Returning false lets the caller pass the item on to the default handling.
            return false;
        }
        return true;
    }

    /** Publishes or unpublishes through MakeTablePublicFragment, with the format settings. */
    @Override
    public void setPublic(boolean makePublic) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A leftover fragment under the same tag is removed first, so only one publish job is
        // attached at a time.
        Fragment old = getSupportFragmentManager().findFragmentByTag("make_public");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (old != null) transaction.remove(old);
        // Unlike export, dates and times use the AppUtils formats, not the user's settings. The
        // state-loss commit does not throw after the state is saved.
        transaction.add(MakeTablePublicFragment.newInstance(tableKey, makePublic, prefs.getString("currency", "$"),
                prefs.getString("language", "en-US"), AppUtils.dateFormat.toPattern(), AppUtils.timeFormat.toPattern(),
                prefs.getInt("separator", 0)), "make_public").commitAllowingStateLoss();
    }

    @Override
    public void showLoading() {
        UiUtils.showLoadingDialog(this);
    }

    /** The new state is shown in the publish dialog (with the link once public). */
    @Override
    public void onStateChanged(boolean isPublic, boolean isSuccessful) {
        // The loading dialog from showLoading is hidden in both outcomes.
        UiUtils.hideLoadingDialog();
        if (!isSuccessful) {
            Toast.makeText(this, R.string.publish_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a successful change updates isPublic.
        this.isPublic = isPublic;
        PublishWebDialog.newInstance(tableKey, isPublic).show(getSupportFragmentManager(), "publish");
    }

    /** SelectTagDialog with the table's tags checked, by their place in the user's tags by order. */
    private void showTags() {
        App.userRef.child("tags").orderByChild("order").addListenerForSingleValueEvent(new Reader() {
            @Override
            public void onDataChange(DataSnapshot tags) {
                App.userRef.child("tables").child(tableKey).child("tags").addListenerForSingleValueEvent(new Reader() {
                    @Override
                    public void onDataChange(DataSnapshot tableTags) {
                        SelectionArray checked = new SelectionArray();
                        int position = 0;
                        // Positions count all of the user's tags in order. For example, if only
                        // the third tag is on this table, position 2 is checked.
                        for (DataSnapshot tag : tags.getChildren()) {
                            if (tableTags.hasChild(tag.getKey())) checked.put(position, true);
                            position++;
                        }
                        TableModel table = new TableModel();
                        table.setKey(tableKey);
                        table.setName(getTitle().toString());
                        SelectTagDialog.newInstance(table, checked).show(getSupportFragmentManager(), "tags");
                    }
                });
            }
        });
    }

    @Override
    public void onTagNameEntered(CharSequence tagName) {
        // The name waits for the next colour pick, which saves it as a tag. A dismissed chooser
        // forgets it.
        newTagName = tagName;
    }

    /** A new tag under users/{uid}/tags, ordered after the others. */
    private void saveTag(String name, String color) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("name", name);
        tag.put("color", color);
        // Using the current time as order places the tag after every earlier one ordered this way.
        tag.put("order", System.currentTimeMillis());
        App.userRef.child("tags").push().setValue(tag);
        // Clearing the name makes the next colour pick colour a row again.
        newTagName = null;
    }

    /** Picks the number column to total, then ColumnPickerDialog the column to total it by. */
    private void chooseNumberColumn() {
        List<Column> numbers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Column column : orderedColumns()) {
            // Only INTEGER columns can be totalled.
            if ("INTEGER".equals(column.getType())) {
                numbers.add(column);
                names.add(column.getName());
            }
        }
        if (numbers.isEmpty()) {
            Toast.makeText(this, R.string.no_number_column, Toast.LENGTH_SHORT).show();
            return;
        }
        // The picker gets a fresh copy of all columns, hidden ones too.
        new MaterialDialog.Builder(this).title(R.string.menu_analyse).items(names)
                .itemsCallback((dialog, view, which, text) -> ColumnPickerDialog.newInstance(numbers.get(which),
                        new ArrayList<>(orderedColumns())).show(getSupportFragmentManager(), "column_picker"))
                .show();
    }

    /** The number column's total for each value of the picked column, in a plain dialog. */
    @Override
    public void onColumnSelected(String selectedCol, String selectedType, String key, String sourceType, Column sourceColumn) {
        Column byColumn = AppUtils.findColumnByKey(columns, key);
        // A linked map keeps the groups in the order they first appear in the rows.
        Map<String, Double> totals = new LinkedHashMap<>();
        for (RowModel row : rows) {
            // Rows are grouped by the shown value, so formatted dates, checkbox labels and formula
            // results group as seen.
            String group = displayValue(row, byColumn);
            // Empty cells form one blank group.
            if (group.isEmpty()) group = getString(R.string.blank_value);
            double value;
            try {
                // Unparsable cells count as 0. For example, "12.5" adds 12.5 and "abc" adds 0.
                value = Double.parseDouble(AppUtils.getColumnValue(row.getValues(), selectedCol));
            } catch (NumberFormatException e) {
                value = 0;
            }
            totals.put(group, totals.getOrDefault(group, 0.0) + value);
        }
        StringBuilder text = new StringBuilder();
        NumberFormat numberFormat = NumberFormat.getInstance();
        AppUtils.setupNumberFormat(sourceColumn, numberFormat, 0);
        for (Map.Entry<String, Double> total : totals.entrySet()) {
            text.append(total.getKey()).append(": ").append(AppUtils.formatNumber(sourceColumn, total.getValue(), numberFormat, null, false, false)).append('\n');
        }
        new AlertDialog.Builder(this).setTitle(getString(R.string.analysis_title, sourceColumn.getName(), byColumn.getName()))
                .setMessage(text.toString().trim()).setPositiveButton(android.R.string.ok, null).show();
    }
}
