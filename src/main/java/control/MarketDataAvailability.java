package control;

import static common.BaseUtils.isNotEmpty;

import app.locale.LocalizedStrings;

/**
 * Market data availability codes. A single availability string can hold several one-letter codes,
 * and the case of a letter matters, for example "D" and "d" are different codes.
 */
public class MarketDataAvailability {
	public final String code;
	public final String text;

	public static final MarketDataAvailability EMPTY = new MarketDataAvailability("E", "");
	public static final MarketDataAvailability REALTIME = new MarketDataAvailability("R", LocalizedStrings.translate(LocalizedStrings.REALTIME_LABEL));
	public static final MarketDataAvailability DELAYED = new MarketDataAvailability("D", LocalizedStrings.translate(LocalizedStrings.DELAYED_LABEL));
	public static final MarketDataAvailability NON_PRO = new MarketDataAvailability("N", LocalizedStrings.translate(LocalizedStrings.NON_PRO_LABEL));
	public static final MarketDataAvailability FROZEN = new MarketDataAvailability("F", LocalizedStrings.translate(LocalizedStrings.FROZEN_LABEL));
	public static final MarketDataAvailability DELAYED_FROZEN = new MarketDataAvailability("Z", LocalizedStrings.translate(LocalizedStrings.DELAYED_FROZEN_LABEL));
	public static final MarketDataAvailability SNAPSHOT = new MarketDataAvailability("S", LocalizedStrings.translate(LocalizedStrings.SNAPSHOT_LABEL));
	public static final MarketDataAvailability INDICATIVE = new MarketDataAvailability("i", LocalizedStrings.translate(LocalizedStrings.INDICATIVE_LABEL));
	public static final MarketDataAvailability VIRTUAL = new MarketDataAvailability("v", LocalizedStrings.translate(LocalizedStrings.VIRTUAL_LABEL));
	public static final MarketDataAvailability PRIMARY = new MarketDataAvailability("P", LocalizedStrings.translate(LocalizedStrings.PRIMARY_LABEL));
	public static final MarketDataAvailability PRIMARY_PENDING = new MarketDataAvailability("p", LocalizedStrings.translate(LocalizedStrings.PRIMARY_PENDING_LABEL));
	public static final MarketDataAvailability BOTH = new MarketDataAvailability("B", LocalizedStrings.translate(LocalizedStrings.BOTH_LABEL));
	public static final MarketDataAvailability DELAYED_ONLY = new MarketDataAvailability("d", LocalizedStrings.translate(LocalizedStrings.DELAYED_ONLY_LABEL));

	public static final MarketDataAvailability[] REALTIME_TYPES = {REALTIME, DELAYED, NON_PRO, FROZEN, DELAYED_FROZEN,
			SNAPSHOT, INDICATIVE};
	public static final MarketDataAvailability[] PRIMARY_TYPES = {PRIMARY, PRIMARY_PENDING};

	public MarketDataAvailability(final String pCode, final String pText) {
		code = pCode;
		text = pText;
	}

	public String toString() {
		return "MktDataAvailability[" + text + "]";
	}

	/**
	 * Returns the first entry in array order that matches, or EMPTY when none do, so the order of
	 * the array sets the priority.
	 */
	public static MarketDataAvailability find(final MarketDataAvailability[] pTypes, final String pCode) {
		for (final MarketDataAvailability exType : pTypes) {
			if (exType.matches(pCode)) {
				return exType;
			}
		}
		return EMPTY;
	}

	// True when the availability string contains this code
	public boolean matches(final String pCode) {
		return isNotEmpty(pCode) ? pCode.contains(code) : false;
	}

	/**
	 * Indicative without Z or virtual counts as primary only, for example "i" gives PRIMARY while
	 * "iZ" is looked up among PRIMARY_TYPES, where "P" wins over "p".
	 */
	public static MarketDataAvailability fromCode(final String pCode) {
		return isPrimaryOnly(pCode) ? PRIMARY : find(PRIMARY_TYPES, pCode);
	}

	/** A code that holds any of the known availability types. */
	public static boolean isValid(final String pCode) {
		return find(REALTIME_TYPES, pCode) != EMPTY || find(PRIMARY_TYPES, pCode) != EMPTY;
	}

	public static boolean isBoth(final String pCode) {
		return BOTH.matches(pCode);
	}

	public static boolean isDelayedOrFrozen(final String pCode) {
		return DELAYED.matches(pCode) || FROZEN.matches(pCode);
	}

	/** Data shown in a colour of its own: delayed, frozen or delayed-frozen. */
	public static boolean isColored(final String pCode) {
		return isDelayedOrFrozen(pCode) || isZ(pCode);
	}

	/** Live data, or the frozen last values of a closed market. */
	public static boolean isRealtimeOrFrozen(final String pCode) {
		return REALTIME.matches(pCode) || FROZEN.matches(pCode);
	}

	public static boolean isPrimaryPending(final String pCode) {
		return PRIMARY_PENDING.matches(pCode);
	}

	public static boolean isFrozen(final String pCode) {
		return FROZEN.matches(pCode);
	}

	public static boolean isSnapshotOrVirtual(final String pCode) {
		return SNAPSHOT.matches(pCode) || isVirtual(pCode);
	}

	public static boolean isZ(final String pCode) {
		return DELAYED_FROZEN.matches(pCode);
	}

	/**
	 * Partial means not virtual, and either indicative without Z, or primary or pending. For
	 * example "iv" is false and "p" is true.
	 */
	public static boolean isPartial(final String pCode) {
		return !isVirtual(pCode) && (!isZ(pCode) && isIndicative(pCode) || isPrimaryOrPending(pCode));
	}

	/**
	 * Incomplete data that virtual data fills in: the indicative (without Z) or primary/pending
	 * codes of isPartial, but with the virtual code. For example "iv" is true and "i" is false.
	 */
	public static boolean isIncompleteWithVdr(final String pCode) {
		return isVirtual(pCode) && (!isZ(pCode) && isIndicative(pCode) || isPrimaryOrPending(pCode));
	}

	public static boolean isIndicative(final String pCode) {
		return INDICATIVE.matches(pCode);
	}

	/**
	 * "i" is true, while "iv" and "iZ" are false.
	 */
	public static boolean isPrimaryOnly(final String pCode) {
		return !isZ(pCode) && isIndicative(pCode) && !isVirtual(pCode);
	}

	public static boolean isDelayedOnly(final String pCode) {
		return DELAYED_ONLY.matches(pCode);
	}

	public static boolean isRealtimeSnapshotOrIndicative(final String pCode) {
		return REALTIME.matches(pCode) || SNAPSHOT.matches(pCode) || INDICATIVE.matches(pCode);
	}

	public static boolean isPrimary(final String pCode) {
		return PRIMARY.matches(pCode);
	}

	public static boolean isPrimaryOrPending(final String pCode) {
		return isPrimary(pCode) || isPrimaryPending(pCode);
	}

	public static boolean isVirtual(final String pCode) {
		return VIRTUAL.matches(pCode);
	}

	/**
	 * Exchanges whose orders are entered on market data snapshots (the order entry's preview mode;
	 * else it streams the contract's data). Placeholder until the server's is known: none.
	 */
	public static final java.util.Set<String> PREVIEW_EXCHANGES = java.util.Collections.emptySet();

	/**
	 * Exchanges whose change colours are crossed (a rise in the negative colour). Placeholder until
	 * the server's is known: none, so every exchange is standard.
	 */
	public static final java.util.Set<String> CROSSED_COLOR_EXCHANGES = java.util.Collections.emptySet();

	/** Whether an order preview is possible for orders on the exchange. */
	public static boolean supportsPreview(final String pExchange) {
		return PREVIEW_EXCHANGES.contains(pExchange);
	}

	/** Whether the exchange shows a rise in the positive colour and a fall in the negative one. */
	public static boolean isStandard(final String pExchange) {
		return !CROSSED_COLOR_EXCHANGES.contains(pExchange);
	}
}
