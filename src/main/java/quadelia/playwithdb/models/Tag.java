package quadelia.playwithdb.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's tag: users/{uid}/tags/{key} {name, color "#RRGGBB" or null}. The key is the node's
 * key, set by the reader.
 */
public class Tag implements Parcelable {

    private String key;
    private String name;
    /**
     * Holds "#RRGGBB", or null for no color. Code that parses it as a color has to check for null
     * first.
     */
    private String color;

    public Tag() {
    }

    /**
     * Reads key, name and color in the order writeToParcel writes them. A null color survives the
     * round trip.
     */
    protected Tag(Parcel in) {
        key = in.readString();
        name = in.readString();
        color = in.readString();
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(color);
    }
}
