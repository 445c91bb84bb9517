package quadelia.playwithdb;

/**
 * UI hooks the export task calls on the main thread.
 */
public interface ExportCallback {
    void showMessage(Boolean result, String message);

    /**
     * This exporter never reports progress.
     */
    void updateProgress(Integer[] values);

    void onExportStart();
}
