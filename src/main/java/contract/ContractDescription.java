package contract;

import app.contract3.ComboContract;
import app.contract3.SecType;
import contract.item.QuotePersistentItem;

/**
 * A contract described by its extended id, security type and the exchange to route to; it is the
 * persistent item that an order screen's Contract carries.
 */
public class ContractDescription extends QuotePersistentItem {
    private final String m_exchange;

    private ContractDescription(Builder builder) {
        super(builder.m_item);
        m_exchange = builder.m_exchange;
    }

    public String getExchange() {
        return m_exchange;
    }

    /** The conid of the described contract as text; null when its key holds none. */
    public String getConid() {
        ComboContract contract = getConIdExRef();
        return contract != null && contract.hasConId() ? Integer.toString(contract.getConId()) : null;
    }

    /** The described contract as an order or alert names it, under its title. */
    public ContractSpec getSpec() {
        ComboContract contract = getConIdExRef();
        return contract != null ? new ContractSpec(contract.getUniqueKey(), getTitle()) : null;
    }

    /** Event contracts are traded on their own event trading screen. */
    public boolean isEventTrading() {
        return SecType.EVENT_CONTRACTS.matchesCode(getSecType());
    }

    public static class Builder {
        private final QuotePersistentItem.Builder m_item;
        private String m_exchange;

        public Builder(ComboContract conIdEx) {
            m_item = new QuotePersistentItem.Builder(conIdEx);
        }

        public Builder exchange(String exchange) {
            m_exchange = exchange;
            return this;
        }

        public Builder secType(String secType) {
            m_item.setSecType(secType);
            return this;
        }

        public ContractDescription build() {
            return new ContractDescription(this);
        }
    }
}
