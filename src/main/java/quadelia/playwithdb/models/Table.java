package quadelia.playwithdb.models;

/**
 * A table as listed on the launcher: tables/{key}/name. The key is the node's key, set by the
 * reader.
 */
public class Table {

    private String key;
    private String name;

    public Table() {
    }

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
}
