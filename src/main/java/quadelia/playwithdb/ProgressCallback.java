package quadelia.playwithdb;

/**
 * Reports a change as two values, the previous one and the current one.
 */
public interface ProgressCallback {
    public void onProgress(int previous, int current);
}
