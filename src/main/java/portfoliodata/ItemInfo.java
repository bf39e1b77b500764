/*
 * Holds a capability registry target together with a name, an optional symbol and a display
 * description, and can be filled straight from a portfolio Position. The shorter constructors
 * chain down to the four-argument one, with the symbol defaulting to null and the flags to zero.
 */
package portfoliodata;

import app.chart.model.CapabilityRegistry;

import portfolio.Position;

public class ItemInfo {
    public final CapabilityRegistry _target;
    public final String _name;
    public String _symbol;
    public String _description;

    /**
     * Maps the position's history store to the target, its conid to the name, its industry to the
     * symbol and its status code to the display description.
     */
    public ItemInfo(Position position) {
        this(position.getHistoryStore(), position.getConid(), position.getIndustry());
        this.setDescription(position.getStatusCode());
    }

    public ItemInfo(CapabilityRegistry capabilityRegistry, String name) {
        this(capabilityRegistry, name, null);
    }

    public ItemInfo(CapabilityRegistry capabilityRegistry, String name, String symbol) {
        this(capabilityRegistry, name, 0, symbol);
    }

    public ItemInfo(CapabilityRegistry capabilityRegistry, String name, int flags, String symbol) {
        this._target = capabilityRegistry;
        this._name = name;
        this._symbol = symbol;
    }

    public CapabilityRegistry getTarget() {
        return this._target;
    }

    public String getSymbol() {
        return this._symbol;
    }

    /**
     * Returns the description, which stays null unless the Position constructor or setDescription
     * has set it.
     */
    public String getDisplayName() {
        return this._description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getName() {
        return this._name;
    }
}
