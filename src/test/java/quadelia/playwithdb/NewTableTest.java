package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import quadelia.playwithdb.screens.CreatorActivity;

/** New tables from the launcher's "+": a sample, a quick sheet, an own design, an Excel import. */
@RunWith(RobolectricTestRunner.class)
public class NewTableTest {
    private MainActivity main;

    @Before
    public void openLauncher() {
        // AsyncTasks run on the calling thread, so an import is done when idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void resetDatabase() {
        FirebaseDatabase.resetForTesting();
    }

    /** Taps the launcher's "+" and gives SampleDialog. */
    private Dialog sampleDialog() {
        main.findViewById(R.id.main_add_table_id).performClick();
        idle();
        // SampleDialog is found by its fragment tag "sample", and its dialog exists once idle()
        // has run the transaction.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sample")).getDialog();
    }

    /**
     * The result arrives through a listener during idle(). The one-slot array carries it out of
     * the lambda, and it stays null if nothing was delivered.
     */
    private static DataSnapshot snapshot(String path) {
        DataSnapshot[] value = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).get().addOnSuccessListener(snapshot -> value[0] = snapshot);
        idle();
        return value[0];
    }

    /** The key of the table the activity opened in TableActivity. */
    private static String openedTable(Activity activity) {
        // Takes the started intent off the queue, so a second call sees the next one.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("tableKey");
    }

    /** "name:TYPE" of the table's columns in columnorder, ":untyped" added for typeDef 1. */
    private static List<String> columns(String tableKey) {
        DataSnapshot table = snapshot("tables/" + tableKey);
        List<String> columns = new ArrayList<>();
        for (DataSnapshot order : table.child("columnorder").getChildren()) {
            DataSnapshot column = table.child("columns").child(order.getValue(String.class));
            columns.add(column.child("name").getValue() + ":" + column.child("type").getValue()
                    + (column.child("typeDef").exists() ? ":untyped" : ""));
        }
        return columns;
    }

    @Test
    public void sampleTableIsCreatedWithItsColumnsAndOpens() {
        RecyclerView samples = sampleDialog().findViewById(R.id.sample_dialog_listview_id);
        // The RecyclerView has no children until it is measured and laid out. Child 0 is the first
        // sample.
        samples.measure(0, 0);
        samples.layout(0, 0, 480, 800);
        samples.getChildAt(0).performClick();
        idle();
        String key = openedTable(main);
        assertEquals("Expenses", snapshot("tables/" + key + "/name").getValue());
        assertEquals(Arrays.asList("Item:STRING", "Amount:INTEGER", "Date:DATEONLY", "Category:SELECT"), columns(key));
        assertEquals(2L, snapshot("tables/" + key + "/users/" + App.userRef.getKey()).getValue());
        DataSnapshot table = snapshot("tables/" + key);
        List<String> order = new ArrayList<>();
        for (DataSnapshot entry : table.child("columnorder").getChildren()) order.add(entry.getValue(String.class));
        // Columns are keyed, so Amount is found through columnorder, and its decimals come back as
        // a Long.
        assertEquals(3L, table.child("columns").child(order.get(1)).child("subType/decimals").getValue());
        assertNotNull(snapshot("users/" + App.userRef.getKey() + "/tables/" + key).getValue());
    }

    @Test
    public void quickSheetHasUntypedColumns() {
        sampleDialog().findViewById(R.id.main_bottom_quick_sheet).performClick();
        idle();
        assertEquals(Arrays.asList("Column 1:STRING:untyped", "Column 2:STRING:untyped", "Column 3:STRING:untyped"),
                columns(openedTable(main)));
    }

    @Test
    public void ownDesignHasTheChosenNamesAndTypesAndNeedsAName() {
        sampleDialog().findViewById(R.id.design_format_sample_id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatorActivity.class.getName(), intent.getComponent().getClassName());
        CreatorActivity creator = Robolectric.buildActivity(CreatorActivity.class, intent).setup().get();
        EditText name = creator.findViewById(R.id.creator_table_name_id);
        // With no name, create sets an error, opens nothing and writes no table.
        creator.findViewById(R.id.creator_create_id).performClick();
        idle();
        assertNotNull(name.getError());
        assertNull(shadowOf(creator).getNextStartedActivity());
        assertFalse(snapshot("tables").exists());

        name.setText("Books");
        // One added column makes two rows. The first is named Title; the second takes spinner
        // position 4 and with it the name of App.columnTemplates entry 4.
        creator.findViewById(R.id.creator_add_column_id).performClick();
        LinearLayout columnList = creator.findViewById(R.id.creator_columns_id);
        ((EditText) columnList.getChildAt(0).findViewById(R.id.creator_column_name_id)).setText("Title");
        ((Spinner) columnList.getChildAt(1).findViewById(R.id.creator_column_type_id)).setSelection(4);
        creator.findViewById(R.id.creator_create_id).performClick();
        idle();
        String key = openedTable(creator);
        assertEquals("Books", snapshot("tables/" + key + "/name").getValue());
        assertEquals(Arrays.asList("Title:STRING", App.columnTemplates.get(4).getName() + ":DATEONLY"), columns(key));
    }

    /**
     * A title row, a header row (text, number, date, checkbox), the rows (a double line under the
     * second) and a total row with a double line under it, saved as the file.
     */
    private static File workbook(Workbook workbook, String fileName, int rows) throws IOException {
        // Title in row 0, header in row 1, data from row 2 and the total in row 2 + rows. The
        // import must keep only the data rows.
        Sheet sheet = workbook.createSheet("Shopping");
        sheet.createRow(0).createCell(0).setCellValue("My shopping");
        Row header = sheet.createRow(1);
        String[] names = {"Item", "Price", "Bought", "Paid"};
        for (int i = 0; i < names.length; i++) header.createCell(i).setCellValue(names[i]);
        CellStyle dateStyle = workbook.createCellStyle();
        // A date format makes the cell read as a date, which the import turns into DATEONLY.
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("d/m/yyyy"));
        CellStyle doubleLine = workbook.createCellStyle();
        doubleLine.setBorderBottom(BorderStyle.DOUBLE);
        for (int i = 0; i < rows; i++) {
            Row row = sheet.createRow(2 + i);
            row.createCell(0).setCellValue("Fresh milk, bottle " + i);
            row.createCell(1).setCellValue(2.5 + i);
            Cell date = row.createCell(2);
            date.setCellValue(day(i));
            date.setCellStyle(dateStyle);
            // True, false, true for rows 0 to 2.
            row.createCell(3).setCellValue(i % 2 == 0);
            // The double line under the second row sits inside the data, so it must not end the
            // rows read.
            if (i == 1) row.getCell(0).setCellStyle(doubleLine);
        }
        Cell total = sheet.createRow(2 + rows).createCell(0);
        total.setCellValue("Total");
        total.setCellStyle(doubleLine);
        // The file goes in the cache dir, and importFile hands it over as a file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    private static Calendar day(int i) {
        // clear() drops the current time, so the millis are midnight in the UK zone, i days after
        // the base day.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UK"));
        day.clear();
        day.set(2024, Calendar.MARCH, 5 + i);
        return day;
    }

    /** Imports the file from the launcher's "+": picks it, accepts the preview when one shows. */
    private void importFile(File file) {
        sampleDialog().findViewById(R.id.design_format_excel_id).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // A preview is accepted only when an AlertDialog is showing, since some imports show none.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void xlsxAndXlsImportEveryRowWithTypedColumns() throws IOException {
        // The xlsx and the older xls format go through the same checks.
        for (Workbook workbook : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            String fileName = workbook instanceof XSSFWorkbook ? "shop.xlsx" : "shop.xls";
            importFile(workbook(workbook, fileName, 3));
            assertEquals(main.getString(R.string.completed), ShadowToast.getTextOfLatestToast());
            String key = openedTable(main);
            assertEquals("shop", snapshot("tables/" + key + "/name").getValue());
            assertEquals(Arrays.asList("Item:STRING", "Price:INTEGER", "Bought:DATEONLY", "Paid:CHECKBOX"), columns(key));
            DataSnapshot table = snapshot("tables/" + key);
            List<List<String>> rows = new ArrayList<>();
            // Rows are compared in the snapshot's order, which follows their keys, so the keys
            // must sort as the sheet rows.
            for (DataSnapshot row : snapshot("rows/" + key).getChildren()) {
                List<String> cells = new ArrayList<>();
                for (DataSnapshot order : table.child("columnorder").getChildren()) {
                    cells.add(row.child("values").child(order.getValue(String.class)).child("values").getValue(String.class));
                }
                rows.add(cells);
            }
            List<List<String>> expected = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // The stored texts are the price as Java prints the double, the date as epoch
                // millis, and Paid as "true" or "false".
                expected.add(Arrays.asList("Fresh milk, bottle " + i, String.valueOf(2.5 + i),
                        String.valueOf(day(i).getTimeInMillis()), String.valueOf(i % 2 == 0)));
            }
            assertEquals(fileName, expected, rows);
        }
    }

    @Test
    public void headerWithoutRowsReportsTheImportError() throws IOException {
        // A header and total with no data rows give import_error, and no table is written.
        importFile(workbook(new XSSFWorkbook(), "empty.xlsx", 0));
        assertEquals(main.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertFalse(snapshot("tables").exists());
    }
}
