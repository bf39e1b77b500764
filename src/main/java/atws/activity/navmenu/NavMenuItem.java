/*
 * Contract for entries in the navigation menu tree: each item is a TreeAdapter node with
 * NavMenuItem children and reports a Type.
 */
package atws.activity.navmenu;

import atws.shared.ui.TreeAdapter;

public interface NavMenuItem extends TreeAdapter.TreeNode<NavMenuItem> {

    /**
     * The codes are declared explicitly and skip 14, 25, 28, 29 and 36, so getValue can differ
     * from ordinal(). For example, PENDING_TASKS_OPEN_URL has ordinal 14 but value 15, while
     * FRIEND_REFERRAL has both equal to 13.
     */
    enum Type {
        HEADER(0),
        FOOTER(1),
        BASIC_TWS(2),
        TOP_ACTIONS(3),
        EXPANDABLE(4),
        EXPANDED(5),
        EXPANDED_ACCOUNT(6),
        EXPANDED_TRANSFERS(7),
        EXPANDED_RESEARCH(8),
        EXPANDED_HELP(9),
        SPACING(10),
        DEBIT_CARD(11),
        TWO_FACTOR_TWS(12),
        FRIEND_REFERRAL(13),
        PENDING_TASKS_OPEN_URL(15),
        LOG_OUT(16),
        IMPACT_ACCOUNT_SUMMARY(17),
        BASIC_IMPACT(18),
        TWO_FACTOR_IMPACT(19),
        ADS(20),
        PENDING_TASKS_OPEN_URL_IMPACT(21),
        EXCESS_LIQUIDITY(22),
        COMPLETE_APPLICATION(23),
        EXPANDED_TRADE(24),
        CARBON_OFFSETS(26),
        IMPACT_FRIEND_REFERRAL(27),
        ACCOUNT_MENU_TOP_ACTION_BUTTON(30),
        ACCOUNT_MENU_ACTION_BUTTONS(31),
        SESSION_PAUSED(32),
        ACCOUNT_MENU_GENERAL_ITEM(33),
        DIVIDER(34),
        ACCOUNT_SELECTOR(35),
        NAV_MENU_DEPRECATION_BANNER(37),
        ALL_BALANCES(38),
        ACCOUNT_SUMMARY(39),
        WHAT_IS_NEW(40);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Returns the declared code, which stays the same when constants are reordered, unlike
         * ordinal().
         */
        public final int getValue() {
            return this.value;
        }
    }

    Type getType();
}
