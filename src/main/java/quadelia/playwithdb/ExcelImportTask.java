package quadelia.playwithdb;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

/**
 * Imports one sheet of a spreadsheet into the database under the given table as a single
 * multi-path update: one row node per sheet row, formula definitions for formula columns, and
 * collected option values for select columns.
 */
class ExcelImportTask extends AsyncTask<String, Integer, Boolean> {

    private final Uri fileUri;
    private ExportCallback listener;
    private WeakReference<Context> contextRef;
    private int startRow, endRow, sheetIndex;
    private String tableName;  private List<Column> columns;

    ExcelImportTask(Context context,
                    final ExportCallback cb, String table, Uri url, List<Column> cols,
                    int lastRow, int firstRow, int sIndex) {
        this.listener = cb;
        this.fileUri = url;
        tableName = table;
        columns = cols;
        endRow = lastRow;
        contextRef = new WeakReference<>(context);
        startRow = firstRow;
        sheetIndex = sIndex;
    }

    @Override
    protected void onPreExecute() {
        if (contextRef.get() != null) {
            listener.onExportStart();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (contextRef.get() != null) {
            listener.updateProgress(values);
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        boolean isWorkbookwrittenIntoStorage;
        // Any exception escaping importWorkbook turns the result into false; row and cell failures
        // are caught inside and never reach here.
        try {
            importWorkbook();
            isWorkbookwrittenIntoStorage = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            FirebaseCrashlytics.getInstance().log("Excel export do in background error");
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            try {
                contextRef.get().getContentResolver().openInputStream(fileUri).close();
            } catch (Exception fe) {
                FirebaseCrashlytics.getInstance().log("file not found exception");
            }
            isWorkbookwrittenIntoStorage = false;
        }
        return isWorkbookwrittenIntoStorage;
    }

    private void importWorkbook() throws IOException, InvalidFormatException {
        // The cast assumes the content resolver returns a FileInputStream for this Uri; any other
        // stream type throws ClassCastException, which doInBackground reports as failure.
        Workbook workbook;
        try (FileInputStream fis = (FileInputStream) contextRef.get().getContentResolver().openInputStream(fileUri)) {
            workbook = WorkbookFactory.create(fis);
        }
        Sheet sheet;

        Map<String, Object> map = new HashMap<>();
        Map<String, Set<String>> values = new HashMap<>();
        sheet = workbook.getSheetAt(sheetIndex);
        // With a null table name nothing is read or written, yet the task still reports success.
        if (tableName != null) {

            DatabaseReference rowsref = FirebaseDatabase.getInstance().getReference().child("rows").child(tableName);
            // Reads sheet rows startRow+1 through endRow inclusive, so the row at startRow itself
            // is skipped. With startRow 0 and endRow 5, rows 1 to 5 are imported.
            for (int i = startRow + 1; i < endRow + 1; i++) {
                try {
                    // push() only creates a local key here; nothing is written until the single
                    // updateChildren call at the end.
                    DatabaseReference temprowRef = rowsref.push();
                    RowModel rowmodel = new RowModel();
                    rowmodel.setKey(temprowRef.getKey());
                    // A missing sheet row gives null here; each cell access on it then fails and
                    // is caught per cell, so the row is still stored with whatever cells
                    // succeeded.
                    Row row = sheet.getRow(i);
                    HashMap<String, Object> cells = new HashMap<>();
                    // Spreadsheet column j maps to columns.get(j) by position, so the column list
                    // must follow the sheet's column order.
                    for (int j = 0; j < columns.size(); j++) {
                        try {
                            Column column = columns.get(j);
                            String type = column.getType();
                            String columnkey = column.getKey();
                            String columnValue = "";
                            try {
                                columnValue = AppUtils.getCellValue(row, j, type);
                            } catch (StackOverflowError error) {
                                // the cell is imported with an empty value
                            }

                            // Select values are gathered per column across all rows in a set, so
                            // repeated options are stored once.
                            if (type.equals("SELECT") || type.equals("7")) {
                                Set<String> tempSet;
                                tempSet = values.get(columnkey);
                                if (tempSet == null) {
                                    tempSet = new HashSet<>();
                                }
                                if (!columnValue.isEmpty()) {
                                    // A multi-line cell holds several options; bullet characters
                                    // are removed before splitting on newlines.
                                    if (columnValue.contains("\n")) {
                                        columnValue = columnValue.replaceAll("•", "");

                                        List<String> selectValues = Arrays.asList(columnValue.split("\n"));
                                        tempSet.addAll(selectValues);
                                    } else {
                                        tempSet.add(columnValue);
                                    }

                                    values.put(columnkey, tempSet);
                                }
                            } else if (type.equals("FORMULA") || type.equals("4")) {
                                // the formula of the first imported row is stored as a list of column keys and operators
                                if (i == startRow + 1) {

                                    List<String> columnkeys = new ArrayList<>();
                                    int count = 0;
                                    String replacedString = row.getCell(j).getCellFormula();
                                    replacedString = AppUtils.cleanFormula(replacedString);
                                    // Walks the cleaned formula: a run of letters becomes one
                                    // column reference resolved to a column key, and every other
                                    // character is kept as its own token. count skips the letters
                                    // already consumed by a run.
                                    for (int k = 0; k < replacedString.length(); k++) {
                                        if (count == 0) {
                                            char ch = replacedString.charAt(k);
                                            if (Character.isLetter(ch) || String.valueOf(ch).isEmpty()) {
                                                String column_key = String.valueOf(ch);
                                                for (int x = k + 1; x < replacedString.length(); x++) {
                                                    char nch = replacedString.charAt(x);
                                                    if (Character.isLetter(nch)) {
                                                        column_key += nch;
                                                        count++;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                                String colId = AppUtils.getColumnKey(column_key, columns
                                                        , contextRef.get());
                                                columnkeys.add(colId);
                                            } else {
                                                String character = String.valueOf(ch);
                                                columnkeys.add(character);
                                            }
                                        } else {
                                            count--;
                                        }
                                    }
                                    // A formula that refers to its own column is not saved and is
                                    // only logged as circular.
                                    if (!columnkeys.contains(column.getKey()))
                                        FirebaseDatabase.getInstance().getReference().child(
                                                "tables/" + tableName + "/" + "columns" + "/"
                                                        + columnkey + "/" + "formula").setValue(columnkeys);
                                    else
                                        AppUtils.logEvent(contextRef.get(), "ERRORS", "Circular referenced excel");
                                }
                            } else if (column.getType().equals("IMAGE") || column.getType().equals("DRAW") ||
                                    column.getType().equals("AUDIO") || type.equals("9") ||
                                    type.equals("11") || type.equals("12")) {

                                // Reads from cells, which has no entry for this column yet when
                                // this runs, so the lookup only finds details if an earlier step
                                // put them there.
                                Map<String, String> file_details = (Map) cells.get(column.getKey());
                                if (file_details != null) {
                                    if (file_details.get("localPath") != null) {
                                        String localpath = file_details.get("localPath");
                                        File filec = new File(localpath);
                                        String fileType = file_details.get("type");
                                        String folder;
                                        if (fileType == null) {

                                            folder = App.userRef.getKey() + "/" + "image";
                                        } else if (fileType.equals("IMAGE")) {

                                            folder = App.userRef.getKey() + "/image";
                                        } else {
                                            folder = App.userRef.getKey() + "/audio";
                                        }

                                        String imagepath = folder + "/" + file_details.get("image");
                                        try {
                                            File destinationfile = new File(AppUtils.baseDir, folder),
                                                    imageFile = new File(imagepath);
                                            AppUtils.copyFile(filec, destinationfile, imageFile.getName());

                                            HashMap<String, Object> tempmap = new HashMap<>();
                                            tempmap.put("tables", tableName);
                                            tempmap.put("rows", temprowRef.getKey());
                                            tempmap.put("columns", column.getKey());
                                            tempmap.put("is_uploaded", "0");

                                            tempmap.put("localPath", localpath);
                                            tempmap.put("users", App.userRef.getKey());
                                            tempmap.put("isnew", true);
                                            tempmap.put("type", fileType);
                                            // Entries from file_details override the keys set
                                            // above when both have the same name.
                                            tempmap.putAll(file_details);
                                            String imgkey = AppUtils.getFileKey(file_details.get("image"));
                                            map.put("users" + "/" + App.userRef.getKey() + "/"
                                                    + "image" + "/" + imgkey, tempmap);
                                        } catch (IOException e) {
                                            Log.d("ImportExcelTaskLog", "addRowInDb:Imag not found ", e);
                                        }


                                    }
                                }
                            }

                            Map<String, Object> cellValues = new HashMap<>();
                            cellValues.put("values", columnValue);
                            Cell cell = row.getCell(j);

                            if (cell != null) {
                                CellStyle cs = cell.getCellStyle();
                                if (cs != null) {
                                    short indexi = cs.getFontIndex();
                                    Font font = workbook.getFontAt(indexi);
                                    short colorx = font.getColor();
                                    // colours are looked up but not stored
                                    if (workbook instanceof HSSFWorkbook) {
                                        HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
                                        HSSFColor hssfColor = (HSSFColor) cs.getFillBackgroundColorColor();

                                        palette.getColor(colorx);
                                    } else {
                                        XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;
                                        xssfWorkbook.getCreationHelper();
                                        cs.getFillForegroundColorColor();
                                    }

                                    // Only bold and italic are stored with the cell value.
                                    boolean isBold = font.getBold();
                                    boolean isItalics = font.getItalic();
                                    cellValues.put("bold", isBold);
                                    cellValues.put("italic", isItalics);
                                }
                            }
                            cells.put(columnkey, cellValues);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
                            FirebaseCrashlytics.getInstance().log("Cell - Excel import parsing error");
                        }
                    }
                    rowmodel.setValues(cells);
                    rowmodel.setUsers(App.userRef.getKey());
                    map.put("rows" + "/" + tableName + "/" + temprowRef.getKey(), rowmodel);
                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().log("Add Row");

                    Log.d("ImportExcelTaskLog", "exception: row added" + e.toString());

                }
                // Progress counts from 0 for the first imported row.
                publishProgress(i - startRow - 1);

            }
            for (Map.Entry<String, Set<String>> entry : values.entrySet()) {
                Set<String> value = entry.getValue();
                for (String valuex : value) {
                    DatabaseReference ref = App.tablesRef.child(tableName).child("columns").child(entry.getKey()).child("select").child("values");
                    // Each check and each assignment calls push() separately, so the stored key
                    // differs from the one checked.
                    if (ref.push().getKey() != null) {
                        String items_key = ref.push().getKey();
                        map.put("tables" + "/" + tableName +
                                "/" + "columns" + "/" + entry.getKey() + "/" + "select" +
                                "/" + "values" + "/" + items_key, valuex);
                    }
                }
            }
            // Every row, file entry and select value is written in one update call; its result is
            // not awaited, so success here means only that the update was sent.
            FirebaseDatabase.getInstance().getReference().updateChildren(map);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }


    protected void notifyResult(Boolean success) {
        // Nothing is reported once the context has been collected.
        if (contextRef.get() != null)
            if (success) {
                if (listener != null)

                    listener.showMessage(success, contextRef.get().getString(R.string.completed));
            } else {
                if (listener != null) listener.showMessage(success, contextRef.get().getString(R.string.csv_exp_fil));
            }
    }
}
