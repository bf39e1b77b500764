package app.store;

/**
 * A key and the value shown for it, as in a scanner parameter or a choice of a list.
 */
public class BaseItem {

    public final String key;

    public final String value;

    public BaseItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Lists and spinners show the value.
     */
    @Override
    public String toString() {
        return value;
    }
}
