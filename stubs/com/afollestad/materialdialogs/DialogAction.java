// Stand-in for material-dialogs 0.9.x core, built on androidx AlertDialog (see README).
package com.afollestad.materialdialogs;

/** The three action buttons of a {@link MaterialDialog}. */
public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
