package options;

/**
 * The combo contract that the server identified for a set of option legs.
 */
public class ComboIdentifier {
    public final String conidEx;

    public ComboIdentifier(String conidEx) {
        this.conidEx = conidEx;
    }

    public String getConidEx() {
        return conidEx;
    }
}
