package quadelia.playwithdb.reminder;

import java.util.Calendar;

/** Told each time the date or the time of a {@link ReminderDatePicker} changes. */
public interface DateSelectedListener {
    /** calendar holds the selected date and time. */
    void onDateSelected(Calendar calendar);
}
