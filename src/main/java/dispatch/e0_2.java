package dispatch;

/**
 * A named marker object, compared by identity; the name only shows in logs.
 */
public final class e0_2 {

    public final String symbol;

    public e0_2(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "<" + symbol + ">";
    }
}
