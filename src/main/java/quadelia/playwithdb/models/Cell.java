package quadelia.playwithdb.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What one input of the add-row form holds (EditRowFragment): the column key, the typed text,
 * the attached file path and the view height.
 */
public class Cell implements Parcelable {

    private String key;
    private String cellValue;
    private String imageValue;
    private int height;

    public Cell() {
    }

    /**
     * Reads in the order writeToParcel writes: key, cellValue, imageValue, height. Reordering only
     * one side would hand each field another's value.
     */
    protected Cell(Parcel in) {
        key = in.readString();
        cellValue = in.readString();
        imageValue = in.readString();
        height = in.readInt();
    }

    public static final Creator<Cell> CREATOR = new Creator<Cell>() {
        @Override
        public Cell createFromParcel(Parcel in) {
            return new Cell(in);
        }

        @Override
        public Cell[] newArray(int size) {
            return new Cell[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public String getImageValue() {
        return imageValue;
    }

    public void setImageValue(String imageValue) {
        this.imageValue = imageValue;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with Cell(Parcel). writeString accepts null, so unset text or an
        // unset file path comes back as null.
        dest.writeString(key);
        dest.writeString(cellValue);
        dest.writeString(imageValue);
        dest.writeInt(height);
    }
}
