package quadelia.playwithdb.reminder;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A date button and a time button showing the selected date and time of a reminder. The date
 * button opens a DatePickerDialog; the time button opens the custom time picker when one is set,
 * else a TimePickerDialog. Each change of date or time tells the DateSelectedListener.
 */
public class ReminderDatePicker extends LinearLayout {
    /** Shows the time button. */
    public static final int FLAG_MORE_TIME = 4;

    private Button dateButton;
    private Button timeButton;
    private Calendar selectedDate;
    private Calendar minDate;
    private int flags;
    private DateSelectedListener dateSelectedListener;
    private View.OnClickListener customTimePicker;

    public ReminderDatePicker(Context context) {
        super(context);
        init(context);
    }

    public ReminderDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // By default the next full hour is selected.
        selectedDate = Calendar.getInstance();
        // Seconds and milliseconds are cleared too, so the time button shows a round hour.
        // Example: at 14:37:12 this yields 15:00:00.000 today; at 23:20 the add carries over to
        // 00:00 of the next day.
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        selectedDate.add(Calendar.HOUR_OF_DAY, 1);

        dateButton = new Button(context);
        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        // Width 0 with weights 3 and 2 splits the row 3:2 between date and time. While the time
        // button is GONE, the date button takes the whole row.
        addView(dateButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f));

        timeButton = new Button(context);
        timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customTimePicker != null) {
                    customTimePicker.onClick(v);
                } else {
                    openTimePicker();
                }
            }
        });
        addView(timeButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        // Hidden until setFlags includes FLAG_MORE_TIME.
        timeButton.setVisibility(GONE);
        // Sets both texts without telling the listener, which cannot have been set yet.
        updateButtons();
    }

    private void openDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Starts from a copy, so the time of day is kept and the change goes through
                // changeSelectedDate.
                Calendar calendar = getSelectedDate();
                // month is zero-based here, as DatePicker passes it and Calendar expects it.
                calendar.set(year, month, dayOfMonth);
                changeSelectedDate(calendar);
            }
        }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        // Limits only the dialog; setSelectedDate and setTime still accept earlier dates.
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }
        dialog.show();
    }

    private void openTimePicker() {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
            }
        }, selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getContext())).show();
    }

    /** Dates before minDate cannot be picked in the date dialog; null allows any date. */
    public void setMinDate(Calendar minDate) {
        // Stores a copy, so later changes to the caller's calendar do not move the limit.
        this.minDate = minDate == null ? null : (Calendar) minDate.clone();
    }

    /** FLAG_MORE_TIME (4) shows the time button; without it the time button is hidden. */
    public void setFlags(int flags) {
        this.flags = flags;
        timeButton.setVisibility((flags & FLAG_MORE_TIME) != 0 ? VISIBLE : GONE);
    }

    /** Selects the date and time of the given calendar and tells the listener. */
    public void setSelectedDate(Calendar calendar) {
        // Copies so the caller's calendar is never shared. A null calendar throws
        // NullPointerException.
        changeSelectedDate((Calendar) calendar.clone());
    }

    /** Sets the time of day of the selected date (seconds cleared) and tells the listener. */
    public void setTime(int hourOfDay, int minute) {
        Calendar calendar = getSelectedDate();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        changeSelectedDate(calendar);
    }

    /** A copy of the selected date and time. */
    public Calendar getSelectedDate() {
        // Callers can change the selection only through the setters, which update the buttons and
        // notify the listener.
        return (Calendar) selectedDate.clone();
    }

    public void setOnDateSelectedListener(DateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    /** Called instead of the built-in time dialog when the time button is tapped; null restores it. */
    public void setCustomTimePicker(View.OnClickListener listener) {
        this.customTimePicker = listener;
    }

    private void changeSelectedDate(Calendar calendar) {
        selectedDate = calendar;
        updateButtons();
        // Runs on every change, including setSelectedDate and state restore. The listener gets its
        // own copy.
        if (dateSelectedListener != null) {
            dateSelectedListener.onDateSelected(getSelectedDate());
        }
    }

    private void updateButtons() {
        dateButton.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedDate.getTime()));
        // Follows the device's 12/24-hour setting, the same one openTimePicker uses.
        timeButton.setText(android.text.format.DateFormat.getTimeFormat(getContext()).format(selectedDate.getTime()));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Only the selected instant is saved. Flags, minDate, the listener and the custom picker
        // must be set again by the owner.
        state.selectedMillis = selectedDate.getTimeInMillis();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State saved by another class is passed on unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(savedState.selectedMillis);
        // Goes through changeSelectedDate, so a listener that is already set is told the restored
        // date.
        changeSelectedDate(calendar);
    }

    static class SavedState extends BaseSavedState {
        long selectedMillis;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads after the superclass data, matching writeToParcel.
            selectedMillis = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(selectedMillis);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
