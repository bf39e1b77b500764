package atws.shared.account;

import java.io.Serializable;
import java.util.Objects;

/**
 * One partition (account) offered in the partition chooser; kept in the sheet's arguments and
 * saved state, and equal to another holder of the same account.
 */
public class PartitionDataHolder implements Serializable {
    private final String m_accountId;
    private final String m_accountName;

    public PartitionDataHolder(String accountId, String accountName) {
        m_accountId = accountId;
        m_accountName = accountName;
    }

    public String getAccountId() {
        return m_accountId;
    }

    public String getAccountName() {
        return m_accountName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartitionDataHolder && Objects.equals(m_accountId, ((PartitionDataHolder) o).m_accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_accountId);
    }

    @Override
    public String toString() {
        return m_accountName;
    }
}
