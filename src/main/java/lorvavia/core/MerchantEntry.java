package lorvavia.core;

/**
 * A merchant that debit card payments may go to: its name, the time (in seconds) a payment
 * authorization stays open, and whether the name is a standard one to translate.
 */
public class MerchantEntry {
    public final String name;
    public final int timeout;
    public final boolean standard;

    public MerchantEntry(String name, int timeout, boolean standard) {
        this.name = name;
        this.timeout = timeout;
        this.standard = standard;
    }
}
