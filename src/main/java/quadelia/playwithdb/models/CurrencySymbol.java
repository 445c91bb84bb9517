package quadelia.playwithdb.models;

/**
 * A currency sign with its Unicode name, as listed in PublishWebDialog.
 */
public class CurrencySymbol {

    private final String symbol;
    private final String name;

    /**
     * Both fields are final, so a symbol and its name never change after construction.
     */
    public CurrencySymbol(String symbol, String name) {
        this.symbol = symbol;
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }
}
