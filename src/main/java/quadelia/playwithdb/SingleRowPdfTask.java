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
import java.util.List;
import java.util.Locale;

import quadelia.playwithdb.models.Column;
import quadelia.playwithdb.models.RowModel;

/**
 * Writes one row of a table to an A4 PDF in the background; returns 0 on success and 1 on failure.
 */
public class SingleRowPdfTask extends AsyncTask<String, Void, Integer> {
    private static Font titleFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
    private static final String TAG = "LogsPdfTable";
    private final boolean rightToLeft;
    private WeakReference<Context> contextRef;
    private String tableName;
    private List<BaseFont> fonts;
    private quadelia.playwithdb.utilities.FormulaEvaluator pdfHelper = new quadelia.playwithdb.utilities.FormulaEvaluator();
    private List<Column> columns;
    private NumberFormat numberFormat;
    private String fileName;
    private String outputPath;
    private boolean hasImages;
    private int separatorStyle;
    private String currency;
    private boolean includeHeader;
    private String language;
    private String separator;
    private String dateFormat;
    private String timeFormat;
    private boolean includeFooter;
    private String numberSeparator;
    private String tableKey;
    private boolean roundValues;
    private int pageMode;
    private List<Column> columnDefinitions;
    private RowModel row;
    private final ExportCallback exportCallback;
    private FontSelector smallFontSelector;
    private FontSelector largeFontSelector;

    protected Integer doInBackground(String... names) {
        return  createPdf(names);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        deliverResult(integer);
    }

    SingleRowPdfTask(ExportCallback callback, Context context, String tableName, int pageMode, String filename, RowModel row,
                     List<Column> columns, List<Column> columnDefinitions,
                     String tableKey,
                     String currency,
                     int separatorStyle,
                     String dateFormat,
                     String timeFormat,
                     String language,
                     String separator,
                     boolean includeHeader,
                     String numberSeparator,
                     boolean includeFooter,
                     boolean roundValues) {
        contextRef = new WeakReference<>(context);
        this.tableName = tableName;
        this.tableKey=tableKey;
        this.columns = columns;
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        fileName = filename;
        this.separatorStyle=separatorStyle;
        this.currency=currency;
        this.includeHeader=includeHeader;
        this.language=language;
        this.separator=separator;
        this.dateFormat=dateFormat;
        this.timeFormat=timeFormat;
        this.includeFooter=includeFooter;
        this.numberSeparator=numberSeparator;
        this.roundValues=roundValues;
        this.pageMode=pageMode;
        this.row=row;
        this.columnDefinitions=columnDefinitions;
        exportCallback=callback;
        SharedPreferences prefs = contextRef.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Right-to-left layout applies if either the resource flag or the saved setting is on.
        rightToLeft=contextRef.get().getResources().getBoolean(R.bool.is_right_to_left) || prefs.getBoolean("rtlSettings", false);
    }

    @Override
    protected void onPreExecute() {
        if (contextRef.get() != null)
            exportCallback.onExportStart();
    }

    /**
     * Result 2 opens a saved file; createPdf itself only returns 0 or 1.
     */
    protected void deliverResult(Integer result) {
        if (contextRef.get() != null) {
            switch (result) {
                case 1:
                    exportCallback.showMessage(null, contextRef.get().getString( R.string.csv_exp_fil));
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(contextRef.get().getString(R.string.csv_exp_fil)));
                    FirebaseCrashlytics.getInstance().log("Table name : +" + tableName + "\nTableKey : " + tableKey);
                    break;
                case 0:
                    AppUtils.sharePdf(new File(outputPath), contextRef,tableName);
                    exportCallback.showMessage(null,contextRef.get().getString(R.string.pdf_exp));
                    break;
                case 2:
                    AppUtils.openFile(new File(outputPath), contextRef,tableName);
                    exportCallback.showMessage(null,contextRef.get().getString(R.string.pdf_saved)+"TableNotes"+contextRef.get().getString(R.string.internal_storage_folder));
                    break;
            }
        }
    }

    private static void addMetadata(Document document, String tableName) {
        // Double quotes are removed from the title and header values.
        document.addTitle(tableName.replaceAll("\"",""));
        document.addSubject("PDF created in Table Notes android app");
        document.addKeywords("Table notes, PDF");
        document.addAuthor("Table notes");
        document.addCreator("Table notes");
        document.addCreationDate();
        document.addHeader("header",tableName.replaceAll("\"",""));
    }

    private List<BaseFont> loadFonts() {
        final List<BaseFont> out = new ArrayList<>();
        // Fonts are loaded from the classpath; any that are missing or fail to load are skipped,
        // so the list may be shorter or empty.
        final String[] fontNames = {
                "assets/fonts/OldStandard-Regular.ttf",
                "assets/fonts/NotoNaskhArabic-Regular.ttf",
                "assets/fonts/fontawesome-webfont.ttf",
                "assets/fonts/Lohit-Devanagari.ttf",
                "assets/fonts/BalooThambi-Regular.ttf"
        };
        for (String name : fontNames) {
            try {
                BaseFont font = loadFont(name);
                if (font == null) {
                    Log.d(TAG, "initFont: Font" + name + " does not exist");
                } else {
                    out.add(font);
                }
            } catch (Exception exception) {
                Log.d(TAG, "Failure when trying to load font " + name);
            }
        }
        AppUtils.registerFonts(out);
        return out;
    }

    private BaseFont loadFont(String name) throws DocumentException, IOException {
        ClassLoader cl = getClass().getClassLoader();
        final URL msFontUrl = cl.getResource(name);
        if (msFontUrl == null) {
            return null;
        }
        String msFontFilePath = msFontUrl.toExternalForm();
        if (name.toLowerCase().endsWith(".ttc")) {
            // TrueType collections need a face index; ",0" picks the first face.
            msFontFilePath += ",0";
        }
        // Identity-H encoding with embedding allows non-Latin scripts; subsetting embeds only the
        // glyphs used.
        BaseFont font = BaseFont.createFont(msFontFilePath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        font.setSubset(true);
        return font;
    }

    protected Integer createPdf(String... params) {

        FileOutputStream out = null;
        try {
            fonts = loadFonts();
            Rectangle rect;
            boolean isLandscape=false;
            // Page mode 1 is rotated A4 with isLandscape set to true; every other value gives
            // upright A4.
            switch (pageMode){
                case 1:
                    rect=PageSize.A4.rotate();
                    isLandscape=true;
                    break;
                case 0:
                    rect=PageSize.A4;
                    break;
                default:
                    rect=PageSize.A4;
            }
            Document document = new Document(rect);
            File pdf = new File(AppUtils.exportDirectory);
            if (!pdf.exists()) {
                if (!pdf.mkdirs()) {
                    Log.e(TAG, "doInBackground: could create directory");
                    return 1;
                }
            }
            initFontSelectors();
            outputPath = AppUtils.exportDirectory + "/" + fileName + ".pdf";
            out = new FileOutputStream(new File(outputPath));
            PdfWriter.getInstance(document, out);
            document.open();
            document.newPage();
            // A blank chunk makes sure the page has content before the row is written.
            document.add(new Chunk(" "));
            AppUtils.writeRow(isLandscape,document, currency, separatorStyle, contextRef, columnDefinitions, dateFormat,
                    timeFormat, language, separator, numberSeparator,includeHeader,includeFooter,rightToLeft,fonts,smallFontSelector,largeFontSelector,
                    numberFormat , pdfHelper ,row, columns,roundValues);
            // Metadata is added after the body and before closing.
            addMetadata(document,tableName);
            document.close();
        } catch (Exception e) {
            // A write that failed part way leaves the file open; it is closed here.
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
            // row.getKey() throws if row is null, which would end this handler before returning 1.
            FirebaseCrashlytics.getInstance().log("tableKey" + tableKey+"rowKey" + row.getKey());
            FirebaseCrashlytics.getInstance().log("Single row PDF do in background error");
            return 1;
        }
        return 0;
    }

    private void initFontSelectors() {
        // Loads the fonts again, replacing the list built in createPdf.
        fonts = loadFonts();
        smallFontSelector = new FontSelector();
        // Font order sets fallback priority: each selector uses the first font that has a glyph
        // for a character.
        for (BaseFont font : fonts) {
            Font fo = new Font(font, 8);
            smallFontSelector.addFont(fo);
        }
        largeFontSelector = new FontSelector();
        for (BaseFont font : fonts) {
            Font fo = new Font(font, 10);
            largeFontSelector.addFont(fo);
        }
    }
}
