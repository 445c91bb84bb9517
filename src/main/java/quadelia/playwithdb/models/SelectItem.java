package quadelia.playwithdb.models;

/**
 * One option of a SELECT column: its text, its key under select/values and whether it is checked.
 */
public class SelectItem {

    private final String value;
    private final String key;
    /**
     * The only mutable field. It is false until setSelected is called, while value and key stay
     * fixed.
     */
    private boolean selected;

    public SelectItem(String value, String key) {
        this.value = value;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
