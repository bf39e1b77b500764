package atws.activity.navmenu;

/**
 * Links of the transfers section; the deposit, withdraw and position transfer items are pinned
 * before the links.
 */
public final class TransferLinksLogic extends NavMenuLinksLogic {
    private final boolean m_expandable;

    public TransferLinksLogic(boolean expandable) {
        super();
        m_expandable = expandable;
        getNames().add("DEPOSIT_FUNDS");
        getNames().add("WITHDRAW_FUNDS");
        getNames().add("TRANSFER_POSITIONS");
    }

    @Override
    public boolean isExpandable() {
        return m_expandable;
    }
}
