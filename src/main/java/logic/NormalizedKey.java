package logic;

/**
 * A key that orders and trades are filtered by: its value is normalized as an OrderFilter's is.
 * Typed keys (a symbol, a contract id) extend it.
 */
public class NormalizedKey extends OrderFilter {

	public NormalizedKey() {
		super(null);
	}

	public NormalizedKey(String value) {
		super(value);
	}
}
