package quadelia.playwithdb;

/**
 * Reports progress as two counts, a total and a second count.
 */
public interface ProgressCallback {
    public void onProgress(int total, int totalVia);
}
