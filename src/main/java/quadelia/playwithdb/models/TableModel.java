package quadelia.playwithdb.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A table handed to SelectTagDialog: tables/{key}/name. The key is the node's key, set by the
 * reader.
 */
public class TableModel implements Parcelable {

    private String key;
    private String name;

    public TableModel() {
    }

    /**
     * Reads key then name, the order writeToParcel writes them.
     */
    protected TableModel(Parcel in) {
        key = in.readString();
        name = in.readString();
    }

    /**
     * Always builds a TableModel, so a Table sent through a Parcel comes back as a TableModel, not
     * a Table.
     */
    public static final Creator<TableModel> CREATOR = new Creator<TableModel>() {
        @Override
        public TableModel createFromParcel(Parcel in) {
            return new TableModel(in);
        }

        @Override
        public TableModel[] newArray(int size) {
            return new TableModel[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a table with no name yet round-trips as null.
        dest.writeString(key);
        dest.writeString(name);
    }
}
