package quadelia.playwithdb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import quadelia.playwithdb.adapters.TableSelectorAdapter;
import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.ColumnTemplate;
import quadelia.playwithdb.models.Table;

/**
 * The launcher: the signed-in user's tables by name; tapping one opens it. "+" opens SampleDialog,
 * whose choices make a new table here (a sample, a quick sheet or an imported spreadsheet) and
 * open it.
 */
public class MainActivity extends PinCompatActivity implements TableSelectorAdapter.TableSelectedListener,
        SampleDialog.SampleListener, ExportCallback {
    private static final int RC_IMPORT = 1;
    private TableSelectorAdapter adapter;
    private ValueEventListener tablesListener;
    /** The spreadsheet being imported and the table made for it. */
    private Uri importUri;
    /**
     * Kept so showMessage can open the new table once its rows are in.
     */
    private String importTableKey;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView tableList = findViewById(R.id.tables_recycler_main_id);
        tableList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TableSelectorAdapter(new ArrayList<>(), this);
        tableList.setAdapter(adapter);
        // The launcher filters by no tag, so a new table starts without tags.
        findViewById(R.id.main_add_table_id).setOnClickListener(v ->
                SampleDialog.newInstance(new ArrayList<>()).show(getSupportFragmentManager(), "sample"));
        // Held so onDestroy can remove it.
        tablesListener = App.userRef.child("tables").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt on every change. Names arrive later through separate reads,
                // so a row can show no name for a moment.
                List<Table> tables = new ArrayList<>();
                for (DataSnapshot tableSnapshot : dataSnapshot.getChildren()) {
                    Table table = new Table();
                    table.setKey(tableSnapshot.getKey());
                    tables.add(table);
                    // A single read: a later rename shows only when the user's tables list changes
                    // again.
                    App.tablesRef.child(table.getKey()).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot nameSnapshot) {
                            table.setName(nameSnapshot.getValue(String.class));
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                // Set before any name arrives. Each name's read refreshes the list on its own.
                adapter.setTables(tables);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.userRef.child("tables").removeEventListener(tablesListener);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_backup, menu);
        return true;
    }

    /** Backup opens the backup screen; Rate opens the survey. */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.backup_main_id) {
            startActivity(new Intent(this, quadelia.playwithdb.screens.BackUpActivity.class));
            return true;
        } else if (item.getItemId() == R.id.rate_main_id) {
            quadelia.playwithdb.screens.NpsSurveyDialog.newInstance().show(getSupportFragmentManager(), "nps_survey");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTableSelected(String tableKey) {
        startActivity(new Intent(this, TableActivity.class).putExtra("tableKey", tableKey));
    }

    /** The sample's columns come from sample_columns at the same position: "name:TYPE;…". */
    @Override
    public void onSampleSelected(String sampleName, int position) {
        List<Column> columns = new ArrayList<>();
        for (String column : getResources().getStringArray(R.array.sample_columns)[position].split(";")) {
            String[] nameAndType = column.split(":");
            columns.add(AppUtils.newColumn(nameAndType[0], nameAndType[1]));
        }
        // The new table opens at once.
        onTableSelected(AppUtils.createTable(sampleName, columns, null));
    }

    /** Three untyped columns: EditColumnDialog or QuickSheetDialog types each on first use. */
    @Override
    public void onQuickSheetSelected() {
        List<Column> columns = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Column column = new Column(getString(R.string.column) + " " + i, "STRING");
            column.setSize("1");
            column.setTypeDef(1);
            columns.add(column);
        }
        onTableSelected(AppUtils.createTable(getString(R.string.quick_sheet), columns, null));
    }

    @Override
    public void onImportSelected() {
        // Any type is allowed, narrowed to .xls and .xlsx where the picker honours
        // EXTRA_MIME_TYPES.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        startActivityForResult(intent, RC_IMPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker is cancelled.
        if (requestCode == RC_IMPORT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            importUri = data.getData();
            // No sheet is named "", so the preview falls back to the first (a null name throws in XSSF).
            preview("");
        }
    }

    /** Reads the named sheet (the first one when none has the name): its header row and typed columns. */
    private void preview(String sheetName) {
        new ExcelImportTask2(this, previewCallback, importUri, -1, sheetName).execute();
    }

    private final ExcelImportTask2.ImportCallback previewCallback = new ExcelImportTask2.ImportCallback() {
        @Override
        public void onStart() {
            showProgress();
        }

        @Override
        public void onImportFinished(Boolean result, String message, ArrayList<Column> columns, int numberOfRows,
                                     int headerIndex, String sheetName, List<String> names) {
            progress.dismiss();
            // A failed read, a sheet with no data rows, or no typed columns ends with an error and
            // no table.
            if (!result || numberOfRows < 1 || columns.isEmpty()) {
                Toast.makeText(MainActivity.this, R.string.import_error, Toast.LENGTH_LONG).show();
                return;
            }
            // headerIndex counts from 0 and is shown counting from 1: a header at index 2 shows as
            // row 3.
            StringBuilder text = new StringBuilder(getString(R.string.import_preview_header, headerIndex + 1, numberOfRows));
            for (Column column : columns) {
                text.append('\n').append(column.getName()).append(": ").append(typeText(column.getType()));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(sheetName).setMessage(text)
                    .setPositiveButton(R.string.import_rows, (dialog, which) ->
                            importRows(columns, numberOfRows, headerIndex, names.indexOf(sheetName)))
                    .setNegativeButton(android.R.string.cancel, null);
            // Another sheet can be picked only when the file has more than one. Picking one reruns
            // the preview on that sheet.
            if (names.size() > 1) {
                builder.setNeutralButton(R.string.import_other_sheet, (dialog, which) ->
                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.import_other_sheet)
                                .setItems(names.toArray(new String[0]), (list, position) -> preview(names.get(position)))
                                .show());
            }
            builder.show();
        }
    };

    /**
     * The raw type is shown when no template matches it.
     */
    private String typeText(String type) {
        for (ColumnTemplate template : App.columnTemplates) {
            if (template.getType().equals(type)) return template.getText();
        }
        return type;
    }

    /** A new table named after the file, with the previewed columns, takes the sheet's data rows. */
    private void importRows(List<Column> columns, int numberOfRows, int headerIndex, int sheetIndex) {
        // Each column takes the default size newColumn gives its name and type.
        for (Column column : columns) {
            column.setSize(AppUtils.newColumn(column.getName(), column.getType()).getSize());
        }
        // The table is created before any row is read. With the header at index 2 and 10 rows, the
        // task reads up to index 12.
        importTableKey = AppUtils.createTable(fileName(importUri), columns, null);
        // ExcelImportTask reads up to an absolute row index; the preview counts the rows after the header.
        new ExcelImportTask(this, this, importTableKey, importUri, columns, headerIndex + numberOfRows, headerIndex,
                sheetIndex).execute();
    }

    /** The file's name without its extension. */
    private String fileName(Uri uri) {
        // The last path segment is the fallback when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) name = cursor.getString(0);
        }
        // Only the last extension is dropped: "my.data.xlsx" gives "my.data". A name without a dot
        // is kept whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private void showProgress() {
        // Not cancelable, so the import can't be left while it runs.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.import_reading));
        progress.show();
    }

    @Override
    public void onExportStart() {
        showProgress();
    }

    @Override
    public void updateProgress(Integer[] values) {
        // values[0] is shown one higher, so 0 reads as 1.
        progress.setMessage(getString(R.string.import_progress, values[0] + 1));
    }

    @Override
    public void showMessage(Boolean result, String message) {
        progress.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Only a successful import opens the new table. A null result counts as failure.
        if (Boolean.TRUE.equals(result)) onTableSelected(importTableKey);
    }
}
