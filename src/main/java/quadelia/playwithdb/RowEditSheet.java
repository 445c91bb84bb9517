package quadelia.playwithdb;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import quadelia.playwithdb.models.RowModel;

/**
 * Bottom sheet that shows one row's number and reminder and offers row actions. Every tap closes
 * the sheet and hands the tapped view id to the hosting context.
 */
public class RowEditSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private RowModel rowModel;
    public TextView rowNumberText;
    public RowActionListener listener;
    int position;
    String reminderValue;
    long accessLevel;
    boolean canEdit, isSelfRow;


    private TextView intervalText;
    private ImageView repeatIcon;
    LinearLayout reminderBack;
    private LinearLayout bgColorRow, textColorRow, italicRow, boldRow;
    TextView reminderText;
    private View stylingRow;
    private Button textColorResetButton, bgColorResetButton;

    LinearLayout editRow, deleteRow, duplicateRow, reminderRow, moveRow;
    private long reminderTime, repeatNode, repeatNumber;


    /**
     * All state goes into the arguments bundle so the values survive the fragment being recreated.
     * finalReminderKey and rowModel are read only on click, and the rest are read when the dialog
     * is set up.
     */
    public static RowEditSheet newInstance(boolean canEdit,boolean isSelfRow, long access, String reminderValue, int position, RowModel rowModel, long reminderTime, String finalReminderKey, long finalRepeatNode, long finalRepeatNumber) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rowModel", rowModel);
        bundle.putInt("txtPosition", position);
        bundle.putString("reminder", reminderValue);
        bundle.putLong("reminderLong", reminderTime);
        bundle.putLong("finalRepeatNode", finalRepeatNode);
        bundle.putLong("finalRepeatNumber", finalRepeatNumber);
        bundle.putLong("access", access);
        bundle.putBoolean("canEdit", canEdit);
        bundle.putBoolean("isSelfRow", isSelfRow);
        bundle.putString("finalReminderKey", finalReminderKey);
        RowEditSheet fragment = new RowEditSheet();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement RowActionListener, or this cast throws
        // ClassCastException on attach.
        listener = (RowActionListener) context;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException raised while committing the transaction is swallowed, so in
        // that case the sheet is simply not shown.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Arguments are read here rather than in newInstance because this runs each time the
        // dialog is built, including after recreation.
        position = getArguments().getInt("txtPosition");
        reminderValue = getArguments().getString("reminder");
        repeatNode = getArguments().getLong("finalRepeatNode");
        repeatNumber = getArguments().getLong("finalRepeatNumber");
        reminderTime = getArguments().getLong("reminderLong");
        accessLevel = getArguments().getLong("access");
        canEdit = getArguments().getBoolean("canEdit");
        isSelfRow = getArguments().getBoolean("isSelfRow");

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.edit_row_layout, null);

        reminderBack = contentView.findViewById(R.id.ll_reminder_back);
        reminderText = contentView.findViewById(R.id.text_view_row_reminders);
        rowNumberText = contentView.findViewById(R.id.text_view_row_number);
        // Position is zero-based, while the label is one-based: position 0 shows "1".
        rowNumberText.setText(String.valueOf(position + 1));

        editRow = contentView.findViewById(R.id.ll_row_edit);
        deleteRow = contentView.findViewById(R.id.ll_row_delete);
        duplicateRow = contentView.findViewById(R.id.ll_row_duplicate);
        reminderRow = contentView.findViewById(R.id.ll_row_reminder);
        moveRow = contentView.findViewById(R.id.ll_row_move_id);
        repeatIcon = contentView.findViewById(R.id.iv_repeat_reminder_id);
        intervalText = contentView.findViewById(R.id.iv_interval_reminder_id);
        italicRow = contentView.findViewById(R.id.ll_row_Italic);
        boldRow = contentView.findViewById(R.id.ll_row_bold);
        textColorRow = contentView.findViewById(R.id.ll_row_text_color);
        bgColorRow = contentView.findViewById(R.id.ll_row_bgColor);
        textColorResetButton = contentView.findViewById(R.id.text_color_reset);
        bgColorResetButton = contentView.findViewById(R.id.bg_color_reset);

        stylingRow = contentView.findViewById(R.id.styling_edit_row_ll_id);

        // An empty reminder string means the row has no reminder. A null string would throw here,
        // so callers must pass "" rather than null.
        if (!reminderValue.equals("")) {
            reminderBack.setBackgroundColor(getResources().getColor(AppUtils.getReminderColor(reminderTime,repeatNode)));
            reminderText.setText(reminderValue);

            // repeatNode 0 means a one-off reminder with no repeat badge, and 1 to 4 pick the
            // interval label. Any other value leaves both views in their layout defaults.
            switch ((int) repeatNode) {
                case 0:
                    repeatIcon.setVisibility(View.GONE);
                    intervalText.setVisibility(View.GONE);
                    break;
                case 1:
                    repeatIcon.setVisibility(View.VISIBLE);
                    intervalText.setVisibility(View.VISIBLE);
                    intervalText.setText(R.string.daily);
                    break;
                case 2:
                    repeatIcon.setVisibility(View.VISIBLE);
                    intervalText.setVisibility(View.VISIBLE);
                    intervalText.setText(R.string.weekly);

                    break;
                case 3:
                    repeatIcon.setVisibility(View.VISIBLE);
                    intervalText.setVisibility(View.VISIBLE);
                    intervalText.setText(R.string.monthly);

                    break;
                case 4:
                    repeatIcon.setVisibility(View.VISIBLE);
                    intervalText.setVisibility(View.VISIBLE);
                    intervalText.setText(R.string.yearly);
                    break;
            }
        } else {
            reminderBack.setBackgroundColor(getResources().getColor(R.color.background));
        }

        // These visibilities are set but then always overwritten by the access-level block below,
        // which sets the same three rows.
        if (canEdit) {
            deleteRow.setVisibility(View.VISIBLE);
            duplicateRow.setVisibility(View.VISIBLE);
            reminderRow.setVisibility(View.VISIBLE);
        }else {
            deleteRow.setVisibility(View.GONE);
            duplicateRow.setVisibility(View.GONE);
            reminderRow.setVisibility(View.GONE);
        }

        // Only accessLevel 2 shows the action and styling rows. Every other level hides them all,
        // whatever canEdit says. The edit row is never hidden by this method.
        if (accessLevel == 2) {
            duplicateRow.setVisibility(View.VISIBLE);
            moveRow.setVisibility(View.VISIBLE);
            bgColorRow.setVisibility(View.VISIBLE);
            boldRow.setVisibility(View.VISIBLE);
            italicRow.setVisibility(View.VISIBLE);
            textColorRow.setVisibility(View.VISIBLE);
            stylingRow.setVisibility(View.VISIBLE);
            deleteRow.setVisibility(View.VISIBLE);
            reminderRow.setVisibility(View.VISIBLE);
        } else {
            duplicateRow.setVisibility(View.GONE);
            moveRow.setVisibility(View.GONE);
            bgColorRow.setVisibility(View.GONE);
            boldRow.setVisibility(View.GONE);
            italicRow.setVisibility(View.GONE);
            textColorRow.setVisibility(View.GONE);
            stylingRow.setVisibility(View.GONE);
            deleteRow.setVisibility(View.GONE);
            reminderRow.setVisibility(View.GONE);
        }
        // One listener serves every row and reset button. onClick tells them apart only by view
        // id.
        editRow.setOnClickListener(this);
        deleteRow.setOnClickListener(this);
        duplicateRow.setOnClickListener(this);
        reminderRow.setOnClickListener(this);
        moveRow.setOnClickListener(this);
        italicRow.setOnClickListener(this);
        boldRow.setOnClickListener(this);
        textColorRow.setOnClickListener(this);
        bgColorRow.setOnClickListener(this);
        textColorResetButton.setOnClickListener(this);
        bgColorResetButton.setOnClickListener(this);

        // The content view must be set before its parent is read, because the parent exists only
        // after setContentView.
        dialog.setContentView(contentView);
        // The parent's layout params carry the sheet behavior only when the dialog places the
        // content in a CoordinatorLayout, and the cast assumes that it does.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);

            // Peek height is half of the screen height
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // Example: a screen 1920 px tall gives a peek height of 960 px.
            Point size = new Point();
            display.getSize(size);
            ((BottomSheetBehavior) behavior).setPeekHeight(size.y/2);
        }
    }


    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dragging the sheet fully away dismisses the dialog so it does not stay open while
            // invisible.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                RowEditSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onClick(View v) {
        // The sheet closes before the listener runs, so the listener may open another dialog
        // without the two overlapping.
        getDialog().dismiss();
        rowModel = getArguments().getParcelable("rowModel");
        String finalReminderKey = getArguments().getString("finalReminderKey");
        listener.onRowAction(v.getId(), rowModel, finalReminderKey, position, reminderTime);
    }

    interface RowActionListener {
        void onRowAction(int id, final RowModel rowModel, final String reminderKey, final int position, final long remTime);
    }
}
