/*
 * Defines the tabs of the orders and trades screen. The order of the constants gives the tab
 * order. Each constant decides at call time whether it is enabled, and enabledWithFilter also
 * drops pages that refuse an active filter. Only TRANSACTIONS refuses one. The static helpers
 * count enabled pages along values() to map between positions, code names and the page list.
 * Because the enabled checks read live session state, the same page can get a different index
 * between calls.
 */
package atws.shared.orderstrades;

import atws.shared.app.BaseClient;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.uar.UserAccessRight;

import account.AllocationAccount;

import control.AllowedFeatures;
import control.Control;

import app.ids.StringIds;

import app.resources.AndroidResources;

import app.uar.UarDataManager;

import java.util.ArrayList;
import java.util.List;

public enum OrdersTradesPageType {
    ORDERS {
        @Override
        public String title() {
            AllowedFeatures.isImpact();
            return AndroidResources.getString(StringIds.orders);
        }

        @Override
        public String codeName() {
            return "ORDERS";
        }

        @Override
        public boolean enabled() {
            return true;
        }
    },

    TRADES {
        @Override
        public String title() {
            AllowedFeatures.isImpact();
            return AndroidResources.getString(StringIds.trades);
        }

        @Override
        public String codeName() {
            return "TRADES";
        }

        @Override
        public boolean enabled() {
            return true;
        }
    },

    TRANSACTIONS {
        @Override
        public String codeName() {
            return "TRANSACTIONS";
        }

        @Override
        public String title() {
            AllowedFeatures.isImpact();
            return AndroidResources.getString(StringIds.transactions);
        }

        @Override
        public boolean enabled() {
            // All four conditions must hold; the tab is left out while a connection is being made.
            // Positions of the later tabs shift when it is.
            return Control.getInstance().getAllowedFeatures().transactionsAllowed()
                    && !BaseClient.getInstance().hasPendingRequest()
                    && !Control.getInstance().getContractRequestQueue().isBusy()
                    && UarDataManager.INSTANCE.hasRight(UserAccessRight.POSITION_TRANSFERS);
        }

        @Override
        public boolean allowedWithFilter() {
            return false;
        }
    },

    RECURRING {
        @Override public String codeName() {
            return "RECURRING";
        }

        @Override public String title() {
            return AndroidResources.getString(StringIds.recurring);
        }

        @Override
        public boolean enabled() {
            AllocationAccount account = Control.getInstance().getAccount();
            // Since && binds tighter than ||, this reads as: feature on, account present, and
            // either (group or all account while TorviTecManager is empty or loading) or the
            // current account is eligible.
            return AllowedFeatures.isRecurringInvestments() && account != null &&
                    (account.isGroupOrAll() && TorviTecManager.getInstance().isEmptyOrLoading() ||
                     TorviTecManager.getInstance().isCurrentAccountEligible());
        }
    },

    CARBON_TRANSACTIONS {
        @Override public String codeName() {
            return "CARBON_TRANSACTIONS";
        }

        @Override public String title() {
            return AndroidResources.getString(StringIds.carbon_transactions);
        }

        @Override
        public boolean enabled() {
            AllocationAccount account = Control.getInstance().getAccount();
            // Needs the feature flag and a linked, non-null account.
            return AllowedFeatures.isImpactCyneFen() && account != null && account.isLinked();
        }
    };

    public abstract boolean enabled();

    public abstract String title();

    public abstract String codeName();

    /**
     * Pages take part in filtered views unless they override this.
     */
    public boolean allowedWithFilter() {
        return true;
    }

    /**
     * Returns null for an unknown name. A null name also gives null, because equals(null) is false
     * for each code name.
     */
    public static OrdersTradesPageType byCodeName(String name) {
        for (OrdersTradesPageType value : values()) {
            if (value.codeName().equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Positions count only pages enabled without a filter. The pre-increment runs only when the
     * page is enabled, because && short-circuits. For example, with TRANSACTIONS disabled,
     * position 2 gives RECURRING if it is enabled. A position past the last enabled page gives
     * null.
     */
    public static OrdersTradesPageType byPosition(int position) {
        int pages = -1;
        for (OrdersTradesPageType value : values()) {
            if (value.enabledWithFilter(false) && position == ++pages) {
                return value;
            }
        }
        return null;
    }

    public static List<OrdersTradesPageType> getPages(boolean filterActive) {
        List<OrdersTradesPageType> res = new ArrayList<>();
        for (OrdersTradesPageType type : values()) {
            if (type.enabledWithFilter(filterActive)) {
                res.add(type);
            }
        }
        return res;
    }

    /**
     * Counts pages as if no filter were active, the same count that byPosition uses.
     */
    public static int pagesQty() {
        int res = 0;
        for (OrdersTradesPageType value : values()) {
            if (value.enabledWithFilter(false)) {
                res++;
            }
        }
        return res;
    }

    public static int resolvePageNameToIndex(String pageName) {
        return resolvePageNameToIndex(pageName, false);
    }

    public boolean enabledWithFilter(boolean filterActive) {
        // With filterActive false, the result is just enabled(). With it true, a page must also
        // allow filtering.
        return enabled() && (allowedWithFilter() || !filterActive);
    }

    /**
     * Counts enabled pages before this one. The loop always reaches this constant, so it always
     * returns. If this page is disabled itself, the result is the index the next enabled page
     * would hold.
     */
    public int position(boolean filterActive) {
        int res = 0;
        for (OrdersTradesPageType value : values()) {
            if (value == this) {
                return res;
            }
            if (value.enabledWithFilter(filterActive)) {
                res++;
            }
        }
        return -1;
    }

    /**
     * A name that no enabled page matches does not give -1. It gives the index of the last enabled
     * page, for example 1 when only ORDERS and TRADES are enabled. The result is -1 only when no
     * page is enabled.
     */
    public static int resolvePageNameToIndex(String pageName, boolean filterActive) {
        int res = -1;
        for (OrdersTradesPageType value : values()) {
            if (value.enabledWithFilter(filterActive)) {
                res++;
                if (value.codeName().equals(pageName)) {
                    return res;
                }
            }
        }
        return res;
    }
}
