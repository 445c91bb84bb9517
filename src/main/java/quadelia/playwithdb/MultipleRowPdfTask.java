package quadelia.playwithdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;
import quadelia.playwithdb.utilities.FormulaEvaluator;

/**
 * Builds one PDF in which each row gets its own page, off the main thread; the Integer result
 * tells onPostExecute what to show.
 */
public class MultipleRowPdfTask extends AsyncTask<String, Void, Integer> {
    /**
     * Held weakly so the task does not keep a finished Activity alive; every use after the
     * constructor checks it for null first.
     */
    private final WeakReference<Context> contextRef;
    private final ExportCallback listener;
    private final String tableName;
    private final String currency;
    private final String dateFormat;
    private final String timeFormat;
    private final String separator;
    private final String numberSeparator;
    private final String language;
    private final int pageOrientation;
    private final int separatorStyle;
    private final boolean includeHeader;
    private final boolean roundValues;
    private final boolean includeFooter;
    private final String tableKey;
    private final NumberFormat numberFormat;
    private List<Column> columns;
    private List<Column> footerColumns;
    private HashMap<String, String> footerValues;
    private List<RowModel> rows;
    private String fileName;
    private String filePath;
    private boolean rightToLeft;
    private static Font titleFont = new Font(Font.FontFamily.HELVETICA, 18,
            Font.BOLD);
    private FormulaEvaluator calculator;
    private List<BaseFont> fonts;
    private FontSelector smallFontSelector;
    private FontSelector largeFontSelector;


    @Override
    protected Integer doInBackground(String... params) {
        return generatePdf(params);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        showResult(integer);
    }

    /**
     * Must be called on a thread that has a live context: the constructor reads resources and
     * preferences through it at once.
     */
    MultipleRowPdfTask(ExportCallback callback, Context context, String tableName, int pageOrientation, String fileName,
                       List<RowModel> rows, List<Column> columns, List<Column> calcColumns, String tableKey,
                       String currency, int separatorStyle, String dateFormat, String timeFormat, String language,
                       String separator, String numberSeparator, boolean includeHeader, boolean includeFooter,
                       boolean roundValues) {
        contextRef = new WeakReference<>(context);
        this.tableName = tableName;
        this.tableKey = tableKey;
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        calculator = new FormulaEvaluator();
        this.separatorStyle = separatorStyle;
        this.currency = currency;
        this.includeHeader = includeHeader;
        this.roundValues = roundValues;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.language = language;
        this.separator = separator;
        this.numberSeparator = numberSeparator;
        this.includeFooter = includeFooter;
        this.fileName = fileName;
        this.pageOrientation = pageOrientation;
        this.rows = rows;
        this.footerColumns = calcColumns;
        this.columns = columns;
        this.listener = callback;
        SharedPreferences sharedPrefs = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Right-to-left is on if either the resource says so or the user turned it on in the
        // "settings" preferences.
        rightToLeft = contextRef.get().getResources().getBoolean(R.bool.is_right_to_left);
        rightToLeft = rightToLeft || sharedPrefs.getBoolean("rtlSettings", false);
    }

    @Override
    protected void onPreExecute() {
        if (contextRef.get() == null) {
            return;
        }

        listener.onExportStart();
    }

    /**
     * Codes: 0 means saved, 1 means failed, 2 means share. generatePdf only returns 0 or 1, so the
     * share branch is never reached from this task.
     */
    protected void showResult(Integer integer) {
        if (contextRef.get() == null) {
            return;
        }

        switch (integer) {
            case 0:
                AppUtils.openFile(new File(filePath), contextRef, tableName);
                listener.showMessage(null, contextRef.get().getString(R.string.pdf_saved)
                        + "TableNotes" + contextRef.get().getString(R.string.internal_storage_folder));
                break;
            case 1:
                listener.showMessage(null, contextRef.get().getString(R.string.csv_exp_fil));
                FirebaseCrashlytics.getInstance().recordException(new Throwable(contextRef.get().getString(R.string.csv_exp_fil)));
                // Adds table name and key to the crash report so the failure can be traced to a
                // table.
                FirebaseCrashlytics.getInstance().log("Table name : +" + tableName + "\n" +
                        "TableKey : " + tableKey);
                break;
            case 2:
                AppUtils.sharePdf(new File(filePath), contextRef, tableName);
                listener.showMessage(null, contextRef.get().getString(R.string.pdf_saved) + "TableNotes" +
                        contextRef.get().getString(R.string.internal_storage_folder));
                break;
        }
    }


    /**
     * Double quotes are removed from the table name before it goes into the title and header
     * fields.
     */
    private static void setMetadata(Document document, String tableName) {
        document.addTitle(tableName.replaceAll("\"", ""));
        document.addSubject("PDF created in Table Notes android app");
        document.addKeywords("Table notes, PDF");
        document.addAuthor("Table notes");
        document.addCreator("Table notes");
        document.addCreationDate();
        document.addHeader("header", tableName.replaceAll("\"", ""));
    }


    /**
     * Fonts that are missing or fail to load are only logged and skipped, so the list may end up
     * shorter than the options, or even empty.
     */
    private List<BaseFont> loadFonts() {
        List<BaseFont> baseFonts = new ArrayList<>(1);

        // Order matters: FontSelector tries fonts in the order they are added, so the first font
        // that has a glyph is the one used.
        String[] fontOptions = new String[]{"assets/fonts/OldStandard-Regular.ttf",
                "assets/fonts/NotoNaskhArabic-Regular.ttf",
                "assets/fonts/fontawesome-webfont.ttf",
                "assets/fonts/Lohit-Devanagari.ttf", "assets/fonts/BalooThambi-Regular.ttf"};

        for (String fontOption : fontOptions) {
            try {
                BaseFont extraFont = loadFont(fontOption);
                if (extraFont != null) {
                    baseFonts.add(extraFont);
                } else {
                    Log.d("LogsMultipleRowPdf", "initFont: Font" + fontOption + " does not exist");
                }
            } catch (Exception e) {
                Log.d("LogsMultipleRowPdf", "Failure when trying to load font " + fontOption);
            }
        }

        AppUtils.registerFonts(baseFonts);
        return baseFonts;
    }

    private BaseFont loadFont(String path) throws DocumentException, IOException {
        URL fontUrl = getClass().getClassLoader().getResource(path);

        if (fontUrl == null)
            return null;
        // A .ttc file holds several fonts; iText needs ",0" added to pick the first one.
        final String url = path.toLowerCase().endsWith(".ttc") ? fontUrl.toExternalForm() + ",0" : fontUrl.toExternalForm();
        final BaseFont extraFont = BaseFont
                .createFont(url, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

        // Embed only the glyphs that are used, which keeps the file small.
        extraFont.setSubset(true);
        return extraFont;
    }


    /**
     * Two selectors share one font list: 8 pt for the small text and 10 pt for the large text.
     */
    private void initFontSelectors() {
        this.fonts = loadFonts();
        this.smallFontSelector = new FontSelector();
        for (BaseFont font : fonts) {
            final Font smallFont = new Font(font, 8);
            this.smallFontSelector.addFont(smallFont);
        }
        this.largeFontSelector = new FontSelector();
        for (BaseFont font : fonts) {
            final Font largeFont = new Font(font, 10);

            this.largeFontSelector.addFont(largeFont);
        }
    }

    /**
     * For each footer column, sums the numeric values of every row. Values that do not parse, such
     * as blanks or text, add nothing. Other column types get an empty string.
     */
    private void calculateFooter() {
        Log.d("LogsMultipleRowPdf", "asyncCalcFooter();: START");
        footerValues = new HashMap<>();
        for (int i = 0; i < footerColumns.size(); i++) {
            Column column = footerColumns.get(i);
            String key = column.getKey();
            String type = column.getType();
            double footerValue = 0.0;
            // Formats the column using the shared numberFormat, which is then used again when the
            // total is formatted.
            AppUtils.setupNumberFormat(column, numberFormat, separatorStyle);
            numberFormat.format(0);
            for (int j = 0; j < rows.size(); j++) {
                RowModel rowModel = rows.get(j);
                if (type.equals("INTEGER")) {
                    String values = AppUtils.getColumnValue(rowModel.getValues(), key);
                    try {
                        footerValue = footerValue + Double.parseDouble(values);
                    } catch (NumberFormatException ignored) {
                    }

                } else if (type.equals("FORMULA")) {
                    // Formula cells are worked out again for each row, so the footer total uses
                    // computed values rather than stored ones.
                    String values = AppUtils.evaluateFormula(rowModel.getValues(),
                            footerColumns,
                            calculator,
                            column,
                            column.getSubType().getTime());
                    try {
                        footerValue = footerValue + Double.parseDouble(values);
                    } catch (NumberFormatException ignored) {
                    }

                }
            }

            if (type.equals("FORMULA") || type.equals("INTEGER")) {
                footerValues.put(key, AppUtils.formatNumber(column, String.valueOf(footerValue),
                        numberFormat, currency, rightToLeft, roundValues));
            } else {
                footerValues.put(key, "");
            }
        }
    }

    protected Integer generatePdf(String... params) {
        // The footer must be worked out before any row is written, because writeRow is passed the
        // footer columns.
        calculateFooter();
        Rectangle pagesize = null;
        boolean isLandscape = false;

        // Check for orientation set
        switch (pageOrientation) {
            // 0 is portrait and 1 is landscape; any other value falls back to portrait A4.
            case 0:
                pagesize = PageSize.A4;
                isLandscape = false;
                break;
            case 1:
                pagesize = PageSize.A4.rotate();
                isLandscape = true;
                break;

            default:
                pagesize = PageSize.A4;
        }


        Document document = new Document(pagesize);
        FileOutputStream out = null;

        try {
            File pdfFolder = new File(AppUtils.exportDirectory);
            if (!pdfFolder.exists()) {
                boolean wasSuccessful = pdfFolder.mkdirs();
                if (!wasSuccessful) {
                    Log.e("LogsMultipleRowPdf", "doInBackground: could create directory");
                    return 1;
                }
            }

            // Fonts are loaded here on the background thread, not in the constructor, because they
            // are read from assets.
            initFontSelectors();

            filePath = AppUtils.exportDirectory + "/" + fileName + ".pdf";
            out = new FileOutputStream(new File(filePath));
            PdfWriter.getInstance(document, out);
            document.open();
            // iText refuses to close a document with no content, so a blank chunk keeps an empty
            // row list from failing.
            document.add(new Chunk(" "));
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                RowModel rowModel = rows.get(rowIndex);
                AppUtils.writeRow(isLandscape,
                        document,
                        currency,
                        separatorStyle,
                        contextRef,
                        footerColumns,
                        dateFormat
                        , timeFormat,
                        language,
                        separator,
                        numberSeparator,
                        includeHeader,
                        includeFooter,
                        rightToLeft,
                        fonts,
                        smallFontSelector,
                        largeFontSelector,
                        numberFormat,
                        calculator,
                        rowModel,
                        columns,
                        roundValues);
                // Starts a new page between rows but not after the last one, so no trailing blank
                // page is added.
                if (rowIndex != rows.size() - 1) {
                    document.newPage();
                }
            }

            // The totals of the printed number and formula columns follow on a page of their own.
            document.newPage();
            AppUtils.addTextParagraph(document, contextRef.get().getString(R.string.total), fonts);
            for (Column column : columns) {
                String total = footerValues.get(column.getKey());
                if (total != null && !total.isEmpty()) AppUtils.addTextParagraph(document, column.getName() + ": " + total, fonts);
            }

            // Metadata is added after the content but before close, while the document is still
            // open.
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
            FirebaseCrashlytics.getInstance().log("Multiple Row PDF do in background error");
            return 1;
        }

        return 0;
    }

}
