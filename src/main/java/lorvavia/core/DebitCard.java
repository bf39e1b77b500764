package lorvavia.core;

/**
 * A debit card linked to the user: its id (the card's PRN) and whether it is enabled.
 */
public class DebitCard {
    public final String id;
    public boolean enabled;

    public DebitCard(String id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }
}
