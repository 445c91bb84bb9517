package quadelia.playwithdb.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One row: rows/{tableKey}/{key} {key, users, values/{columnKey}/{values, ...}, reminders, bold,
 * italic, bgColor, textColor}.
 */
public class RowModel implements Parcelable {

    private String key;
    private String users;
    private HashMap<String, Object> values;
    private HashMap<String, Object> reminders;
    private Boolean bold;
    private Boolean italic;
    private String bgColor;
    private String textColor;

    public RowModel() {
    }

    @SuppressWarnings("unchecked")
    protected RowModel(Parcel in) {
        ClassLoader loader = RowModel.class.getClassLoader();
        key = in.readString();
        users = in.readString();
        values = (HashMap<String, Object>) in.readValue(loader);
        reminders = (HashMap<String, Object>) in.readValue(loader);
        bold = (Boolean) in.readValue(loader);
        italic = (Boolean) in.readValue(loader);
        bgColor = in.readString();
        textColor = in.readString();
    }

    public static final Creator<RowModel> CREATOR = new Creator<RowModel>() {
        @Override
        public RowModel createFromParcel(Parcel in) {
            return new RowModel(in);
        }

        @Override
        public RowModel[] newArray(int size) {
            return new RowModel[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    public HashMap<String, Object> getReminders() {
        return reminders;
    }

    /**
     * Keeps the given map itself, not a copy. The overload below builds a single reminder instead.
     */
    public void setReminders(HashMap<String, Object> reminders) {
        this.reminders = reminders;
    }

    /**
     * Sets the row's reminder as reminders/{reminderKey} {time, repeatNode, repeatNumber}. A time
     * of 0 (no reminder) leaves the row without reminders.
     */
    public void setReminders(long time, String reminderKey, long repeatNode, long repeatNumber) {
        // A negative time or a null key also clears all reminders, the same as a time of 0.
        if (time <= 0 || reminderKey == null) {
            reminders = null;
            return;
        }
        // Values are boxed as Long, which Parcel.writeValue can carry when the row is parceled.
        HashMap<String, Object> reminder = new HashMap<>();
        reminder.put("time", time);
        reminder.put("repeatNode", repeatNode);
        reminder.put("repeatNumber", repeatNumber);
        // A new map replaces any earlier one, so after this call the row holds exactly one
        // reminder. Example: key "r1" and time 5000 give reminders {r1: {time 5000, repeatNode,
        // repeatNumber}}.
        reminders = new HashMap<>();
        reminders.put(reminderKey, reminder);
    }

    public Boolean getBold() {
        return bold;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public Boolean getItalic() {
        return italic;
    }

    public void setItalic(Boolean italic) {
        this.italic = italic;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match RowModel(Parcel).
        dest.writeString(key);
        dest.writeString(users);
        dest.writeValue(values);
        dest.writeValue(reminders);
        dest.writeValue(bold);
        dest.writeValue(italic);
        dest.writeString(bgColor);
        dest.writeString(textColor);
    }
}
