package quadelia.playwithdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.utilities.FormulaEvaluator;

/**
 * Background task that builds a PDF of the table rows. The result code is 0 when the PDF was
 * written and 1 on any failure; reportResult also handles 2, which this class never returns.
 */
class PdfTableExporter extends AsyncTask<String, Integer, Integer> {

    String logTag = "LogsPdfTable";
    private final int orientation;
    private String fileName, footer, header, subtitle, logoSetting;
    private boolean showTitle, showDate;
    private Document document;
    private List<BaseFont> fonts;
    private FontSelector headerFontSelector, bodyFontSelector;
    private HashMap<String, String> footers;
    private FormulaEvaluator formulaEvaluator = new FormulaEvaluator();
    private String note;
    private String outputPath;
    /**
     * Held weakly so a finished task does not keep an Activity alive. Callers check for null
     * before touching UI, but the constructor and generatePdf dereference it without a check.
     */
    private WeakReference<Context> contextRef;
    private List<Column> columns, sourceColumns;
    private List<RowModel> rows;
    private String bgColor, textColor;
    /**
     * Per-cell style state, reset to null after every cell in addRow. Nulls mean "not customized"
     * and fall through column and row defaults.
     */
    private Boolean bold, italic;
    private String tableName, tableKey, currency;
    private SharedPreferences prefs;
    private boolean roundValues, showTotals;
    private int separatorStyle;
    private float[] columnWidths;
    private NumberFormat numberFormat;
    public boolean rightToLeft;
    private static Font boldFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
    private final ExportCallback callback;

    @Override
    protected Integer doInBackground(String... strings) {
        return generatePdf(strings);
    }

    @Override
    protected void onPostExecute(Integer result) {
        reportResult(result);
    }

    /**
     * sourceColumn is the unreversed column list passed to formula evaluation; columns is the
     * displayed order and is reversed when right to left.
     */
    PdfTableExporter(ExportCallback callback, Context context, String tableName, int orientation, String fileName,
                     List<RowModel> rows, List<Column> sourceColumn, List<Column> columns, String tableKey, String header,
                     String subtitle, String footer, String logoSetting, boolean showTitle, String note, boolean showDate, boolean showTotals, boolean roundValues) {
        contextRef = new WeakReference<>(context);

        this.tableName = tableName;
        this.fileName = fileName;
        this.tableKey = tableKey;
        this.orientation = orientation;
        this.sourceColumns = sourceColumn;
        this.footer = footer;
        this.header = header;
        this.subtitle = subtitle;
        this.logoSetting = logoSetting;
        this.showTitle = showTitle;
        this.note = note;
        this.showDate = showDate;
        this.showTotals = showTotals;
        this.roundValues = roundValues;
        this.rows = rows;

        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        // Needs a live context here, since get() is dereferenced directly; construct this only
        // while the context is alive.
        prefs = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);

        rightToLeft = contextRef.get().getResources().getBoolean(R.bool.is_right_to_left)
                || prefs.getBoolean("rtlSettings", false);

        // copy the columns so that reversing them does not change the caller's list
        ArrayList<Column> rtlColumns = new ArrayList<>(columns);
        // In right-to-left mode every index-based loop below works on the reversed list, so column
        // i is counted from the right.
        if (rightToLeft) Collections.reverse(rtlColumns);
        this.columns = rtlColumns;

        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (contextRef.get() != null) callback.onExportStart();
    }

    protected void reportResult(Integer result) {

        if (contextRef.get() != null) {

            // Unknown codes show nothing; 2 expects outputPath to have been set by generatePdf.
            switch (result) {
                case 0:
                    // pdf is created
                    AppUtils.sharePdf(new File(outputPath), contextRef, tableName);
                    callback.showMessage(null, contextRef.get().getString(R.string.pdf_exp));
                    break;
                case 1:
                    // Error
                    callback.showMessage(null, contextRef.get().getString(R.string.csv_exp_fil));
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Export failed"));
                    FirebaseCrashlytics.getInstance().log("Table name : +" + tableName + "\nTableKey : " + tableKey);
                    break;
                case 2:
                    AppUtils.openFile(new File(outputPath), contextRef, tableName);
                    callback.showMessage(null, contextRef.get().getString(R.string.pdf_saved) +
                            "TableNotes" + contextRef.get().getString(R.string.internal_storage_folder));
                    break;
            }
        }
    }

    private void initFonts() {
        fonts = loadFonts();

        // FontSelector picks, per glyph, the first added font that contains it. The order in
        // loadFonts therefore decides which script wins when several fonts cover a character.
        headerFontSelector = new FontSelector();
        for (BaseFont baseFont : fonts) {
            Font font = new Font(baseFont, 12, Font.BOLD);
            headerFontSelector.addFont(font);
        }

        bodyFontSelector = new FontSelector();
        for (BaseFont baseFont : fonts) {
            Font font = new Font(baseFont, 12);

            // set color only if the column text color is customized
            if (textColor != null && !textColor.equals("#87000000"))
                font.setColor(new BaseColor(Color.parseColor(textColor)));

            font.setStyle(Font.NORMAL);
            applyStyle(bold, italic, font);

            bodyFontSelector.addFont(font);
        }
    }

    private List<BaseFont> loadFonts() {
        List<BaseFont> fonts = new ArrayList<>();

        // Order matters for FontSelector fallback: earlier fonts are preferred per glyph. Missing
        // or failing fonts are skipped, so the list may come back empty.
        String[] fontLinks = {
                "assets/fonts/OldStandard-Regular.ttf",
                "assets/fonts/NotoNaskhArabic-Regular.ttf",
                "assets/fonts/fontawesome-webfont.ttf",
                "assets/fonts/Lohit-Devanagari.ttf",
                "assets/fonts/BalooThambi-Regular.ttf",
        };

        for (String fontLink : fontLinks) {
            try {
                BaseFont baseFont = loadFont(fontLink);
                if (baseFont == null) {
                    Log.d(logTag, "initFont: Font" + fontLink + " does not exist");
                } else {
                    fonts.add(baseFont);
                }
            } catch (Exception e) {
                Log.d(logTag, "Failure when trying to load font " + fontLink);
            }
        }
        AppUtils.registerFonts(fonts);
        return fonts;
    }

    private BaseFont loadFont(String textFontLink) throws DocumentException, IOException {
        // Fonts are looked up as class-path resources rather than through AssetManager, so the
        // paths include the "assets/" prefix.
        URL textUrl = getClass().getClassLoader().getResource(textFontLink);
        if (textUrl == null) return null;

        String textFontPath = textUrl.toExternalForm();
        // TrueType collections need an index suffix for iText to pick a face; ",0" selects the
        // first font in the collection.
        if (textFontLink.toLowerCase().endsWith(".ttc")) textFontPath += ",0";

        // IDENTITY_H with embedding is needed for non-Latin scripts such as Arabic and Devanagari
        // to render. Subsetting keeps the file small by embedding only the glyphs used.
        BaseFont textFont = BaseFont.createFont(textFontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        textFont.setSubset(true);
        return textFont;
    }

    private static void setMetadata(Document document, String title) {
        // Double quotes are stripped from the title before it goes into the document info.
        document.addTitle(title.replaceAll("\"", ""));
        document.addSubject("PDF created in Table Notes android app");
        document.addKeywords("Table notes, PDF");
        document.addAuthor("Table notes");
        document.addCreator("Table notes");
        document.addCreationDate();
        document.addHeader("header", title.replaceAll("\"", ""));
    }

    /**
     * Creates the PDF table using iText
     *
     * @param document document
     * @param widthMm  total relative width of the columns
     * @throws DocumentException :
     */
    private void addTable(Document document, float widthMm) throws DocumentException {
        // Add column for the sr.No
        int tableColumns = columns.size() + 1;

        PdfPTable table = new PdfPTable(tableColumns);

        // tableWidth is computed only for logging; layout uses setWidthPercentage(95) and the
        // relative widths.
        float conversionFactorPixMm = PageSize.A4.getWidth() / 25;
        float tableWidth = conversionFactorPixMm * widthMm;
        Log.d(logTag, "table width: " + tableWidth);

        columnWidths = new float[tableColumns];

        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.setWidthPercentage(95);


        configureColumns(table, columnWidths);

        // The "is_desc_tru" preference prints rows last to first. The serial number still comes
        // from the row's own index, so numbers run downward.
        if (prefs.getBoolean("is_desc_tru", false)) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                addRow(i, table);
            }
        } else {
            for (int i = 0; i < rows.size(); i++) {
                addRow(i, table);
            }
        }
        addFooter(table, document);
    }

    private void configureColumns(PdfPTable table, float[] columnWidths) throws DocumentException {

        // set the width of the sr. no column
        boolean hideSrNo = prefs.getBoolean("hide_sr_no", false);
        if (rightToLeft) {
            // When hideSrNo is set, the serial slot stays 0f in the widths array, but a serial
            // cell is still added to every row.
            if (!hideSrNo) columnWidths[this.columns.size()] = 1.2f;
            for (int i = this.columns.size() - 1; i > -1; i--) {
                if (this.columns.get(i).getType().equals("IMAGE") || this.columns.get(i).getType().equals("DRAW")) {
                    // Relative widths: image and draw columns get about twice the base share. For
                    // example, with 4 columns a text column is 9.5/4+1 = 3.375, an image column is
                    // 18/4+1 = 5.5, and each is then multiplied by the column's size factor.
                    columnWidths[i] = (18f / (float) this.columns.size()) + 1f;
                } else {
                    columnWidths[i] = (9.5f / (float) this.columns.size()) + 1f;
                }

                String size = this.columns.get(i).getSize();
                if (size == null) size = "1";

                // Size is a numeric string; a non-numeric value throws NumberFormatException,
                // which generatePdf turns into result 1.
                columnWidths[i] = columnWidths[i] * Float.parseFloat(size);
            }
        } else {
            if (!hideSrNo) columnWidths[0] = 1.2f;
            for (int i = 1; i < this.columns.size() + 1; i++) {

                if (this.columns.get(i - 1).getType().equals("IMAGE") || this.columns.get(i - 1).getType().equals("DRAW")) {
                    columnWidths[i] = (18f / (float) this.columns.size()) + 1f;
                } else {
                    columnWidths[i] = (9.5f / (float) this.columns.size()) + 1f;
                }

                String size = this.columns.get(i - 1).getSize();
                if (size == null) size = "1";
                columnWidths[i] = columnWidths[i] * Float.parseFloat(size);
            }
        }

        // Must be called after every slot is filled; the array length has to equal the table's
        // column count.
        table.setWidths(columnWidths);

        // Add the header
        if (!rightToLeft) {
            Phrase srNoPhrase = headerFontSelector.process("");

            PdfPCell cell = new PdfPCell(srNoPhrase);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));
            table.addCell(cell);
        }

        for (int i = 0; i < this.columns.size(); i++) {
            String columnName = this.columns.get(i).getName();

            Phrase columnPhrase = headerFontSelector.process(columnName);
            PdfPCell cell = new PdfPCell(columnPhrase);
            if (AppUtils.isRtlText(columnName))
                cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));
            cell.setPadding(2);
            table.addCell(cell);
        }

        if (rightToLeft) {
            Phrase srNoPhrase = headerFontSelector.process("");

            PdfPCell cell = new PdfPCell(srNoPhrase);
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));
            table.addCell(cell);
        }

        // Repeats the header row on every page the table spans.
        table.setHeaderRows(1);
    }

    /**
     * Adds the totals row to the table and the table to the document
     */
    private void addFooter(PdfPTable table, Document document) throws DocumentException {

        // The totals row is only added if at least one INTEGER or FORMULA column exists.
        boolean shouldAddFooter = false;
        for (int i = 0; i < columns.size(); i++) {
            if (this.columns.get(i).getType().equals("INTEGER") || this.columns.get(i).getType().equals("FORMULA")) shouldAddFooter = true;
        }

        // Add data in the footer
        if (!rightToLeft) {
            Font footerFont = new Font(Font.FontFamily.HELVETICA, 10);
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));

            table.addCell(cell);

            if (showTotals && shouldAddFooter) {
                // A plain selector, as bodyFontSelector still has the last data cell's colour
                // and style.
                FontSelector footerFontSelector = new FontSelector();
                for (BaseFont baseFont : fonts) footerFontSelector.addFont(new Font(baseFont, 12));

                for (int i = 0; i < columns.size(); i++) {

                    // footers holds one entry per column key (possibly ""), so get() returns a
                    // value for every displayed column.
                    PdfPCell custom = new PdfPCell(new Phrase(footerFontSelector.process(footers.get(columns.get(i).getKey()))));

                    custom.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    custom.setPadding(2);
                    table.addCell(custom);
                }
            }
            document.add(table);

        } else {

            if (showTotals && shouldAddFooter) {

                for (int i = 0; i < columns.size(); i++) {

                    Phrase columnPhrase = headerFontSelector.process(footers.get(columns.get(i).getKey()));
                    PdfPCell cell = new PdfPCell(columnPhrase);

                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setPadding(2);
                    table.addCell(cell);
                }
            }
            Font totalFont = new Font(Font.FontFamily.HELVETICA, 10);
            PdfPCell cell = new PdfPCell(new Phrase(contextRef.get().getString(R.string.total), totalFont));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));

            table.addCell(cell);
            document.add(table);
        }
    }

    /**
     * Adds data to the table
     *
     * @param rowIndex row index
     * @param table    table to which data is to be added
     */
    private void addRow(int rowIndex, PdfPTable table) {
        HashMap<String, Object> row = rows.get(rowIndex).getValues();
        // The same values map as row, but raw-typed so per-cell style maps can be pulled out with
        // a cast below.
        Map rowValues = rows.get(rowIndex).getValues();
        int i, j;
        // index of the sr.no column: -1 for left to right, the last one for right to left
        int sr_coumn;

        // The loop walks visual cell positions. Left to right, i starts at -1 for the serial cell
        // and then runs over 0..size-1. Right to left, i runs 0..size-1 and then size for the
        // serial cell. For example, with 3 columns LTR gives -1,0,1,2 and RTL gives 0,1,2,3.
        if (rightToLeft) {
            i = 0;
            j = columns.size() + 1;
            sr_coumn = j - 1;
        } else {
            j = columns.size();
            i = -1;
            sr_coumn = -1;
        }

        while (i < j) {
            if (i != sr_coumn && (columns.get(i).getType().equals("IMAGE") || columns.get(i).getType().equals("DRAW"))) {
                Column column = columns.get(i);

                String imagePath = AppUtils.getColumnValue(row, column.getKey());

                PdfPCell imageCell;
                // The image file name is mapped to the key under which a shared URL may be stored
                // in "shared_url" preferences.
                String urlShareKey = AppUtils.getFileKey(imagePath.substring(imagePath.lastIndexOf("/") + 1));
                try {
                    byte[] bytes = AppUtils.getImageBytes(new File(imagePath), 360);

                    if (bytes != null) {
                        Image image = Image.getInstance(bytes);
                        Log.d(logTag, "column width: " + columnWidths[i]);
                        image.setAlignment(Element.ALIGN_CENTER);

                        // Images take only the column's background; the row-level and per-cell
                        // colors are not consulted here.
                        if (bgColor == null) bgColor = column.getBgColor();

                        imageCell = new PdfPCell(image);
                        imageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        imageCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        imageCell.setPadding(2);
                        imageCell.setBackgroundColor(bgColor == null ?
                                new BaseColor(Color.parseColor("#ffffff")) :
                                new BaseColor(Color.parseColor(bgColor)));

                        SharedPreferences prefs = contextRef.get().getSharedPreferences("shared_url", Context.MODE_PRIVATE);
                        String url_stored = prefs.getString(urlShareKey, null);
                        if (url_stored != null) {
                            imageCell.setCellEvent(new LinkCellEvent(url_stored));
                        }
                        // The image is scaled after being put in the cell; the cell holds the
                        // image object, so the scale still applies at layout.
                        if (columns.size() < 5) {
                            image.scaleToFit(100f, 100f);
                        } else if (columns.size() >= 5) {
                            image.scaleToFit(75f, 75f);
                        }
                        table.addCell(imageCell);
                    } else {
                        imageCell = new PdfPCell();
                        imageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        imageCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        table.addCell(imageCell);
                    }
                } catch (IOException e) {
                    // An image that cannot be read or turned into an element leaves its cell
                    // empty, so the row keeps one cell per column.
                    table.addCell(new PdfPCell());
                } catch (BadElementException e) {
                    e.printStackTrace();
                    table.addCell(new PdfPCell());
                }
            } else {
                // For the serial cell, strData stays the 1-based row number.
                String strData = rowIndex + 1 + "";
                if (i != sr_coumn) {

                    Column column = columns.get(i);
                    String type = column.getType();
                    strData = AppUtils.formatDateValue(type, AppUtils.getColumnValue(row, column.getKey()));

                    AppUtils.setupNumberFormat(columns.get(i), numberFormat,
                            separatorStyle);
                    // A format(0) call is made after configuring, before use.
                    numberFormat.format(0);

                    if (type.equals("FORMULA")) {
                        Column formulaColumn = columns.get(i);

                        String aggregation = AppUtils
                                .evaluateFormula(rowValues, sourceColumns,
                                        formulaEvaluator, formulaColumn, formulaColumn.getSubType().getTime());

                        strData = AppUtils.formatNumber(formulaColumn, aggregation, numberFormat,
                                currency, rightToLeft, roundValues);
                    }

                    String keyName = column.getKey();
                    RowModel rowModel = rows.get(rowIndex);
                    if (rowValues != null) {
                        // Per-cell styling is stored inside the row values under the column key as
                        // a map. Precedence is cell, then column, then row; a cell with no map
                        // takes the column's style, then the row's.
                        HashMap<String, Object> map = (HashMap<String, Object>) rowValues.get(keyName);
                        if (map == null) map = new HashMap<>();
                        bold = (Boolean) map.get("bold");
                        italic = (Boolean) map.get("italic");
                        bgColor = (String) map.get("bgColor");
                        textColor = (String) map.get("textColor");

                        if (bold == null) bold = column.getBold();
                        if (italic == null) italic = column.getItalic();
                        if (bgColor == null) bgColor = column.getBgColor();
                        if (textColor == null) textColor = column.getTextColor();

                        if (bold == null) bold = rowModel.getBold();
                        if (italic == null) italic = rowModel.getItalic();
                        if (bgColor == null) bgColor = rowModel.getBgColor();
                        if (textColor == null) textColor = rowModel.getTextColor();
                    } else {

                        bgColor = column.getBgColor();
                        textColor = column.getTextColor();
                        bold = column.getBold();
                        italic = column.getItalic();

                        if (bold == null) bold = rowModel.getBold();
                        if (italic == null) italic = rowModel.getItalic();
                        if (bgColor == null) bgColor = rowModel.getBgColor();
                        if (textColor == null) textColor = rowModel.getTextColor();
                    }

                    if (type.equals("CHECKBOX"))
                        if (Boolean.parseBoolean(strData))
                            strData = contextRef.get().getString(R.string.checkbox_true);
                        else
                            strData = contextRef.get().getString(R.string.checkbox_false);

                }

                // The selector is rebuilt for each cell because font color and style are fixed per
                // Font instance, and each cell can have its own.
                bodyFontSelector = new FontSelector();
                for (BaseFont baseFont : fonts) {
                    Font font = new Font(baseFont, 12);

                    // set color only if the column text color is customized
                    if (textColor != null && !textColor.equals("#87000000"))
                        font.setColor(new BaseColor(Color.parseColor(textColor)));

                    font.setStyle(Font.NORMAL);
                    applyStyle(bold, italic, font);

                    bodyFontSelector.addFont(font);
                }

                PdfPCell cell = new PdfPCell(new Phrase(bodyFontSelector.process(strData)));

                cell.setBackgroundColor(bgColor == null ?
                        new BaseColor(Color.parseColor("#ffffff")) :
                        new BaseColor(Color.parseColor(bgColor)));

                cell.setPadding(2);

                if (Patterns.WEB_URL.matcher(strData).matches())
                    cell.setCellEvent(new LinkCellEvent(strData));

                // Excludes the serial cell. In right-to-left mode the serial index equals
                // columns.size(), so this bound also guards get(i).
                if ((i < columns.size() && i != -1)) {
                    Column column = columns.get(i);
                    if (columns.get(i).getType().equals("MAP")) {
                        String geoUri = "http://maps.google.co.in/maps?q=" + Uri.encode(strData);

                        cell.setCellEvent(new LinkCellEvent(geoUri));
                    }

                    int columnAlignLocal = column.getAlignment();

                    if (columnAlignLocal == 0) {
                        switch (column.getType()) {
                            case "INTEGER":
                            case "FORMULA":
                                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                if (rightToLeft)
                                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                break;
                            case "DATEONLY":
                            case "TIME":
                            case "CHECKBOX":
                            case "IMAGE":
                            case "DRAW":
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                break;
                            case "STRING":
                            case "SELECT":
                                if (AppUtils.isRtlText(strData)) cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
                                break;
                        }
                    } else {
                        if ((column.getType().equals("INTEGER") || column.getType().equals("FORMULA") ||
                                column.getType().equals("DATEONLY") || column.getType().equals("TIME") ||
                                column.getType().equals("SELECT") || column.getType().equals("STRING")) && AppUtils.isRtlText(strData))
                            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
                        // A stored alignment is 1-based, with 0 meaning type default. Subtracting
                        // 1 maps it onto iText's Element alignment constants, which start at 0 for
                        // left.
                        cell.setHorizontalAlignment(--columnAlignLocal);
                    }
                }

                if (i == sr_coumn) {

                    // The serial cell is rebuilt from scratch, which drops the link event and
                    // custom background set above.
                    cell = new PdfPCell(new Phrase(bodyFontSelector.process(strData)));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Extra padding is added only for the first 99 rows; later serial cells get
                    // the default padding.
                    if (rowIndex < 99) cell.setPadding(8);
                    cell.setBackgroundColor(new BaseColor(Color.parseColor("#f0f0f0")));
                }
                cell.setVerticalAlignment(Element.ALIGN_CENTER);
                table.addCell(cell);
            }
            // Resets the style so the next cell does not inherit it. Image cells also rely on
            // this, since they read bgColor first.
            bgColor = null;
            textColor = null;
            bold = null;
            italic = null;

            i++;
        }
    }

    private void applyStyle(Boolean bold, Boolean italic, Font font) {
        // Codes 0 to 3 are none, bold, italic and both; any other code leaves the font as it was.
        switch (AppUtils.getFontStyle(bold, italic)) {
            case 0:
                font.setStyle(Font.NORMAL);
                break;
            case 1:
                font.setStyle(Font.BOLD);
                break;
            case 2:
                font.setStyle(Font.ITALIC);
                break;
            case 3:
                font.setStyle(Font.ITALIC | Font.BOLD);
                break;
        }
    }

    protected Integer generatePdf(String... strings) {
        FileOutputStream out = null;
        try {
            currency = prefs.getString("currency", "$");
            separatorStyle = prefs.getInt("separator", 0);

            calcFooters();


            // This sum mirrors configureColumns but treats every column as text-width and leaves
            // out the serial column. It is used only to choose the page size. For example, 4
            // columns of size 1 give 4 × 3.375 = 13.5, which is A4 portrait.
            float widthMm = 0f;
            for (int i = 1; i < columns.size() + 1; i++) {

                float iWidth = (9.5f / (float) columns.size()) + 1;
                String size = columns.get(i - 1).getSize();
                if (size == null) size = "1";

                widthMm += iWidth * Float.parseFloat(size);
            }
            Log.d(logTag, "doInBackground: " + String.valueOf(widthMm));

            Rectangle rect;
            boolean isLandScape = false;
            // 0 is portrait and 1 is landscape, each growing from A4 up to A0 as the table widens.
            // Any other value means automatic: A4 portrait when narrow, otherwise landscape sizes.
            switch (orientation) {
                case 0:
                    if (widthMm < 19) rect = PageSize.A4;
                    else if (widthMm >= 19 && widthMm < 25) rect = PageSize.A3;
                    else if (widthMm >= 25 && widthMm < 29) rect = PageSize.A2;
                    else if (widthMm >= 29 && widthMm < 33) rect = PageSize.A1;
                    else rect = PageSize.A0;
                    break;

                case 1:
                    isLandScape = true;
                    if (widthMm < 25) rect = PageSize.A4.rotate();
                    else if (widthMm >= 25 && widthMm < 29) rect = PageSize.A3.rotate();
                    else if (widthMm >= 29 && widthMm < 33) rect = PageSize.A2.rotate();
                    else if (widthMm >= 33 && widthMm < 37) rect = PageSize.A1.rotate();
                    else rect = PageSize.A0.rotate();
                    break;

                default:
                    if (widthMm < 19) rect = PageSize.A4;
                    else {
                        isLandScape = true;
                        if (widthMm >= 19 && widthMm < 25) rect = PageSize.A4.rotate();
                        else if (widthMm >= 25 && widthMm < 29) rect = PageSize.A3.rotate();
                        else if (widthMm >= 29 && widthMm < 33) rect = PageSize.A2.rotate();
                        else if (widthMm >= 33 && widthMm < 38) rect = PageSize.A1.rotate();
                        else rect = PageSize.A0.rotate();
                    }
                    break;
            }

            document = new Document(rect);

            File pdfFolder = new File(AppUtils.exportDirectory);
            // check if directory exists or create new directory
            if (!pdfFolder.exists() && !pdfFolder.mkdirs()) {
                // unable to create folder
                Log.e(logTag, "doInBackground: could create directory");
                // Returning 1 before any file is created leaves outputPath null; result 1 does not
                // read it.
                return 1;
            }

            // Fonts must be loaded before anything is added, because the header, paragraphs and
            // table all take the fonts list.
            initFonts();

            outputPath = AppUtils.exportDirectory + "/" + fileName + ".pdf";

            out = new FileOutputStream(new File(outputPath));
            PdfWriter.getInstance(document, out);
            document.open();
            document.newPage();
            // A blank chunk makes sure the page has content before the header is added.
            document.add(new Chunk(" "));

            // The logo is shown unless the setting equals the default "logo" string resource.
            boolean showImage = !logoSetting.equals(contextRef.get().getString(R.string.logo));

            AppUtils.addHeader(isLandScape, document, showTitle, showDate, showImage, rightToLeft, logoSetting, header, footer, fonts);

            AppUtils.addTextParagraph(document, subtitle, fonts);

            AppUtils.addTextParagraph(document, tableName.toUpperCase(Locale.getDefault()), fonts);

            addTable(document, widthMm);

            AppUtils.addTextParagraph(document, note, fonts);

            // Metadata is set just before close, after all content has been added.
            setMetadata(document, tableName);

            document.close();

        } catch (Exception e) {
            // A write that failed part way leaves the file open; it is closed here.
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            FirebaseCrashlytics.getInstance().log(tableKey);
            FirebaseCrashlytics.getInstance().log("Table to PDF do in background error");
            return 1;
        }
        return 0;
    }

    private void calcFooters() {

        Log.d(logTag, "asyncCalcFooter();: START");

        footers = new HashMap<>();
        float footer;

        // loop through all the columns
        for (int i = 0; i < columns.size(); i++) {

            Column column = columns.get(i);
            String columnKey = column.getKey();
            String columnType = column.getType();
            Boolean noFooter = column.getNoFooter();
            // A footer value of -1, or noFooter, blanks the column's total. A value of 1 means
            // average; anything else means sum.
            if ((noFooter != null && noFooter) || column.getFooter() == -1) {
                footers.put(columnKey, "");
                continue;
            }

            footer = 0;
            AppUtils.setupNumberFormat(column, numberFormat, separatorStyle);
            numberFormat.format(0);

            // loop through each row
            for (int j = 0; j < rows.size(); j++) {

                float value;
                RowModel rowData = rows.get(j);
                // only INTEGER and FORMULA columns are summed
                if (columnType.equals("INTEGER")) {
                    String val = AppUtils.getColumnValue(rowData.getValues(), columnKey);

                    try {
                        // Unparseable cell values are skipped in the sum but still count in the
                        // average's row count. For example, values 4, "x" and 2 average to 6/3 =
                        // 2.
                        value = Float.parseFloat(val);
                        footer += value;
                    } catch (NumberFormatException ignored) {
                    }
                } else if (columnType.equals("FORMULA")) {

                    String aggregation = AppUtils
                            .evaluateFormula(rowData.getValues(), sourceColumns,
                                    formulaEvaluator, column, column.getSubType().getTime());

                    try {
                        value = Float.parseFloat(aggregation);
                        footer += value;
                    } catch (NumberFormatException ignored) {
                    }

                }
            }

            // With zero rows this is 0/0, which gives NaN in float; that value is passed to
            // formatNumber as the string "NaN".
            if (column.getFooter() == 1) footer = footer / rows.size(); // calc the average

            if (columnType.equals("FORMULA") || columnType.equals("INTEGER"))
                footers.put(columnKey, AppUtils.formatNumber(column, String.valueOf(footer),
                        numberFormat, currency, false, roundValues));
            else footers.put(columnKey, "");

        }
    }
}
