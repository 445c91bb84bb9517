package quadelia.playwithdb;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import quadelia.playwithdb.models.AmountSubType;
import quadelia.playwithdb.models.Column;

/**
 * Reads the chosen sheet of a spreadsheet off the main thread and infers one column per header
 * cell, typing each from the cell directly below the header.
 */
public class ExcelImportTask2 extends AsyncTask<String, Void, Boolean> {
    private final String requestedSheetName;
    private WeakReference<Context> contextRef;
    private final Uri fileUri;
    private ArrayList<Column> columns;
    private ImportCallback callback;
    private int headerRowHint;
    private boolean hasDoubleBorder;
    private int lastRowNum;

    private List<String> sheetNames = new ArrayList<>();
    private String sheetName;
    private int headerRowIndex;

    @Override
    protected Boolean doInBackground(String... params) {
        return importFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    ExcelImportTask2(Context context, ImportCallback callback, Uri uri, int headerRowHint, String sheetName) {
        this.callback = callback;
        fileUri = uri;
        contextRef = new WeakReference<>(context) ;
        this.headerRowHint=headerRowHint;
        requestedSheetName = sheetName;
    }

    @Override
    protected void onPreExecute() {
        if (contextRef.get() != null)
            callback.onStart();

    }

    /**
     * Any exception from reading yields false; the callback still receives whatever fields were
     * filled before the failure.
     */
    protected Boolean importFile(String... fileNames) {
         try {
            readWorkbook();
        } catch (Exception e) {
             InputStream fileInputStream = null;
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            try {
                fileInputStream = contextRef.get().getContentResolver().openInputStream(fileUri);
                fileInputStream.close();
            } catch (Exception ef) {
                FirebaseCrashlytics.getInstance().log("file not found exception");
            }
            FirebaseCrashlytics.getInstance().log("Excel import do in background error, file name - " + fileInputStream );
             return false;
        }
        return true;
    }

    private void readWorkbook() throws IOException, InvalidFormatException {
        columns = new ArrayList<>();
        // The stream is cast to FileInputStream, so a resolver that returns another stream type
        // fails here and the task reports false.
        Workbook workbook;
        try (FileInputStream excelFile = (FileInputStream) contextRef.get().getContentResolver().openInputStream(fileUri)) {
            workbook = WorkbookFactory.create(excelFile);
        }
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            sheetNames.add(workbook.getSheetAt(i).getSheetName());
        }
        // An unknown or null sheet name falls back to the first sheet, so sheetName may differ
        // from the requested one.
        Sheet sheet = workbook.getSheet(requestedSheetName);
        if (sheet == null) {
            sheet = workbook.getSheetAt(0);
        }
        sheetName = sheet.getSheetName();

        // A hint of -1 means detect the header row; any other value is taken as given.
        if(headerRowHint==-1){
            headerRowHint=findHeaderRow(sheet, 0, headerRowHint);
        }
        // The header row is clamped to at least the sheet's first row number.
        headerRowIndex = Math.max(sheet.getFirstRowNum(),headerRowHint);
        Row header = sheet.getRow(headerRowIndex);
        if(header==null){
            // If the chosen row does not exist, walks upward to the nearest existing row; if none
            // exists, header stays null and no columns are produced.
            for (int i=headerRowIndex-1;i>=0;i--){
                header = sheet.getRow(i);
                headerRowIndex = i;
                if(header!=null)
                    break;
            }
        }

        // A double bottom border in one of the last rows marks the end of the data (e.g. a totals row)
        lastRowNum = sheet.getLastRowNum();
        // Checks the last four rows, counted from the sheet's last row; the match nearest the end stops the search.
        for (int i=0;i<4 && !hasDoubleBorder;i++) {
            Row lastRow = sheet.getRow(lastRowNum - i);
            if (lastRow != null) {
                for (int j=0;j<lastRow.getLastCellNum();j++){
                    Cell cell = lastRow.getCell(j);
                    if(cell!=null){
                        if(cell.getCellStyle().getBorderBottomEnum().equals(BorderStyle.DOUBLE)){
                            lastRowNum = lastRowNum - i;
                            hasDoubleBorder = true;
                            break;
                        }
                    }
                }
            }
        }
        short numberOfColumns;
        if (header != null) {
            numberOfColumns = header.getLastCellNum();
        } else {
            numberOfColumns = 0;
        }
        for(int i = 0; i< numberOfColumns; i++) {
            String colName = "";
            try {
                colName = AppUtils.getCellValue(header, i, "SELECT");
            } catch (StackOverflowError error){
            }
            String type;
            // The first row after the header decides each column's type; a missing row or cell
            // makes the column SELECT.
            Row row = sheet.getRow(headerRowIndex + 1);
            AmountSubType subType = new AmountSubType();
            if(row!=null) {
                Cell cell = row.getCell(i);
                if (cell != null) {
                    if (cell.getCellTypeEnum()==CellType.BOOLEAN) {
                        type = "CHECKBOX";
                    }
                    else if(cell.getCellTypeEnum()==CellType.FORMULA){
                        type = "FORMULA";
                    }
                    else if (cell.getCellTypeEnum()==CellType.NUMERIC) {
                        DataFormat format = workbook.createDataFormat();
                        // A cell whose format id equals the app's own date or time pattern is
                        // typed directly, before falling back to the generic date check.
                        short dfs = format.getFormat(AppUtils.dateFormat.toPattern());
                        short tfs = format.getFormat(AppUtils.timeFormat.toPattern());
                        CellStyle style = cell.getCellStyle();
                        short cdf = style.getDataFormat();
                        if (cdf == dfs) {
                            type = "DATEONLY";
                        }
                        else if (cdf == tfs) {
                            type = "TIME";
                        } else {
                            if(DateUtil.isCellDateFormatted(cell)){
                                // A date-formatted value at or before the epoch is treated as a
                                // pure time of day.
                                if (cell.getDateCellValue().getTime() > 1) {
                                    type = "DATEONLY";
                                } else {
                                    type = "TIME";
                                }
                            }
                            else{
                                try {
                                    String dfm = style.getDataFormatString();
                                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
                                    df.applyPattern(dfm);
                                    if (df.isGroupingUsed())
                                        subType.setSeparator(1);
                                    String prefix = df.getPositivePrefix();
                                    // A non-empty positive prefix, such as a currency sign, turns
                                    // on the prefix flag and sets three decimals.
                                    if(prefix != null && !prefix.isEmpty() && !prefix.equals("General")){
                                        subType.setPrefix(1);
                                        subType.setDecimals(3);
                                    }
                                } catch (Exception ignored ) {
                                }
                                type = "INTEGER";
                            }
                        }
                    } else if(cell.getCellTypeEnum()==CellType.STRING) {
                        String value = cell.getStringCellValue();
                        // These literal texts are read as checkbox states; other text longer than
                        // 15 characters becomes STRING, shorter text SELECT.
                        if (value.equals("false") || value.equals("[]") || value.equals("[ ]") || value.equals("[x]") || value.equals("true"))
                            type = "CHECKBOX";
                        else if(value.length()>15)
                            type = "STRING";
                        else
                            type = "SELECT";
                    } else{
                        type = "SELECT";
                    }
                } else {
                    type = "SELECT";
                }

            } else {
                type = "SELECT";
            }
            Column col = new Column(colName, type);
            // The numeric subtype is attached only to INTEGER columns.
            if(type.equals("INTEGER"))
                col.setSubType(subType);
            columns.add(col);
        }
    }



    // Picks the row with the most cells among rows whose cell in the given column is filled;
    // moves on to the next column while the current one is empty everywhere.
    private int findHeaderRow(Sheet sheet,int columnIndex,int rowIndex){
        boolean allEmpty = true;
        int maxColumns = 0;
        for (int i=0;i<=sheet.getLastRowNum();i++){
            Row row = sheet.getRow(i);
            if(row!=null && row.getCell(columnIndex)!=null
                    && row.getCell(columnIndex).getCellTypeEnum()!=CellType._NONE
                    && row.getCell(columnIndex).getCellTypeEnum()!=CellType.BLANK){
                allEmpty = false;
                int numberOfColumns = row.getPhysicalNumberOfCells();
                if(numberOfColumns>maxColumns){
                    maxColumns = numberOfColumns;
                    rowIndex = i;
                }
            }
        }
        // Tries at most columns 0 through 26; if all are empty, returns the incoming rowIndex,
        // which is -1 on the first call.
        if(allEmpty && columnIndex<26){
            return findHeaderRow(sheet, columnIndex+1,rowIndex);
        }
        else {
            return rowIndex;
        }

    }
    protected void deliverResult(Boolean result) {

        if (contextRef.get() != null) {
            if (result) {
                if (callback != null) {
                    // With a double border the border row itself is excluded; for example
                    // lastRowNum 20, header 2 gives 19 - 2 = 17 data rows.
                    int rowCount = hasDoubleBorder?lastRowNum-1:lastRowNum;
                    callback.onImportFinished(true,
                            contextRef.get().getString(R.string.completed),columns,
                            rowCount-headerRowIndex,headerRowIndex,sheetName,sheetNames);
                }
            } else {
                if (callback != null) {
                    int rowCount = hasDoubleBorder?lastRowNum-1:lastRowNum;
                    callback.onImportFinished(false, contextRef.get().getString(R.string.import_error),columns
                            ,rowCount-headerRowIndex,
                            headerRowIndex,sheetName,sheetNames);
                }
            }
        }
    }

    public interface ImportCallback {

        void onStart();

        void onImportFinished(Boolean result, String message, ArrayList<Column> columns, int numberOfRows, int headerIndex,
                              String sheetName, List<String> names);
    }
}
