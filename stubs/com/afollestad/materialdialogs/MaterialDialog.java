// Stand-in for material-dialogs 0.9.x core, built on androidx AlertDialog (see README).
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A dialog made by {@link Builder}. It is an androidx {@link AlertDialog}: the title, content,
 * and the POSITIVE/NEGATIVE/NEUTRAL buttons are the AlertDialog's own
 * ({@code getButton(DialogInterface.BUTTON_POSITIVE)} …); the input field, the item list and the
 * custom view sit in one vertical body set with {@code setView}.
 */
public class MaterialDialog extends AlertDialog {
    public interface SingleButtonCallback { void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which); }

    public interface ListCallback { void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text); }

    /** onSelection returns true to accept the selection. */
    public interface ListCallbackSingleChoice { boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text); }

    public interface InputCallback { void onInput(@NonNull MaterialDialog dialog, CharSequence input); }

    protected final Builder builder;
    private View customView;
    private EditText input;
    private ListView list;
    private int selectedIndex;

    protected MaterialDialog(Builder b) {
        super(b.context);
        builder = b;
        selectedIndex = b.selectedIndex;
        Context ctx = getContext();
        int pad = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
        if (b.title != null) setTitle(b.title);
        if (b.content != null) setMessage(b.content);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        if (b.inputCallback != null) {
            input = new EditText(ctx);
            if (b.inputType != -1) input.setInputType(b.inputType);
            input.setHint(b.inputHint);
            input.setText(b.inputPrefill);
            if (b.inputPrefill != null) input.setSelection(input.length());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad / 3, pad, 0);
            body.addView(input, lp);
            if (!b.inputAllowEmpty) {
                input.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateInputButton(); }
                    @Override public void afterTextChanged(Editable s) { }
                });
            }
        }
        if (b.items != null) {
            list = new ListView(ctx);
            boolean single = b.singleChoiceCallback != null;
            list.setAdapter(new ArrayAdapter<>(ctx, single ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1, b.items));
            if (single) list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (single && selectedIndex >= 0 && selectedIndex < b.items.size()) list.setItemChecked(selectedIndex, true);
            list.setOnItemClickListener((parent, view, position, id) -> onItemClicked(view, position));
            body.addView(list, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (b.customViewRes != 0) {
            ViewGroup holder = b.wrapInScrollView ? new ScrollView(ctx) : body;
            customView = LayoutInflater.from(ctx).inflate(b.customViewRes, holder, false);
            holder.addView(customView);
            if (holder != body) body.addView(holder);
        }
        if (body.getChildCount() > 0) setView(body);

        // Listeners are bound in onCreate, where the AlertDialog's own ones (which always dismiss)
        // are replaced, so autoDismiss(false) keeps the dialog open.
        if (b.positiveText != null) setButton(BUTTON_POSITIVE, b.positiveText, (DialogInterface.OnClickListener) null);
        if (b.negativeText != null) setButton(BUTTON_NEGATIVE, b.negativeText, (DialogInterface.OnClickListener) null);
        if (b.neutralText != null) setButton(BUTTON_NEUTRAL, b.neutralText, (DialogInterface.OnClickListener) null);
        setCancelable(b.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindButton(BUTTON_POSITIVE, DialogAction.POSITIVE);
        bindButton(BUTTON_NEGATIVE, DialogAction.NEGATIVE);
        bindButton(BUTTON_NEUTRAL, DialogAction.NEUTRAL);
        updateInputButton();
    }

    private void bindButton(int which, final DialogAction action) {
        Button button = getButton(which);
        if (button != null) button.setOnClickListener(v -> onAction(action));
    }

    private void updateInputButton() {
        Button positive = getButton(BUTTON_POSITIVE);
        if (input != null && !builder.inputAllowEmpty && positive != null) positive.setEnabled(input.length() > 0);
    }

    private void onAction(DialogAction which) {
        switch (which) {
            case POSITIVE:
                // A single-choice list without alwaysCall... answers here; false keeps the dialog.
                if (builder.singleChoiceCallback != null && !builder.alwaysCallSingleChoiceCallback
                        && !sendSingleChoice(null)) return;
                if (input != null) builder.inputCallback.onInput(this, input.getText());
                if (builder.onPositive != null) builder.onPositive.onClick(this, which);
                break;
            case NEGATIVE:
                if (builder.onNegative != null) builder.onNegative.onClick(this, which);
                break;
            case NEUTRAL:
                if (builder.onNeutral != null) builder.onNeutral.onClick(this, which);
                break;
        }
        if (builder.autoDismiss) dismiss();
    }

    private void onItemClicked(View view, int position) {
        if (builder.singleChoiceCallback == null) {
            if (builder.listCallback != null) builder.listCallback.onSelection(this, view, position, builder.items.get(position));
            if (builder.autoDismiss) dismiss();
            return;
        }
        int previous = selectedIndex;
        selectedIndex = position;
        if (builder.alwaysCallSingleChoiceCallback && !sendSingleChoice(view)) {
            // Refused: the former choice stays checked.
            selectedIndex = previous;
            if (previous >= 0) list.setItemChecked(previous, true); else list.clearChoices();
            return;
        }
        // Without a positive button a tap is the final answer.
        if (builder.positiveText == null) {
            if (!builder.alwaysCallSingleChoiceCallback && !sendSingleChoice(view)) return;
            if (builder.autoDismiss) dismiss();
        }
    }

    private boolean sendSingleChoice(View view) {
        CharSequence text = selectedIndex >= 0 && selectedIndex < builder.items.size()
                ? builder.items.get(selectedIndex) : null;
        return builder.singleChoiceCallback.onSelection(this, view, selectedIndex, text);
    }

    /** The view inflated from {@link Builder#customView}; exists right after build(). */
    @Nullable public View getCustomView() { return customView; }

    @Nullable public EditText getInputEditText() { return input; }

    /** The item list (items(...)), or null when the dialog has no items. */
    @Override public ListView getListView() { return list; }

    public int getSelectedIndex() { return selectedIndex; }

    public static class Builder {
        protected final Context context;
        protected CharSequence title, content, positiveText, negativeText, neutralText;
        protected SingleButtonCallback onPositive, onNegative, onNeutral;
        protected List<CharSequence> items;
        protected ListCallback listCallback;
        protected ListCallbackSingleChoice singleChoiceCallback;
        protected int selectedIndex = -1;
        protected boolean alwaysCallSingleChoiceCallback;
        @LayoutRes protected int customViewRes;
        protected boolean wrapInScrollView;
        protected int inputType = -1;
        protected CharSequence inputHint, inputPrefill;
        protected boolean inputAllowEmpty = true;
        protected InputCallback inputCallback;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;

        public Builder(@NonNull Context context) { this.context = context; }

        public Builder title(@StringRes int titleRes) { return title(context.getText(titleRes)); }
        public Builder title(@NonNull CharSequence title) { this.title = title; return this; }
        public Builder content(@StringRes int contentRes) { return content(context.getText(contentRes)); }
        public Builder content(@NonNull CharSequence content) { this.content = content; return this; }

        public Builder items(@NonNull Collection collection) {
            items = new ArrayList<>();
            for (Object o : collection) items.add(String.valueOf(o));
            return this;
        }

        public Builder items(@NonNull CharSequence... items) { return items(Arrays.asList(items)); }

        /** Plain list: a tap calls back (and dismisses when autoDismiss). */
        public Builder itemsCallback(@NonNull ListCallback callback) { listCallback = callback; return this; }

        /** Radio list with {@code selectedIndex} checked (-1: none). */
        public Builder itemsCallbackSingleChoice(int selectedIndex, @NonNull ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            singleChoiceCallback = callback;
            return this;
        }

        /** The single-choice callback runs on every tap, not only on the positive button. */
        public Builder alwaysCallSingleChoiceCallback() { alwaysCallSingleChoiceCallback = true; return this; }

        /**
         * This stub accepts a custom view even when content, items or an input are already set.
         * material-dialogs throws IllegalStateException from customView() in those cases.
         */
        public Builder customView(@LayoutRes int layoutRes, boolean wrapInScrollView) {
            customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(@StringRes int res) { return positiveText(context.getText(res)); }
        public Builder positiveText(@NonNull CharSequence text) { positiveText = text; return this; }
        public Builder negativeText(@StringRes int res) { return negativeText(context.getText(res)); }
        public Builder negativeText(@NonNull CharSequence text) { negativeText = text; return this; }
        public Builder neutralText(@StringRes int res) { return neutralText(context.getText(res)); }
        public Builder neutralText(@NonNull CharSequence text) { neutralText = text; return this; }

        public Builder onPositive(@NonNull SingleButtonCallback callback) { onPositive = callback; return this; }
        public Builder onNegative(@NonNull SingleButtonCallback callback) { onNegative = callback; return this; }
        public Builder onNeutral(@NonNull SingleButtonCallback callback) { onNeutral = callback; return this; }

        /** An {@link android.text.InputType} value for the input field. */
        public Builder inputType(int type) { inputType = type; return this; }

        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill,
                             boolean allowEmptyInput, @NonNull InputCallback callback) {
            inputHint = hint;
            inputPrefill = prefill;
            inputAllowEmpty = allowEmptyInput;
            inputCallback = callback;
            return this;
        }

        /** Text field whose content goes to {@code callback} when the positive button is pressed. */
        public Builder input(@Nullable CharSequence hint, @Nullable CharSequence prefill, @NonNull InputCallback callback) {
            return input(hint, prefill, true, callback);
        }

        public Builder cancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        /** false: buttons and list taps only call back; the dialog stays until dismiss(). */
        public Builder autoDismiss(boolean autoDismiss) { this.autoDismiss = autoDismiss; return this; }

        public MaterialDialog build() {
            // An input needs a button to hand its text over.
            if (inputCallback != null && positiveText == null) positiveText = context.getText(android.R.string.ok);
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
