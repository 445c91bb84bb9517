package quadelia.playwithdb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.utilities.FormulaEvaluator;

/*
    Exports the excel file.
    Creates an excel file using Apache POI Library, with the given data.

    The file type would be .xlsx if the API is above Lollipop.
    Otherwise .xls files are generated.
 */
class ExcelExportTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Held weakly so a running export does not keep a finished Activity alive; every use must
     * allow get() to return null.
     */
    private WeakReference<Context> contextRef;
    private ExportCallback callback;
    private String fileName;
    private List<RowModel> rows;
    private List<Column> sourceColumns;
    private String outputPath;
    private int dateType;
    private String dateFormat;
    private List<Column> columns;
    private FormulaEvaluator helper = new FormulaEvaluator();
    String title;
    String description;
    String subtitle;
    public boolean isRightToLeft;

    String note;
    boolean hasTitle;
    private final String footerText;
    boolean showTotals;


    /**
     * The caller's lists are stored as given, and the columns used for output are copied into a
     * new list at the end of the constructor.
     */
    ExcelExportTask(Context context, ExportCallback callback, String fileName,
                    List<RowModel> rows, List<Column> columns, List<Column> sourceColumns,
                    String dateFormat, int dateType, String title, String description,
                    String subtitle, String note, String footerText, boolean hasTitle,boolean showTotals) {
        this.callback = callback;
        this.fileName = fileName;
        this.rows = rows;
        this.sourceColumns = sourceColumns;
        this.dateType = dateType;
        this.dateFormat = dateFormat;
        this.title = title;
        this.subtitle = subtitle;
        this.note = note;
        this.columns = columns;
        this.showTotals = showTotals;
        this.footerText = footerText;
        this.description  = description;
        this.hasTitle = hasTitle;

        contextRef = new WeakReference<>(context);
        SharedPreferences settings = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A right-to-left layout resource wins; otherwise the user's "rtlSettings" preference
        // decides, defaulting to false.
        this.isRightToLeft = contextRef.get().getResources().getBoolean(R.bool.is_right_to_left) ? contextRef.get().getResources().getBoolean(R.bool.is_right_to_left) : settings.getBoolean("rtlSettings", false);
        this.columns = new ArrayList<>(columns);
    }


    @Override
    protected void onPreExecute() {
        // Start is reported only while the context is still alive, so the callback never reaches a
        // dead screen.
        if (contextRef.get() != null) {
            callback.onExportStart();
        }
    }

    /**
     * Any failure is logged to Crashlytics with the file name and turned into false, so
     * onPostExecute shows the failure message instead of crashing.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        try {
            //Generates the excel file
            writeWorkbook();
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            FirebaseCrashlytics.getInstance().log(fileName);
            FirebaseCrashlytics.getInstance().log("Excel export do in background error");

            Log.e("ExcelTaskFragment", "doInBackground: ", e);
            return false;
        }
    }

    private void writeWorkbook() throws Exception {
        // Index of the first sheet row after the title block. With a title, rows 0 and 1 hold
        // title and subtitle and data starts at row 4; description lines push it further down.
        int tempRows = 0;
        if(hasTitle){
            tempRows = tempRows+4;
        }

        Workbook wb;
        //.xlsx on Lollipop and above, .xls below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wb = new XSSFWorkbook();
            outputPath = AppUtils.exportDirectory + "/" + fileName + ".xlsx";
        } else {
            wb = new HSSFWorkbook();
            outputPath = AppUtils.exportDirectory + "/" + fileName + ".xls";
        }
        //Creates a sheet named "Sheet1"
        Sheet sheet = wb.createSheet("Sheet1");

        CreationHelper createHelper = wb.getCreationHelper();

        //Header
        boolean noHeader = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("false", false);
        if(hasTitle && !noHeader) {
            Row rowTitle = sheet.createRow(0);
            Cell cellTitle = rowTitle.createCell(0);
            Font fontTitle = wb.createFont();
            fontTitle.setBold(true);
            fontTitle.setFontHeightInPoints((short) 30);
            fontTitle.setFontName("Times New Roman");
            CellStyle styleTitle = wb.createCellStyle();
            styleTitle.setFont(fontTitle);

            cellTitle.setCellStyle(styleTitle);

            // The title spans at least columns 0 to 6 so short tables still get a wide banner: 3
            // columns give last_col 2, raised to 6. A single column gets no merge.
            int last_col = columns.size() - 1;

            if (columns.size() > 1) {
                if (last_col < 6) {
                    last_col = 6;
                }
                sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, last_col));
            }


            // Doubles the default height so the 30pt title is not clipped.
            rowTitle.setHeightInPoints((2 * rowTitle.getHeightInPoints()));
            cellTitle.setCellValue(title);
            CellUtil.setAlignment(cellTitle, HorizontalAlignment.CENTER);
            Row rowSubTitle = sheet.createRow(1);
            Cell cellSubTitle = rowSubTitle.createCell(0);
            Font fontSubTitle = wb.createFont();
            fontSubTitle.setFontHeightInPoints((short) 15);
            fontSubTitle.setFontName("Times New Roman");
            CellStyle styleSubTitle = wb.createCellStyle();
            styleSubTitle.setFont(fontSubTitle);
            cellSubTitle.setCellStyle(styleSubTitle);

            if (columns.size() > 1) {
                if (last_col < 6) {
                    last_col = 6;
                }
                sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, last_col));
            }


            rowSubTitle.setHeightInPoints((2 * rowSubTitle.getHeightInPoints()));
            cellSubTitle.setCellValue(subtitle);
            CellUtil.setAlignment(cellSubTitle, HorizontalAlignment.CENTER);

            // Each description line gets its own row in column 1. tempRows advances per line, so
            // the data block always starts below the last line.
            if(!description.isEmpty()){
                String[] des = description.split("\n");
                for(String d: des){
                    Row rowDes = sheet.createRow(tempRows);
                    Cell cellDes = rowDes.createCell(1);
                    Font fontDes = wb.createFont();
                    fontDes.setBold(true);
                    fontDes.setFontHeightInPoints((short) 15);
                    fontDes.setFontName("Times New Roman");
                    CellStyle styleDes = wb.createCellStyle();
                    styleDes.setFont(fontDes);
                    cellDes.setCellStyle(styleDes);
                    cellDes.setCellValue(d);
                    tempRows++;
                }
            }
        }

        // Layout from tempRows: rows.size()+1 rows go to writeDataRow, then one totals row, then
        // the footer. With 3 rows and tempRows 4: data rows 4-7, totals row 8, footer row 9.
        int row_no = rows.size()+2+tempRows;
        for (int current_row = tempRows; current_row <= row_no; current_row++) {
            // Checked before the totals branch because the loop bound includes this last row.
            if (current_row == (rows.size() + 2 + tempRows)) {

                //writes the footer text row
                Row row = sheet.createRow(current_row);
                Cell footerCell = row.createCell(1);
                footerCell.setCellValue(footerText);

                // Create a cell style with text wrap turned on
                CellStyle cellStyle = wb.createCellStyle();
                cellStyle.setWrapText(true);

                footerCell.setCellStyle(cellStyle);

            } else if (current_row == (rows.size() + 1 + tempRows)) {

                //writes the totals row for INTEGER and FORMULA columns
                Row row = sheet.createRow(current_row);
                for (int currentCell = 0; currentCell < columns.size(); currentCell++) {
                    Cell cell = row.createCell(currentCell);
                    Column column = columns.get(currentCell);
                    String cellType = column.getType();

                    String sequence = "SUM(";
                    final boolean disableColumnTotal = column.getNoFooter() != null && column.getNoFooter();
                    // Only INTEGER and FORMULA columns get a total, and only when the column's
                    // noFooter flag is not true; other cells in the row stay empty.
                    if ((cellType.equals("INTEGER") || cellType.equals("FORMULA"))  && !disableColumnTotal) {
                        String letter = CellReference.convertNumToColString(cell.getColumnIndex());
                        // Excel rows are 1-based, so tempRows+1 is the first data row and
                        // current_row is the row just above totals. With tempRows 4 and
                        // current_row 8 this gives "B5:B8".
                        String range = letter + (tempRows + 1) + ":" + letter + current_row;
                        Integer footerType = column.getFooter();
                        // Footer type 1 averages the column; any other value sums it.
                        if (footerType == 1) {
                            sequence = "AVERAGE(";
                        }
                        sequence += range + ")";
                        CellStyle cellStyle = wb.createCellStyle();
                        Font font = wb.createFont();

                        String format = AppUtils.getCellFormat(column, dateType,dateFormat);
                        if (format != null) {
                            DataFormat dataFormat = createHelper.createDataFormat();
                            cellStyle.setDataFormat(dataFormat.getFormat(format));
                        }
                        if (column.getSubType().getTime() == 1) {
                            // Time columns use built-in format 20 (h:mm), replacing any format set
                            // just above.
                            cellStyle.setDataFormat((short) 20);
                        }

                        font.setBold(true);
                        cellStyle.setFont(font);
                        cellStyle.setBorderBottom(BorderStyle.DOUBLE);
                        cell.setCellFormula(sequence);
                        cell.setCellStyle(cellStyle);
                    }
                }
            } else {
                //writes data rows
                AppUtils.writeDataRow(contextRef.get(), wb, createHelper, current_row,tempRows, sheet, rows, columns, sourceColumns);
            }

        }
        //creates the directory, if it does not already exist
        File dir = new File(AppUtils.exportDirectory);
        // The directory is created only after the whole sheet is built; failing to create it
        // aborts the export through doInBackground's catch.
        if (!dir.exists()) {
            boolean dir_made = dir.mkdirs();
            if (!dir_made) {
                Log.e("ExcelTaskFragment", "doInBackground: could create directory");
                throw new Exception("Could not create directory");
            }
        }

        //generate the excel file

        // If write throws, the stream is closed and the exception reaches doInBackground.
        try (OutputStream out = new FileOutputStream(outputPath)) {
            wb.write(out);
        }
        Log.d("ExcelTaskFragment", "Your excel file has been generated");

    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Nothing is shown if the context was collected while the export ran.
        if (contextRef.get() != null) {
            //if export went successfully, show options for sharing the file
            if (success) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                email.setType("application/vnd.ms-excel");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                email.putExtra(Intent.EXTRA_SUBJECT, contextRef.get().getString(R.string.sharing) + fileName);
                email.putExtra(Intent.EXTRA_TEXT, contextRef.get().getString(R.string.hello) + "\n" + contextRef.get().getString(R.string.sharing_excel) + "\n" + contextRef.get().getString(R.string.best_regards));
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(contextRef.get(), "quadelia.playwithdb.provider", new File(outputPath)));
                contextRef.get().startActivity(Intent.createChooser(email, contextRef.get().getString(R.string.choose_email_client)));
                if (callback != null)
                    callback.showMessage(true, contextRef.get().getString(R.string.completed));
            } else {
                if (callback != null)
                    callback.showMessage(false, contextRef.get().getString(R.string.csv_exp_fil));
            }
        }
    }
}
