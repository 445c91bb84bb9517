package quadelia.playwithdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.utilities.FormulaEvaluator;

public class DocumentTask extends AsyncTask<String, Integer, Boolean>
{

    private final String text;
    private RowModel row;
    private List<RowModel> rows;
    private List<Column> columns;
    private ExportCallback listener;
    private int separatorStyle;
    private String currency;
    private FormulaEvaluator formulaEvaluator = new FormulaEvaluator();
    private NumberFormat numberFormat;
    private WeakReference<Context> contextRef;
    private HashMap<Object, Object> footerValues;
    private boolean roundValues;
    private String title;
    private String subtitle;
    private String details;
    private String note;
    private SharedPreferences preferences;
    private Boolean showHeader;
    private Boolean flag;
    private String fileName;
    private String filePath;
    private String mode;
    public boolean rtl;
    private float[] columnTotals;
    private String label;

    private String textColor;
    private String bgColor;
    private Boolean italic;
    private Boolean bold;

    public DocumentTask(Context context,
                        ExportCallback listener,
                        String fileName,
                        String label,
                        RowModel row,
                        List<Column> columns,
                        String label1,
                        String currency,
                        int separatorStyle,
                        String title,
                        String subtitle,
                        String details,
                        String note,
                        String text,
                        boolean showHeader,
                        String mode)
    {
        this.text = text;
        this.row = row;
        this.fileName = fileName;
        this.columns = columns;
        this.listener = listener;
        this.separatorStyle = separatorStyle;
        this.currency = currency;
        this.title = title;
        this.subtitle = subtitle;
        this.details = details;
        this.note = note;
        this.showHeader = showHeader;
        this.flag = flag;
        numberFormat = NumberFormat.getInstance(Locale.getDefault());

        contextRef = new WeakReference<>(context);
        // The context was just handed in, so get() is non-null here. The RTL flag comes from the
        // resource or from the user setting.
        SharedPreferences preferences = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.mode = mode;
        rtl = contextRef.get().getResources().getBoolean(R.bool.is_right_to_left) || preferences.getBoolean("rtlSettings", false);

        // There is one slot per column, indexed like the columns list.
        columnTotals = new float[columns.size()];


        this.label = label1;
        this.fileName = label;
    }

    public DocumentTask(Context context,
                        ExportCallback listener,
                        String fileName,
                        List<RowModel> rows,
                        List<Column> columns,
                        String currency,
                        int separatorStyle,
                        String title,
                        String subtitle,
                        String details,
                        String note,
                        String text,
                        boolean showHeader,
                        boolean flag,
                        String mode,
                        boolean roundValues)
    {
        this.text = text;
        this.rows = rows;
        this.columns = columns;
        this.fileName = fileName;
        this.listener = listener;
        this.separatorStyle = separatorStyle;
        this.currency = currency;
        this.title = title;
        this.subtitle = subtitle;
        this.details = details;
        this.note = note;
        this.showHeader = showHeader;
        this.flag = flag;
        numberFormat = NumberFormat.getInstance(Locale.getDefault());

        contextRef = new WeakReference<>(context);
        SharedPreferences preferences = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.mode = mode;
        rtl = contextRef.get().getResources().getBoolean(R.bool.is_right_to_left) || preferences.getBoolean("rtlSettings", false);

        columnTotals = new float[columns.size()];
        this.roundValues = roundValues;
    }

    @Override
    protected void onPreExecute()
    {
        if (contextRef.get() != null)
        {
            listener.onExportStart();
            // The preferences are assigned here only if the context is still alive. addHeader
            // reads them, so the header would fail if this was skipped.
            preferences = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
    }

    @Override
    protected Boolean doInBackground(String... voids)
    {
        try
        {
            writeDocument();
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d("CreateDocTask", "populateTableWise: " + e.getMessage());
            return false;
        }
        return true;
    }

    private void writeDocument() throws Exception
    {

        XWPFDocument document = new XWPFDocument();
        // The file name gets ".docx" on API 21 and later, and ".doc" below that. The contents are
        // written the same way either way.
        filePath = AppUtils.exportDirectory + "/" + fileName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filePath += ".docx";
        } else {
            filePath += ".doc";
        }
        // The mode is compared with localized string resources, so callers must pass the same
        // resource text. Any other value exports the single row.
        if (mode.equals(contextRef.get().getString(R.string.table_wise))){
            document = addTableWise(document);
        } else if (mode.equals(contextRef.get().getString(R.string.row_wise))){
            document = addRowWiseTables(document);
        } else {
            document = addRowTable(document, row);
        }

        // The export directory is created only after the document is fully built in memory. A
        // failed mkdirs aborts before any file is opened.
        File file = new File(AppUtils.exportDirectory);
        if (!file.exists()) //noinspection ResultOfMethodCallIgnored
            if (!file.mkdirs())
                throw new Exception("Could not create directory");


        // The stream is closed either way; an exception here goes on to the catch in
        // doInBackground.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            document.write(fos);
        }

    }

    private void addText(XWPFParagraph paragraph) {
        // The trailing text is written only when showHeader is set, the same flag that controls
        // the header block.
        if (showHeader) {
            XWPFRun run = paragraph.createRun();
            run.setText(text);
            setRtlDirection(paragraph, text);
        }
    }

    private void addHeader(XWPFDocument document) {
        if (showHeader){
            Boolean disableTitle = preferences.getBoolean("false", false);
            // When no logo path is stored, the logo string resource is used as the file path. A
            // missing file is logged and the header goes on without an image.
            String logo = preferences.getString("no files found", contextRef.get().getString(R.string.logo));

            XWPFParagraph imageHeader = document.createParagraph();
            try (FileInputStream picture = new FileInputStream(logo)) {
                // The logo is embedded at 30 x 30 points, converted to EMU for the drawing size.
                imageHeader.createRun().addPicture(picture, XWPFDocument.PICTURE_TYPE_JPEG, logo, Units.toEMU(30), Units.toEMU(30));
                Log.d("CreateDocTask", ": " + Units.toEMU(1));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (InvalidFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            XWPFParagraph header = document.createParagraph();
            setRtlDirection(imageHeader, title);
            setRtlDirection(header, subtitle);

            // The title and details runs sit in the same paragraph as the logo, after the picture.
            // So the logo and title share one centered line.
            XWPFRun runTitle = imageHeader.createRun();
            runTitle.setBold(true);
            runTitle.setFontSize(30);
            imageHeader.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun runSubTitle = imageHeader.createRun();
            imageHeader.setAlignment(ParagraphAlignment.CENTER);
            // When the title is disabled, both runs stay empty, and only the trailing carriage
            // returns below add spacing.
            if (! disableTitle) {
                runTitle.addTab();
                runTitle.addTab();
                runTitle.setText(title);
                runSubTitle.addTab();
                runSubTitle.addTab();
                runSubTitle.addCarriageReturn();
                runSubTitle.setText(details);
            } else {
                imageHeader.setAlignment(ParagraphAlignment.CENTER);
            }
            // Three line breaks separate the title block from the subtitle paragraph in every
            // case.
            runSubTitle.addCarriageReturn();
            runSubTitle.addCarriageReturn();
            runSubTitle.addCarriageReturn();
            XWPFRun run = header.createRun();
            run.setText(subtitle);
            run.addCarriageReturn();
        }
    }

    private XWPFDocument addRowWiseTables(XWPFDocument document) {
        // Each row gets its own header and table, in list order. Every table ends with a page
        // break, so each record starts on a new page.
        for (int j = 0; j < rows.size(); j++) {
            document = addRowTable(document, rows.get(j));
        }
        return document;
    }

    private XWPFDocument addRowTable(XWPFDocument document, RowModel row) {
        addHeader(document);

        XWPFTable table = document.createTable();
        table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 2, 3, "000000");
        table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 2, 3, "000000");

        CTTbl ctTbl = table.getCTTbl();
        CTTblPr tblPr = ctTbl.getTblPr();

        CTTblWidth tblW;
        if (tblPr.isSetTblW()) {
            tblW = tblPr.getTblW();
        } else {
            tblW = tblPr.addNewTblW();
        }
        // Table width is given in fiftieths of a percent when the type is PCT, so 5000 / 50 = 100%
        // of the text width.
        tblW.setW(new BigInteger("5000"));
        tblW.setType(STTblWidth.PCT);

        // Setting table width to 100%
        tblPr.setTblW(tblW);
        ctTbl.setTblPr(tblPr);
        CTJc cTJc = tblPr.addNewJc();
        cTJc.setVal(STJc.CENTER);
        tblPr.setJc(cTJc);


        // One table row per column: name in the first cell, value in the second
        for (int k = 0; k < columns.size(); k++) {
            Column local = columns.get(k);

            XWPFTableRow tableRow;
            // createTable() already holds one row with one cell. The first column reuses that row,
            // and each later column appends a new row.
            if (k == 0) {
                tableRow = table.getRow(0);
            } else {
                tableRow = table.createRow();
            }
            tableRow.getCell(0).addParagraph().createRun().setText(local.getName());

            XWPFTableCell tableCell;
            // The first row has only one cell, so its value cell has to be created. Rows from
            // createRow() copy the cell count of row 0, so from then on cell 1 already exists.
            if (k == 0) {
                tableCell = tableRow.createCell();
            } else {
                tableCell = tableRow.getCell(1);
            }
            XWPFParagraph paragraph = tableCell.addParagraph();
            XWPFRun run = paragraph.createRun();
            styleCell(local, row, tableCell, run);
            run.setFontSize(10);
            formatCell(local, row, true, run, paragraph);
        }
        XWPFParagraph textParagraph = document.createParagraph();
        addText(textParagraph);

        XWPFParagraph pageBreak = document.createParagraph();
        // This empty paragraph carries the page break after each single-row table.
        pageBreak.setPageBreak(true);
        return  document;
    }

    private XWPFDocument addTableWise(XWPFDocument document) {
        addHeader(document);

        XWPFTable table = document.createTable();
        table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 2, 3, "000000");
        table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 2, 3, "000000");

        CTTbl ctTbl = table.getCTTbl();
        CTTblPr tblPr = ctTbl.getTblPr();

        CTTblWidth tblW;
        if (tblPr.isSetTblW()) {
            tblW = tblPr.getTblW();
        } else {
            tblW = tblPr.addNewTblW();
        }
        tblW.setW(new BigInteger("5000"));
        tblW.setType(STTblWidth.PCT);

        // Setting table width to 100%
        tblPr.setTblW(tblW);
        ctTbl.setTblPr(tblPr);
        CTJc cTJc = tblPr.addNewJc();
        cTJc.setVal(STJc.CENTER);
        tblPr.setJc(cTJc);

        // The header row has to be built before any data row. createRow() sizes each new row from
        // row 0, and getCell(k) below relies on those columns.size() cells existing.
        addHeaderRow(table);

        for (int i = 0; i < rows.size(); i++)
        {
            RowModel rowTemp = rows.get(i);
            HashMap<String, Object> values = rowTemp.getValues();


            //Header Row is done above. Now add all rows in this list to table's new row
            XWPFTableRow tableRow = table.createRow();
            for (int k = 0; k < columns.size(); k++) {
                Column localColumn = columns.get(k);
                RowModel localRow = rows.get(i);

                XWPFTableCell tableCell = tableRow.getCell(k);
                XWPFParagraph paragraph = tableCell.addParagraph();
                XWPFRun run = paragraph.createRun();
                styleCell(localColumn, localRow, tableCell, run);
                applySmallFont(run);
                formatCell(localColumn, localRow, false, run, paragraph);
            }
        }
        calculateFooter();
        addFooterRow(table);
        // This empty paragraph with a line break separates the table from the trailing text.
        XWPFParagraph spacer = document.createParagraph();
        XWPFRun spacerRun = spacer.createRun();
        spacerRun.addCarriageReturn();
        XWPFParagraph textParagraph = document.createParagraph();
        addText(textParagraph);
        return document;
    }

    private void formatCell(Column localColumn, RowModel localRow, boolean shouldAlignLeft, XWPFRun run, XWPFParagraph paragraph) {
        HashMap<String, Object> values = localRow.getValues();
        String value = AppUtils.getColumnValue(values, localColumn.getKey());
        switch (localColumn.getType()){
            case "TIME":
            case "DATEONLY":
                // Left alignment is requested for the two-column single-row layout. There,
                // alignment is left at its default, while table-wise cells are centered,
                // right-aligned or left-aligned by type.
                if (! shouldAlignLeft) {
                    paragraph.setAlignment(ParagraphAlignment.CENTER);
                }
                run.setText(AppUtils.formatDateValue(localColumn.getType(), value));
                break;
            case "CHECKBOX":
                // The checkbox value is true only for the string "true", case-insensitively.
                // Anything else, including null, shows "[]".
                value = (Boolean.parseBoolean(value) ? "[x]" : "[]");
                run.setText(value);
                break;
            case "IMAGE":
            case "DRAW":
                value = AppUtils.getColumnValue(values, localColumn.getKey());
                // Image and drawing values are file paths embedded at 30 x 30 points.
                // Unreadable files are logged and leave the cell empty.
                try (FileInputStream picture = new FileInputStream(value)) {
                    run.addPicture(picture, XWPFDocument.PICTURE_TYPE_PNG, value, Units.toEMU(30), Units.toEMU(30));
                    Log.d("CreateDocTask", ": " + Units.toEMU(1));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (InvalidFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case "INTEGER":
            case "FORMULA":
                // Precision is applied to the shared numberFormat before each numeric cell,
                // because other columns may have changed it.
                AppUtils.setupNumberFormat(localColumn, numberFormat, separatorStyle);
                numberFormat.format(0L);
                double number = AppUtils.getValue(values, columns, formulaEvaluator, localColumn, localColumn.getSubType().getTime());
                value = AppUtils.formatNumber(localColumn, number, numberFormat, currency, rtl, roundValues);
                if (! shouldAlignLeft) {
                    // Numbers are right-aligned in table-wise output so that the digits line up.
                    paragraph.setAlignment(ParagraphAlignment.RIGHT);
                }
                run.setText(value);
                break;
            default:
                if (! shouldAlignLeft) {
                    paragraph.setAlignment(ParagraphAlignment.LEFT);
                }
                run.setText(value);
                break;
        }
        // Direction is set from the final displayed text, e.g. "[x]" or the formatted number, not
        // from the raw value.
        setRtlDirection(paragraph, value);
    }

    /**
     * Styles are resolved per attribute: the cell's own map wins, then the column, then the row.
     * The results go into fields, not locals. A cell with no style map takes the column's style,
     * then the row's.
     */
    private void styleCell(Column columnDef, RowModel row, XWPFTableCell cell, XWPFRun run) {
        Map dataMap =  row.getValues();


        if (dataMap != null)
        {
            HashMap<String, Object> cellStyle = (HashMap) dataMap.get(columnDef.getKey());
            if (cellStyle == null) cellStyle = new HashMap<>();
            bold = (Boolean) cellStyle.get("bold");
            italic = (Boolean) cellStyle.get("italic");
            bgColor = (String) cellStyle.get("bgColor");
            textColor = (String) cellStyle.get("textColor");
            if (bold == null) {
                bold = columnDef.getBold();
            }
            if (italic == null) {
                italic = columnDef.getItalic();
            }
            if (bgColor == null) {
                bgColor = columnDef.getBgColor();
            }
            if (textColor == null) {
                textColor = columnDef.getTextColor();
            }

            if (bold == null) {
                bold = row.getBold();
            }
            if (italic == null) {
                italic = row.getItalic();
            }
            if (bgColor == null) {
                bgColor = row.getBgColor();
            }
            if (textColor == null) {
                textColor = row.getTextColor();
            }
        }
        else{
            bgColor = columnDef.getBgColor();
            textColor = columnDef.getTextColor();
            bold = columnDef.getBold();
            italic = columnDef.getItalic();
            if (bold == null) {
                bold = row.getBold();
            }

            if (italic == null) {
                italic = row.getItalic();
            }
            if (bgColor == null) {
                bgColor = row.getBgColor();
            }
            if (textColor == null) {
                textColor = row.getTextColor();
            }
        }
        // A shading element is added on every call, even when no background colour resolves.
        CTShd tcShd = cell.getCTTc().addNewTcPr().addNewShd();
        // A null bgColor throws here and is swallowed, so the cell stays unshaded. Colours are
        // written as the 6 RGB digits OOXML takes, e.g. "#FF0000" and "#80FF0000" become "FF0000".
        try {
            tcShd.setFill(bgColor.substring(bgColor.length() - 6));
        } catch (Exception e) {
        }
        // Bold and italic are Boolean and may still be null after every fallback. Null is treated
        // as off.
        if (bold != null && bold)
            run.setBold(true);
        if (italic != null && italic)
            run.setItalic(true);
        if (textColor != null) {
            run.setColor(textColor.replace("#", "").substring(Math.max(0, textColor.length() - 7)));
        }
    }


    /**
     * Size 10 is the default. 9 to 15 columns give size 6, and 16 or more give size 4.
     */
    private void applySmallFont(XWPFRun run) {
        run.setFontSize(10);
        if (columns.size() > 8 && columns.size() <= 15) {
            run.setFontSize(6);
        } else if (columns.size() > 15) {
            run.setFontSize(4);
        }
    }

    private void addFooterRow(XWPFTable table) {
        // Like the data rows, the footer row takes its cell count from the header row, so
        // getCell(j) is valid for every column.
        XWPFTableRow tableRow = table.createRow();

        for (int j = 0; j < columns.size(); j++) {

            XWPFTableCell tableCell = tableRow.getCell(j);

            Column column = columns.get(j);
            AppUtils.setupNumberFormat(column, numberFormat, separatorStyle);

            String fin = (String) footerValues.get(columns.get(j).getKey());

            XWPFParagraph paragraph = tableCell.addParagraph();
            setRtlDirection(paragraph, fin);
            XWPFRun cellRun = paragraph.createRun();
            applySmallFont(cellRun);
            cellRun.setText(fin);
        }

    }

    private void addHeaderRow(XWPFTable table) {
        XWPFTableRow headerRow = table.getRow(0);

        for (int i = 0; i < columns.size(); i++) {
            XWPFTableCell tableCell;
            // Cell 0 of the first row comes with createTable(). Every other header cell is
            // appended, which leaves row 0 with columns.size() cells.
            if (i == 0) {
                tableCell = headerRow.getCell(i);
            } else {
                tableCell = headerRow.createCell();
            }
            XWPFParagraph paragraph = tableCell.addParagraph();
            XWPFRun run = paragraph.createRun();
            run.setText(columns.get(i).getName());
            applySmallFont(run);
        }
    }

    /**
     * This builds one footer string per column key, in column order. Columns with noFooter set, or
     * with footer -1, get an empty string. Non-numeric columns also end up empty.
     */
    private void calculateFooter() {
        Log.d("CreateDocTask", "asyncCalcFooter();: START");
        footerValues = new LinkedHashMap<>();
        for (int colPos = 0; colPos < columns.size(); colPos++) {
            Column column = columns.get(colPos);
            String key = column.getKey();
            String type = column.getType();
            Boolean noFooter = column.getNoFooter();
            if (noFooter != null && noFooter || column.getFooter() == -1) {
                footerValues.put(key, "");
                continue;
            }
            AppUtils.setupNumberFormat(column, numberFormat, separatorStyle);
            numberFormat.format(0L);
            float sum = 0;

            // First pass loop / sum
            for (int rowPos = 0; rowPos < rows.size(); rowPos++)
            {
                RowModel row = rows.get(rowPos);
                String strVal;
                double doubVal;
                if (type.equals("INTEGER")) {
                    strVal = AppUtils.getColumnValue(row.getValues(), key);
                    try {
                        // Values that don't parse, such as blanks, are skipped and don't count
                        // toward the sum.
                        float parsed = Float.parseFloat(strVal);
                        sum += parsed;
                    } catch (NumberFormatException e) {
                    }
                } else if (type.equals("FORMULA")) {
                    doubVal = AppUtils.getValue(row.getValues(), columns, formulaEvaluator, column, column.getSubType().getTime());
                    // The worked-out number is summed as it is; an empty or failed result (NaN)
                    // is skipped.
                    if (!Double.isNaN(doubVal)) sum += doubVal;
                }
            }

            // Footer mode 1 shows the average instead of the sum
            if (column.getFooter() == 1) {
                // The sum is divided by all rows, including skipped ones, e.g. 10 + 20 over 3 rows
                // gives 10. With no rows, 0f / 0 gives NaN.
                sum = sum / rows.size();
            }

            if (type.equals("FORMULA")
                    || type.equals("INTEGER")) {
                // The footer is always formatted with rtl false, whatever the document direction
                // is.
                footerValues.put(key, AppUtils.formatNumber(column, String.valueOf(sum), numberFormat, currency, false, roundValues));
            } else {
                footerValues.put(key, "");
            }
        }
    }

    /**
     * The pPr and bidi elements must exist before setVal can be called, so they are created on
     * first use. Direction follows the text: RTL text turns bidi on, anything else turns it off.
     */
    private static void setRtlDirection(XWPFParagraph msgParagraph, String text) {
        if (msgParagraph.getCTP().getPPr() == null)
            msgParagraph.getCTP().addNewPPr();
        if (msgParagraph.getCTP().getPPr().getBidi() == null)
            msgParagraph.getCTP().getPPr().addNewBidi();
        if (AppUtils.isRtlText(text)) {
            msgParagraph.getCTP().getPPr().getBidi().setVal(STOnOff.ON);
        } else {
            msgParagraph.getCTP().getPPr().getBidi().setVal(STOnOff.OFF);
        }
    }

    /**
     * The written file is opened and a completion message is shown; a failed write shows the
     * failure message instead.
     */
    protected void onPostExecute(Boolean param)
    {
        super.onPostExecute(param);
        // Nothing is shown if the context was collected while the export ran.
        if (contextRef.get() == null) return;
        if (listener != null && !param) {
            listener.showMessage(false, contextRef.get().getString(R.string.csv_exp_fil));
        } else if (listener != null) {
            File myFile = new File(filePath);
            AppUtils.openFile(myFile, contextRef, fileName);
            listener.showMessage(true, contextRef.get().getString(R.string.completed));
        }

    }
}
