package contracts;

/**
 * Told when the server reports a contract as halted; only an enabled listener is told.
 */
public interface HaltListener {
	boolean isEnabled();

	/** The symbol of the halted contract, or "UNKNOWN - " and its conid when it has none. */
	void onHalted( String symbol );
}
