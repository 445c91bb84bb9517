// Stand-in for material-dialogs 0.9.x commons ColorChooserDialog, an androidx DialogFragment over AlertDialog (see README).
package com.afollestad.materialdialogs.color;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.Locale;

/**
 * A grid of twelve preset colours (primary shades, or accent shades in accent mode), each a round
 * swatch whose content description is its "#RRGGBB" value. A tap hands the colour to the host (the
 * parent fragment or the activity, whichever implements {@link ColorCallback}) and dismisses; the
 * done button hands over the current colour (the first swatch, outlined); cancel just dismisses.
 * There is no shade sub-page, so the back button label is kept but never shown.
 */
public class ColorChooserDialog extends DialogFragment {
    public static final String TAG_PRIMARY = "[MD_COLOR_CHOOSER]";
    public static final String TAG_ACCENT = "[MD_COLOR_CHOOSER]";
    public static final String TAG_CUSTOM = "[MD_COLOR_CHOOSER]";
    private static final String ARG_BUILDER = "builder";

    private static final int[] PRIMARY = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFC107,
            0xFFFF5722, 0xFF607D8B};
    private static final int[] ACCENT = {0xFFFF5252, 0xFFFF4081, 0xFFE040FB, 0xFF536DFE,
            0xFF448AFF, 0xFF18FFFF, 0xFF64FFDA, 0xFF69F0AE, 0xFFEEFF41, 0xFFFFD740,
            0xFFFF6E40, 0xFF7C4DFF};

    public interface ColorCallback {
        void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor);
        void onColorChooserDismissed(@NonNull ColorChooserDialog dialog);
    }

    /** The colour chooser shown under {@code tag} in {@code fm}, or null. */
    @Nullable
    public static ColorChooserDialog findVisible(@NonNull FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        return f instanceof ColorChooserDialog ? (ColorChooserDialog) f : null;
    }

    private Builder builder() { return (Builder) requireArguments().getSerializable(ARG_BUILDER); }

    @Nullable
    private ColorCallback callback() {
        if (getParentFragment() instanceof ColorCallback) return (ColorCallback) getParentFragment();
        if (getActivity() instanceof ColorCallback) return (ColorCallback) getActivity();
        // This stub only logs when no host implements ColorCallback, and the colour is dropped.
        // material-dialogs throws IllegalStateException when the chooser's host implements no
        // ColorCallback.
        Log.w("ColorChooserDialog", "host implements no ColorCallback");
        return null;
    }

    private void select(int color) {
        ColorCallback cb = callback();
        if (cb != null) cb.onColorSelection(this, color);
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Builder b = builder();
        Context ctx = requireActivity();
        float density = ctx.getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density), margin = Math.round(8 * density);
        final int[] colors = b.accentMode ? ACCENT : PRIMARY;

        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(4);
        grid.setPadding(margin * 2, margin * 2, margin * 2, 0);
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            View swatch = new View(ctx);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            if (i == 0) circle.setStroke(Math.round(3 * density), Color.DKGRAY);
            swatch.setBackground(circle);
            swatch.setTag(color);
            swatch.setContentDescription(String.format(Locale.US, "#%06X", color & 0xFFFFFF));
            swatch.setOnClickListener(v -> select(color));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, lp);
        }

        final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(b.title).setView(grid)
                .setPositiveButton(b.doneBtn, (d, w) -> select(colors[0]))
                .setNegativeButton(b.cancelBtn, null).create();
        if (b.dynamicButtonColor) {
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colors[0]));
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ColorCallback cb = callback();
        if (cb != null) cb.onColorChooserDismissed(this);
    }

    public static class Builder implements Serializable {
        @StringRes final int title;
        @StringRes int titleSub;
        @StringRes int doneBtn = android.R.string.ok;
        @StringRes int cancelBtn = android.R.string.cancel;
        @StringRes int backBtn = android.R.string.cancel;
        boolean accentMode;
        boolean dynamicButtonColor = true;

        public Builder(@NonNull Context context, @StringRes int title) { this.title = this.titleSub = title; }

        /** Title of the shade sub-page (none here: kept with the others). */
        public Builder titleSub(@StringRes int titleSub) { this.titleSub = titleSub; return this; }
        /** true: accent shades instead of primary ones. */
        public Builder accentMode(boolean accentMode) { this.accentMode = accentMode; return this; }
        public Builder doneButton(@StringRes int text) { doneBtn = text; return this; }
        public Builder cancelButton(@StringRes int text) { cancelBtn = text; return this; }
        public Builder backButton(@StringRes int text) { backBtn = text; return this; }
        /** true: the done button's text takes the current colour. */
        public Builder dynamicButtonColor(boolean enabled) { dynamicButtonColor = enabled; return this; }

        public ColorChooserDialog build() {
            ColorChooserDialog dialog = new ColorChooserDialog();
            Bundle args = new Bundle();
            args.putSerializable(ARG_BUILDER, this);
            dialog.setArguments(args);
            return dialog;
        }

        /** Shows the chooser on the activity's fragment manager, replacing one already shown. */
        public ColorChooserDialog show(@NonNull FragmentActivity activity) {
            FragmentManager fm = activity.getSupportFragmentManager();
            ColorChooserDialog old = findVisible(fm, TAG_PRIMARY);
            if (old != null) old.dismiss();
            ColorChooserDialog dialog = build();
            dialog.show(fm, TAG_PRIMARY);
            return dialog;
        }
    }
}
