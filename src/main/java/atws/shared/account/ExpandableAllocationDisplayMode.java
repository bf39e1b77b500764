package atws.shared.account;

/**
 * What the allocation chooser lists: the primary chooser shows accounts and models (in the order
 * place context the sub-accounts too, to pick the one the order goes to); the secondary chooser
 * picks among the sub-accounts of the chosen account.
 */
public enum ExpandableAllocationDisplayMode {
    PRIMARY_CHOOSER(false, true, false),
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT(true, true, false),
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS(true, false, true);

    private final boolean m_subAccounts;
    private final boolean m_subModels;
    private final boolean m_secondaryChooser;

    ExpandableAllocationDisplayMode(boolean subAccounts, boolean subModels, boolean secondaryChooser) {
        m_subAccounts = subAccounts;
        m_subModels = subModels;
        m_secondaryChooser = secondaryChooser;
    }

    public boolean displaySubAccounts() {
        return m_subAccounts;
    }

    public boolean displaySubModels() {
        return m_subModels;
    }

    public boolean isSecondaryChooser() {
        return m_secondaryChooser;
    }

    /** The mode of the name (as saved by name()); the primary chooser for an unknown or no name. */
    public static ExpandableAllocationDisplayMode modeByName(String name) {
        for (ExpandableAllocationDisplayMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PRIMARY_CHOOSER;
    }
}
