/*
 * Holds the filter text trimmed and upper-cased, or null when the input has no text; for example,
 * " abc " becomes "ABC". Two filters are equal when their stored texts are equal.
 */
package logic;

import static common.BaseUtils.equalStrings;
import static common.BaseUtils.notNull;
import static common.BaseUtils.hasText;

public class OrderFilter {

	public String value;

	public OrderFilter(String value) {
		this.value = hasText(value) ? (value.trim().toUpperCase()) : null;
	}

	public static boolean hasValue(OrderFilter filter) {
		return filter != null && hasText(filter.value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof OrderFilter))
			return false;
		OrderFilter of = (OrderFilter) o;
		return equalStrings(value, of.value);
	}

	@Override
	public int hashCode() {
		return notNull(value).hashCode();
	}
}
