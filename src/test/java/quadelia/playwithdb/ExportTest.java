package quadelia.playwithdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quadelia.playwithdb.AppStartTest.idle;
import static quadelia.playwithdb.AppStartTest.column;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The exports run from the table screen's Export menu, read back with POI and iText. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Fixed purchase time in epoch milliseconds. The date assertions format it with
     * AppUtils.dateFormat, so they follow whatever zone that format uses.
     */
    private static final long BOUGHT = 1700000000000L;
    private TableActivity activity;

    /**
     * Builds a row as it is stored under rows/. Each cell is a map with its text under "values",
     * and a null paid leaves c5 out, so Bread's checkbox has no value at all.
     */
    private static Map<String, Object> row(String item, String price, String amount, String paid) {
        Map<String, Object> values = new HashMap<>();
        values.put("c1", Map.of("values", item));
        values.put("c2", Map.of("values", price));
        values.put("c3", Map.of("values", amount));
        values.put("c4", Map.of("values", String.valueOf(BOUGHT)));
        if (paid != null) values.put("c5", Map.of("values", paid));
        Map<String, Object> row = new HashMap<>();
        row.put("users", App.userRef.getKey());
        row.put("values", values);
        return row;
    }

    /** Text, number, amount, date, checkbox and formula columns; two rows; the tasks run at once. */
    @Before
    public void openTable() throws Exception {
        // AsyncTasks run on the calling thread, so an export has finished and shown its toast
        // before export() reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppStartTest.forgetFileProviderRoots();
        AppStartTest.addTable("t1", "Groceries");
        Map<String, Object> amount = column("Cost", "INTEGER");
        // With this subType, 1234.5 is written as "$1,234.50" in the PDF and Word exports and as
        // "1,234.50" in the sheet.
        amount.put("subType", Map.of("decimals", 3, "separator", 1, "prefix", 1));
        Map<String, Object> formula = column("Double", "FORMULA");
        // Double is Price * 2: Milk's 3.5 gives 7, Bread's 2 gives 4, and the total is 11.
        formula.put("formula", Arrays.asList("c2", "*", "2"));
        App.tablesRef.child("t1/columns").setValue(Map.of("c1", column("Item", "STRING"), "c2", column("Price", "INTEGER"),
                "c3", amount, "c4", column("Bought", "DATEONLY"), "c5", column("Paid", "CHECKBOX"), "c6", formula));
        App.tablesRef.child("t1/columnorder").setValue(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6"));
        // Price totals 3.5 + 2 = 5.5, and Cost totals 1234.5 + 10 = 1244.5.
        FirebaseDatabase.getInstance().getReference("rows/t1/r1").setValue(row("Milk", "3.5", "1234.5", "true"));
        FirebaseDatabase.getInstance().getReference("rows/t1/r2").setValue(row("Bread", "2", "10", null));
        activity = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("tableKey", "t1")).setup().get();
        idle();
    }

    @After
    public void resetDatabase() {
        // Each test starts from an empty database.
        FirebaseDatabase.resetForTesting();
    }

    /** Export menu, then the choice (and for one-row exports the row); returns the toast shown. */
    private String export(int choice, int row) {
        // The choice is the position in the export list: 0 Excel, 1 PDF table, 2 PDF of each row,
        // 3 one-row PDF, 4 Word table, 6 one-row Word. A negative row skips the second pick.
        shadowOf(activity).clickMenuItem(R.id.menu_export_id);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
        if (row >= 0) ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, 0);
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static File exported(String name) {
        return new File(AppUtils.exportDirectory, name);
    }

    private static String pdfText(String name, int page) throws Exception {
        PdfReader reader = new PdfReader(exported(name).getPath());
        try {
            // Page 0 stands for the last page.
            return PdfTextExtractor.getTextFromPage(reader, page == 0 ? reader.getNumberOfPages() : page);
        } finally {
            reader.close();
        }
    }

    @Test
    public void excelExportWritesTypedCellsAndTotalsAndSharesTheFile() throws Exception {
        assertEquals(activity.getString(R.string.completed), export(0, -1));
        // The Excel export also starts a share chooser, and the wrapped intent's stream must come
        // from the app's file provider.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("quadelia.playwithdb.provider", shared.getAuthority());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(exported("Groceries.xlsx")))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Groceries", sheet.getRow(0).getCell(0).getStringCellValue());
            DataFormatter formatter = new DataFormatter();
            // Sheet layout: title in row 0, header in row 4, Milk in 5, Bread in 6 and totals in
            // 7.
            Row header = sheet.getRow(4), milk = sheet.getRow(5), totals = sheet.getRow(7);
            assertEquals("Double", header.getCell(5).getStringCellValue());
            assertEquals("Milk", milk.getCell(0).getStringCellValue());
            assertEquals(3.5, milk.getCell(1).getNumericCellValue(), 0);
            assertEquals("1,234.50", formatter.formatCellValue(milk.getCell(2)));
            assertEquals(AppUtils.dateFormat.format(BOUGHT), formatter.formatCellValue(milk.getCell(3)));
            assertTrue(milk.getCell(4).getBooleanCellValue());
            assertEquals(7, milk.getCell(5).getNumericCellValue(), 0);
            // The totals are formula cells, so they are evaluated here to have computed values to
            // read back.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            // These are 3.5 + 2, 1234.5 + 10 and 7 + 4.
            assertEquals(5.5, totals.getCell(1).getNumericCellValue(), 0);
            assertEquals(1244.5, totals.getCell(2).getNumericCellValue(), 0);
            assertEquals(11, totals.getCell(5).getNumericCellValue(), 0);
        }
        // a hidden column is left out of the sheet, and still counts in the formulas
        App.userRef.child("tables/t1/hiddenColumns").setValue(Arrays.asList("c2"));
        idle();
        assertEquals(activity.getString(R.string.completed), export(0, -1));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(exported("Groceries.xlsx")))) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastCellNum is one past the last index, so this means five columns once Price is
            // hidden.
            assertEquals(5, sheet.getRow(4).getLastCellNum());
            // Double moves to index 4 and is still 3.5 * 2.
            assertEquals(7, sheet.getRow(5).getCell(4).getNumericCellValue(), 0);
        }
    }

    @Test
    public void pdfExportsWriteTheTableEachRowAndOneRowWithTotals() throws Exception {
        // formula cells have no map of their own and take their column's colour (blue, 0 0 1 rg)
        App.tablesRef.child("t1/columns/c6/textColor").setValue("#0000FF");
        idle();
        assertEquals("PDF exported", export(1, -1));
        String table = pdfText("Groceries.pdf", 1);
        // Row cells hold the plain values ("1234.5"). Only the totals row uses the Cost format.
        assertTrue(table, table.contains("Milk 3.5 1234.5 " + AppUtils.dateFormat.format(BOUGHT)) && table.contains("Bread 2 10"));
        assertTrue(table, table.contains("5.5 $1,244.50 11"));
        // the text is set in the bundled fonts (DejaVu Sans under the names the tasks load)
        PdfReader tableReader = new PdfReader(exported("Groceries.pdf").getPath());
        PdfDictionary fonts = tableReader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        StringBuilder names = new StringBuilder();
        for (PdfName font : fonts.getKeys()) names.append(fonts.getAsDict(font).getAsName(PdfName.BASEFONT));
        assertTrue(names.toString(), names.toString().contains("DejaVuSans"));
        // "0 0 1 rg" sets a blue fill colour in the page's content stream. ISO-8859-1 maps each
        // byte to one char, so the operator can be searched for as text.
        assertTrue(new String(tableReader.getPageContent(1), "ISO-8859-1").contains("0 0 1 rg"));
        tableReader.close();

        assertEquals("PDF saved in the TableNotes folder of the internal storage", export(2, -1));
        PdfReader reader = new PdfReader(exported("Groceries.pdf").getPath());
        // There are two row pages and a last page with the totals, which pdfText reads as page 0.
        assertEquals(3, reader.getNumberOfPages());
        reader.close();
        String first = pdfText("Groceries.pdf", 1);
        // "7" is Milk's Double.
        assertTrue(first, first.contains("Price") && first.contains("Milk") && first.contains(activity.getString(R.string.checkbox_true)) && first.contains("7"));
        assertTrue(first, first.contains(AppUtils.dateFormat.format(BOUGHT)));
        String totals = pdfText("Groceries.pdf", 0);
        assertTrue(totals, totals.contains("Cost: $1,244.50") && totals.contains("Double: 11"));
        // the totals of formulas over a hidden column
        App.userRef.child("tables/t1/hiddenColumns").setValue(Arrays.asList("c2"));
        idle();
        export(2, -1);
        totals = pdfText("Groceries.pdf", 0);
        // Double still totals 11 with Price hidden, because the formula reads c2 either way.
        assertTrue(totals, totals.contains("Double: 11"));

        // Row 1 is Bread and is written as "Groceries 2.pdf"; row 0 below gives "Groceries
        // 1.docx".
        assertEquals("PDF exported", export(3, 1));
        String one = pdfText("Groceries 2.pdf", 1);
        assertTrue(one, one.contains("Bread") && one.contains("$10.00") && !one.contains("Milk"));
    }

    @Test
    public void wordExportsWriteTheTableAndOneRowWithSixDigitColours() throws Exception {
        // This is an eight-digit colour with alpha. Word gets only its last six digits, "FF0000".
        FirebaseDatabase.getInstance().getReference("rows/t1/r2/textColor").setValue("#80FF0000");
        App.tablesRef.child("t1/columns/c6/textColor").setValue("#0000FF");
        idle();
        assertEquals(activity.getString(R.string.completed), export(4, -1));
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(exported("Groceries.docx")))) {
            XWPFTable table = document.getTables().get(0);
            assertEquals("Item", table.getRow(0).getCell(0).getText().trim());
            assertEquals("Bread", table.getRow(2).getCell(0).getText().trim());
            assertEquals("$1,234.50", table.getRow(1).getCell(2).getText().trim());
            assertEquals(AppUtils.dateFormat.format(BOUGHT), table.getRow(1).getCell(3).getText().trim());
            assertEquals("[x]", table.getRow(1).getCell(4).getText().trim());
            assertEquals("5.5", table.getRow(3).getCell(1).getText().trim());
            assertEquals("11", table.getRow(3).getCell(5).getText().trim());
            assertEquals("FF0000", table.getRow(2).getCell(0).getParagraphs().get(1).getRuns().get(0).getColor());
            // a formula cell has no map of its own and takes its column's colour
            assertEquals("0000FF", table.getRow(1).getCell(5).getParagraphs().get(1).getRuns().get(0).getColor());
        }
        // formula values of a thousand and more, grouped, are summed in the footer
        App.tablesRef.child("t1/columns/c6/subType").setValue(Map.of("separator", 1));
        // Milk's Double becomes 600 * 2 = 1,200, shown grouped, and the footer must still sum 1200
        // + 4 = 1,204.
        FirebaseDatabase.getInstance().getReference("rows/t1/r1/values/c2/values").setValue("600");
        idle();
        assertEquals(activity.getString(R.string.completed), export(4, -1));
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(exported("Groceries.docx")))) {
            assertEquals("1,204", document.getTables().get(0).getRow(3).getCell(5).getText().trim());
        }
        assertEquals(activity.getString(R.string.completed), export(6, 0));
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(exported("Groceries 1.docx")))) {
            XWPFTable table = document.getTables().get(0);
            // Milk alone, one table row per column with its name then its formatted value: six
            // columns give six rows.
            assertEquals(6, table.getNumberOfRows());
            assertEquals("Cost", table.getRow(2).getCell(0).getText().trim());
            assertEquals("$1,234.50", table.getRow(2).getCell(1).getText().trim());
        }
    }

    @Test
    public void exportIntoAFolderThatCannotBeMadeReportsFailure() throws Exception {
        // A plain file sits where a folder is needed, so the TableNotes folder under it can never
        // be made, and each export must report csv_exp_fil.
        File blocker = new File(AppUtils.baseDir, "blocker");
        assertTrue(blocker.createNewFile());
        AppUtils.exportDirectory = blocker.getPath() + "/TableNotes";
        assertEquals(activity.getString(R.string.csv_exp_fil), export(0, -1));
        assertEquals(activity.getString(R.string.csv_exp_fil), export(2, -1));
        assertEquals(activity.getString(R.string.csv_exp_fil), export(4, -1));
    }
}
