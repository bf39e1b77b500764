/*
 * Parses, stores and re-encodes numeric bounds for one property, turning text such as "1|10|2"
 * into min, max and step and keeping an encoded string for them. When parts are missing, parse
 * falls back to the two-value form or to UNSET_BOUNDS.
 */
package melvirix;

import common.LoggerHolder;

/**
 * Numeric min, max and step. Short.MIN_VALUE marks an unset value; equals and hashCode use min
 * and max only.
 */
public class FyiPropertyBounds implements Cloneable {

	public static final FyiPropertyBounds UNSET_BOUNDS = new FyiPropertyBounds(
			Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE);

	public final double min;
	public final double max;
	public final double step;
	public final String encoded;
	public final int hash;

	public FyiPropertyBounds(double min, double max) {
		this(min, max, 0);
	}

	/**
	 * True only if no value equals the Short.MIN_VALUE marker; an empty argument list gives true.
	 */
	public static boolean allSet(double ... values) {
		for (double value : values) {
			if (value == Short.MIN_VALUE) {
				return false;
			}
		}
		return true;
	}

	// missing, empty or malformed entries stay unset (Short.MIN_VALUE)
	public static final double parseBound(String[] bounds, int index) {
		double value = Short.MIN_VALUE;
		if (bounds.length > index) {
			try {
				String bound = bounds[index];
				if (!bound.isEmpty()) {
					value = Double.parseDouble(bound);
				}
			} catch (NumberFormatException nfe) {
				LoggerHolder.getInstance().getLogger()
						.err("fyi property bound error " + nfe.getMessage());
			}
		}
		return value;
	}

	/**
	 * A single value fills both min and max, with step 0. "1|10" leaves step unset and falls to
	 * the two-value constructor, which uses 0. "a|10" gives UNSET_BOUNDS because min is unset.
	 */
	public static FyiPropertyBounds parse(String input) {
		if (input.startsWith("#")) {
			// kept verbatim as the encoded form
			return new FyiPropertyBounds(0, 0, 0, input);
		} else {
			String[] bounds = input.split("\\|");
			double min = parseBound(bounds, 0);
			double max = bounds.length == 1 ? min : parseBound(bounds, 1);
			double step = bounds.length == 1 ? 0 : parseBound(bounds, 2);

			return allSet(min, max, step) ? new FyiPropertyBounds(
					min, max,
					step) : (allSet(min, max) ? new FyiPropertyBounds(
					min, max) : UNSET_BOUNDS);
		}

	}

	public FyiPropertyBounds(double min, double max, double step, String encoded) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.encoded = encoded;
		this.hash = encoded.hashCode();
	}

	public FyiPropertyBounds(double min, double max, double step) {
		this.min = min;
		this.max = max;
		this.step = step;
		// Example: (1, 10, 2) encodes as "1.0|10.0|2.0", an unset step gives "1.0|10.0", and an
		// unset min or max gives an empty string.
		this.encoded = allSet(min, max, step) ? min+"|"+max+"|"+step : allSet(min, max) ? min+"|"+max : "";
		this.hash = encoded.hashCode();
	}

	@Override
	public FyiPropertyBounds clone() {
		// Copies encoded verbatim, so a "#"-prefixed form survives cloning.
		FyiPropertyBounds c = new FyiPropertyBounds(min, max, step, encoded);
		return c;
	}

	public String getEncoded() {
		return encoded;
	}

	/**
	 * Only min and max are compared, and hashCode uses the same two values, so equal bounds
	 * share a hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FyiPropertyBounds that = (FyiPropertyBounds) o;
		return !(max != that.max || min != that.min);
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public double getStep() {
		return step;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, so bounds that compare equal under != also hash alike.
		return 31 * Double.hashCode(min + 0.0) + Double.hashCode(max + 0.0);
	}

	@Override
	public String toString() {
		return "FYIPropertyBounds [min=" + min + ", max=" + max + ", step="
				+ step + ", encoded=" + encoded + "]";
	}

}
