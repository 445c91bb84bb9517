package quadelia.playwithdb.models;

/**
 * One column type offered when a column is created or typed: label, icon, stored type, default
 * column name and width factor (App.columnTemplates).
 */
public class ColumnTemplate {

    private final String text;
    private final int imageId;
    private final String type;
    private final String name;
    private final String size;

    /**
     * All fields are final, so a template never changes after construction and can be shared by
     * every list that offers it.
     */
    public ColumnTemplate(String text, int imageId, String type, String name, String size) {
        this.text = text;
        this.imageId = imageId;
        this.type = type;
        this.name = name;
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
