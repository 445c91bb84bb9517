package quadelia.playwithdb;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quadelia.playwithdb.reminder.DateSelectedListener;
import quadelia.playwithdb.reminder.ReminderDatePicker;

/**
 * Dialog for choosing a reminder date and time and a repeat interval; results go back through a
 * listener carried in the arguments as a Parcelable.
 */
public class ReminderDialogFragment extends DialogFragment {

    private static String logTag="Reminder-dialog-Logs";
    ReminderListener listener;
    private TextView selectedDateText;
    private ReminderDatePicker datePicker;
    private Button saveButton;
    private long dateTimeMillis;

    static String getLogTag() {
        return logTag;
    }

    /**
     * repeatNode is the repeat-type spinner position and repeatNumber is the one-based repeat
     * count; a reminderTime of 0 means none is set.
     */
    public static ReminderDialogFragment newInstance(long reminderTime, long repeatNode, long repeatNumber,ReminderListener reminderListener){
        Bundle args=new Bundle();
        // The listener must be Parcelable so it can be restored along with the fragment's
        // arguments.
        args.putParcelable("listener",reminderListener);
        args.putLong("datetime",reminderTime);
        args.putLong("repeatNode",repeatNode);
        args.putLong("repeatNumber",repeatNumber);
        ReminderDialogFragment reminderDialogFragment=new ReminderDialogFragment();
        reminderDialogFragment.setArguments(args);
        return reminderDialogFragment;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try{
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException ignored){}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog_Cross);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.reminder_layout, null);
        listener=getArguments().getParcelable("listener");
        dateTimeMillis=getArguments().getLong("datetime");
        datePicker=view.findViewById(R.id.date_time_picker);
        selectedDateText=view.findViewById(R.id.text_selected_date_time_picker);
        saveButton=view.findViewById(R.id.save_reminder_date_time_picker);
        Button removeButton=view.findViewById(R.id.remove_wo_rem_btn_date_time_picker);
        Button cancelButton=view.findViewById(R.id.btn_cancel_reminder_dialog);

        //repeat widgets
        final LinearLayout repeatLayout=view.findViewById(R.id.repeat_ll_reminder_id);
        final Spinner repeatIndexSpinner=view.findViewById(R.id.repeat_index_reminder);
        final TextView repeatTextView=view.findViewById(R.id.repeat_text_reminder);

        final Spinner reminderSpinner=view.findViewById(R.id.reminder_spinner);
        ArrayAdapter<CharSequence> spinnerArrayAdapter=ArrayAdapter.createFromResource(getActivity(),R.array.spinnerItems,R.layout.reminder_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.reminder_spinner_dropdown_item);
        reminderSpinner.setAdapter(spinnerArrayAdapter);
        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Reset the adapter on every item selected relevant to the selected item
                String[] strings;
                ArrayAdapter<String> adapter;
                // Position 0 hides the repeat controls; positions 1 to 4 load the day, week, month
                // or year count lists.
                switch (position){
                    case 0:
                        repeatLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        strings=getActivity().getResources().getStringArray(R.array.day_repeat_array);
                         adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,strings);
                        repeatIndexSpinner.setAdapter(adapter);
                        repeatTextView.setText(getString(R.string.days));
                        // The stored count is one-based and the spinner zero-based; for example a
                        // count of 3 selects index 2.
                        repeatIndexSpinner.setSelection(((int) getArguments().getLong("repeatNumber"))-1);
                        repeatLayout.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        strings=getActivity().getResources().getStringArray(R.array.week_repeat_array);
                        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,strings);
                        repeatIndexSpinner.setAdapter(adapter);
                        repeatTextView.setText(getString(R.string.weeks));
                        repeatIndexSpinner.setSelection(((int) getArguments().getLong("repeatNumber"))-1);
                        repeatLayout.setVisibility(View.VISIBLE);
                       break;
                    case 3:
                        strings=getActivity().getResources().getStringArray(R.array.month_repeat_array);
                        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,strings);
                        repeatIndexSpinner.setAdapter(adapter);
                        repeatTextView.setText(getString(R.string.months));
                        repeatIndexSpinner.setSelection(((int) getArguments().getLong("repeatNumber"))-1);
                        repeatLayout.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        strings=getActivity().getResources().getStringArray(R.array.year_repeat_array);
                        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,strings);
                        repeatIndexSpinner.setAdapter(adapter);
                        repeatTextView.setText(getString(R.string.year));
                        repeatIndexSpinner.setSelection(((int) getArguments().getLong("repeatNumber"))-1);
                        repeatLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Dates before now cannot be picked.
        datePicker.setMinDate(Calendar.getInstance());
        datePicker.setFlags(ReminderDatePicker.FLAG_MORE_TIME);
        final SimpleDateFormat format=new SimpleDateFormat("EEE, d MMM, yyyy, hh:mm a",Locale.getDefault());
        Calendar reminderCalendar=Calendar.getInstance();
        if(dateTimeMillis!=0){
            reminderCalendar.setTimeInMillis(dateTimeMillis);
            datePicker.setSelectedDate(reminderCalendar);
        }
        datePicker.setOnDateSelectedListener(new DateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar) {
                dateTimeMillis=calendar.getTime().getTime();
                selectedDateText.setText(format.format(dateTimeMillis));
                // Save is disabled while the picked moment is already in the past.
                if(Calendar.getInstance().getTime().getTime()>datePicker.getSelectedDate().getTime().getTime()){
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.5f);
                }
                else{
                    saveButton.setEnabled(true);
                    saveButton.setAlpha(1f);
                }
            }
        });
        datePicker.setCustomTimePicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date=new Date(dateTimeMillis);
                TimePickerDialog timePickerDialog=TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
                        datePicker.setTime(hourOfDay,minute);
                    }
                },date.getHours(),date.getMinutes(),false);
                timePickerDialog.show(getActivity().getSupportFragmentManager(),"date_time_frag");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A time not in the future is saved as 0, which clears the reminder.
                if(AppUtils.getCurrentTime()<dateTimeMillis) {
                    listener.onReminderSet(reminderSpinner.getSelectedItemPosition(), repeatIndexSpinner.getSelectedItemPosition()+1, dateTimeMillis);
                    Log.d(logTag, "onClick: Past reminder set - Check How : " + new Date(dateTimeMillis));
                }
                else {
                    listener.onReminderSet(reminderSpinner.getSelectedItemPosition(), repeatIndexSpinner.getSelectedItemPosition()+1, 0);
                }
                dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReminderSet(reminderSpinner.getSelectedItemPosition(), repeatIndexSpinner.getSelectedItemPosition()+1,0);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setting this selection fires onItemSelected, which fills the repeat spinner before the
        // dialog is shown.
        reminderSpinner.setSelection((int)getArguments().getLong("repeatNode"));
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Parcelable so an implementation can travel in the fragment arguments.
     */
    public interface ReminderListener extends Parcelable {
        void onReminderSet(long repeatNode,int repeatNumber,long timeInMillis);
    }
}
