package quadelia.playwithdb;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** A plain message with an OK button. */
public class MessageDialog {

    public static void showMessage(Activity activity, String message) {
        // A missing or finishing activity can't host a dialog, so the message is dropped.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
