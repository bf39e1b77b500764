package orders;

/**
 * The one-character order attributes that the order rules offer (their attribute options) and that
 * an order carries in its attribute field.
 */
public class OrderAttributes {

    /**
     * Every attribute character the order entry accepts. Placeholder until the server's are
     * known: the letters A to Z, so any letter the rules offer is accepted.
     */
    public static final char[] ALL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * The text shown for an attribute. Placeholder until the server's labels are known: the
     * attribute character itself; "" for none.
     */
    public static String label(Character attribute) {
        return attribute != null ? String.valueOf(attribute.charValue()) : "";
    }
}
