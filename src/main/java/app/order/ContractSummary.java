/*
 * Holds the values of one contract, each readable either through its public final field or through
 * a getter that returns that field unchanged.
 */
package app.order;

/**
 * Contract values kept as a simple immutable object.
 */
public final class ContractSummary {

	/**
	 * Numbers are boxed, so any field may be null and readers must check before unboxing.
	 */
	public final Integer rank;
	public final String label;
	public final String symbol;
	public final String exchange;
	public final Double price;
	public final String currency;
	public final String type;
	public final String category;
	public final Double factor;
	public final Long startTime;
	public final Long endTime;

	/**
	 * Arguments are stored in the order of the fields with no validation or defaults, so nulls
	 * pass straight through to the getters.
	 */
	public ContractSummary(Integer rank, String label, String symbol, String exchange, Double price, String currency, String type, String category, Double factor, Long startTime, Long endTime) {
		this.rank = rank;
		this.label = label;
		this.symbol = symbol;
		this.exchange = exchange;
		this.price = price;
		this.currency = currency;
		this.type = type;
		this.category = category;
		this.factor = factor;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public final Integer getRank() {
		return rank;
	}

	public final Double getFactor() {
		return factor;
	}

	public final String getCategory() {
		return category;
	}

	public final Long getEndTime() {
		return endTime;
	}

	public final Long getStartTime() {
		return startTime;
	}

	public final String getExchange() {
		return exchange;
	}

	public final String getSymbol() {
		return symbol;
	}

	public final Double getPrice() {
		return price;
	}

	public final String getCurrency() {
		return currency;
	}

	public final String getLabel() {
		return label;
	}

	public final String getType() {
		return type;
	}

}
