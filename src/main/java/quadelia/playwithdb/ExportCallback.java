package quadelia.playwithdb;

/**
 * UI hooks the export task calls on the main thread.
 */
public interface ExportCallback {
    void showMessage(Boolean result, String message);

    /**
     * Only the Excel import reports progress: values[0] counts its rows from 0. The exports
     * report none.
     */
    void updateProgress(Integer[] values);

    void onExportStart();
}
