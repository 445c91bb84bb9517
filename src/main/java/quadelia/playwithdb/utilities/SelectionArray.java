package quadelia.playwithdb.utilities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/** A SparseBooleanArray (position -> checked) that can travel in a Bundle. */
public class SelectionArray extends SparseBooleanArray implements Parcelable {

    public SelectionArray() {
    }

    /**
     * Reads exactly what writeToParcel writes, so the two must stay in step: a count, then key and
     * flag pairs.
     */
    protected SelectionArray(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) put(in.readInt(), in.readInt() != 0);
    }

    public static final Creator<SelectionArray> CREATOR = new Creator<SelectionArray>() {
        @Override
        public SelectionArray createFromParcel(Parcel in) {
            return new SelectionArray(in);
        }

        @Override
        public SelectionArray[] newArray(int size) {
            return new SelectionArray[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // e.g. {3: true, 7: false} is written as 2, 3, 1, 7, 0.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            // Unchecked entries travel too, as 0.
            dest.writeInt(valueAt(i) ? 1 : 0);
        }
    }
}
