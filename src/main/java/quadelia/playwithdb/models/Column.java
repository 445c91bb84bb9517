package quadelia.playwithdb.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A column definition: tables/{tableKey}/columns/{key} {name, type, size, typeDef, subType,
 * multiLine, linkedTable, linkedMap, noFooter, footer, alignment, bold, italic, bgColor,
 * textColor, formula}. The key is the node's key, set by the reader.
 */
public class Column implements Parcelable {

    private String key;
    private String name;
    private String type;
    private String size;
    // 1 while the column has not been given a type yet; the key is absent (0) once it is typed.
    private int typeDef;
    // Absent for plain columns; an empty format keeps getSubType().getTime() safe in the exports.
    private AmountSubType subType = new AmountSubType();
    private Boolean multiLine;
    private String linkedTable;
    // this table's column key -> the linked table's column key (the link column's own key: the shown one)
    private HashMap<String, Object> linkedMap;
    private Boolean noFooter;
    // -1 no total, 1 average, anything else sum. Absent means sum.
    private Integer footer = 0;
    // 0 default, 1 left, 2 center, 3 right
    private int alignment;
    private Boolean bold;
    private Boolean italic;
    private String bgColor;
    private String textColor;
    // FORMULA columns: column keys and single-character operators or digits, in order.
    private ArrayList<String> formula;

    /**
     * For the reader that fills fields from the node. subType starts as an empty format and footer
     * as 0, meaning sum.
     */
    public Column() {
    }

    public Column(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * subType is kept as given. Passing null replaces the empty default, so getSubType() may then
     * return null.
     */
    public Column(String name, String type, String key, String size, AmountSubType subType) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.size = size;
        this.subType = subType;
    }

    @SuppressWarnings("unchecked")
    protected Column(Parcel in) {
        ClassLoader loader = Column.class.getClassLoader();
        key = in.readString();
        name = in.readString();
        type = in.readString();
        size = in.readString();
        typeDef = in.readInt();
        // AmountSubType travels as a Serializable value. The class loader lets readValue find the
        // class.
        subType = (AmountSubType) in.readValue(loader);
        multiLine = (Boolean) in.readValue(loader);
        linkedTable = in.readString();
        // Comes back as a HashMap. Every value in it must be a type Parcel.writeValue accepts, or
        // writing the column throws.
        linkedMap = (HashMap<String, Object>) in.readValue(loader);
        noFooter = (Boolean) in.readValue(loader);
        footer = (Integer) in.readValue(loader);
        alignment = in.readInt();
        bold = (Boolean) in.readValue(loader);
        italic = (Boolean) in.readValue(loader);
        bgColor = in.readString();
        textColor = in.readString();
        // A null list written by writeStringList reads back as null, so a column without a formula
        // stays without one.
        formula = in.createStringArrayList();
    }

    public static final Creator<Column> CREATOR = new Creator<Column>() {
        @Override
        public Column createFromParcel(Parcel in) {
            return new Column(in);
        }

        @Override
        public Column[] newArray(int size) {
            return new Column[size];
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getTypeDef() {
        return typeDef;
    }

    public void setTypeDef(int typeDef) {
        this.typeDef = typeDef;
    }

    public AmountSubType getSubType() {
        return subType;
    }

    public void setSubType(AmountSubType subType) {
        this.subType = subType;
    }

    public Boolean getMultiLine() {
        return multiLine;
    }

    public void setMultiLine(Boolean multiLine) {
        this.multiLine = multiLine;
    }

    public String getLinkedTable() {
        return linkedTable;
    }

    public void setLinkedTable(String linkedTable) {
        this.linkedTable = linkedTable;
    }

    public HashMap<String, Object> getLinkedMap() {
        return linkedMap;
    }

    public void setLinkedMap(HashMap<String, Object> linkedMap) {
        this.linkedMap = linkedMap;
    }

    public Boolean getNoFooter() {
        return noFooter;
    }

    public void setNoFooter(Boolean noFooter) {
        this.noFooter = noFooter;
    }

    public Integer getFooter() {
        return footer;
    }

    public void setFooter(Integer footer) {
        this.footer = footer;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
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

    public ArrayList<String> getFormula() {
        return formula;
    }

    public void setFormula(ArrayList<String> formula) {
        this.formula = formula;
    }

    /**
     * Whether the signed-in user may fill this column in a new row. No per-column contributor
     * rights are stored, so every column is open to users with edit access.
     */
    public boolean canContribute() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match Column(Parcel). Every field after the first one out of step would be
        // read wrongly.
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(size);
        // typeDef and alignment are primitives, so they are written as plain ints and are never
        // null.
        dest.writeInt(typeDef);
        dest.writeValue(subType);
        dest.writeValue(multiLine);
        dest.writeString(linkedTable);
        dest.writeValue(linkedMap);
        dest.writeValue(noFooter);
        dest.writeValue(footer);
        dest.writeInt(alignment);
        dest.writeValue(bold);
        dest.writeValue(italic);
        dest.writeString(bgColor);
        dest.writeString(textColor);
        dest.writeStringList(formula);
    }
}
