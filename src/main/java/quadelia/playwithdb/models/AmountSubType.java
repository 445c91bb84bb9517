package quadelia.playwithdb.models;

import java.io.Serializable;

/**
 * Number format of an INTEGER or FORMULA column, stored under columns/{c}/subType. An AMOUNT
 * column is an INTEGER column with decimals 3, separator 1 and prefix 1. time 1 marks a value
 * shown as a time. Serializable so that Column can parcel it.
 */
public class AmountSubType implements Serializable {

    /**
     * All four fields default to 0, so a new instance is a plain format with time off. Column uses
     * one for columns stored without a subType.
     */
    private int decimals;
    private int separator;
    private int prefix;
    private int time;

    public AmountSubType() {
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public int getSeparator() {
        return separator;
    }

    public void setSeparator(int separator) {
        this.separator = separator;
    }

    public int getPrefix() {
        return prefix;
    }

    public void setPrefix(int prefix) {
        this.prefix = prefix;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
