package app.store;

/**
 * A scanner choice that has a type: a location of an instrument or a filter field.
 */
public class ConidExchange extends BaseItem {

    public final ExchangeType type;

    public ConidExchange(String key, String value, ExchangeType type) {
        super(key, value);
        this.type = type;
    }

    public ExchangeType getType() {
        return type;
    }
}
