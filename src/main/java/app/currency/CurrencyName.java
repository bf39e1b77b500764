package app.currency;

import atws.shared.util.PortfolioUtils;

/**
 * Class that will represent a currency name
 */
public class CurrencyName implements Comparable<CurrencyName> {

    public final String name;
    public final String displayName;
    public Integer sortOrder;

    /**
     * The display name is worked out once at construction.
     */
    public CurrencyName(String name) {
        this.name = name;
        this.displayName = PortfolioUtils.getCurrencyDisplayName(name);
    }

    /**
     * Main sort is by name.
     */
    public int compareTo(CurrencyName other) {
        // Sort order and display name are ignored, and a null name throws.
        return name.compareTo(other.getName());
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The size increment the server gave for this currency, or null while none has arrived.
     */
    public Integer getSizeIncrement() {
        CurrencyIncrementSubscription subscription = CurrencyIncrementDataManager.INSTANCE.subscriptions.get(name);
        return subscription != null ? subscription.getIncrement() : null;
    }
}
