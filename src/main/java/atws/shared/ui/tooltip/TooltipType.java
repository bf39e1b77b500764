/*
 * Lists the tooltip kinds, each with a string id used to remember in user settings which tooltips
 * have appeared. isShown looks the id up in the stored text, saveAsShown appends it after a ';',
 * and shouldBeShown is by default the negation of isShown. Constants that override isShown to
 * false and saveAsShown to nothing are never recorded, so they can be shown again and again.
 * HOME_WHAT_IS_NEW, MARKETS_PAGE and ACCOUNT_MENU_INTRODUCTION narrow shouldBeShown with extra
 * conditions, and the first two yield while the account-menu introduction is still due.
 */
package atws.shared.ui.tooltip;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.Control;

import utils.FinancialPermissions;

/**
 * Enum for all kind of tooltips types for the application.
 */

public enum TooltipType {
    TAXOPT("taxopt_web"),
    TAXOPT_IN_TRADE("taxopt_in_trade"),
    WATCHLIST_LIBRARY("watchlist_library"),
    /**
     * Never recorded: create returns it every time and dismiss persists nothing.
     */
    PRESET_ERROR_HELP("preset_error_help") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
        }
    },
    CHART_TRADER("chart_trader"),
    HOT_NEWS("hot_news") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
        }
    },
    TAPPABLE_COLUMN_INTRO("tappable_column_intro"),
    TAPPABLE_COLUMN_INFO("tappable_column_info") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
        }
    },
    LOGIN_PAPER_LIVE("login_paper_live") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
        }
    },
    DUMMY("DUMMY") {
        @Override
        public boolean isShown() {
            return false;
        }

        @Override
        public void saveAsShown() {
        }
    },
    /**
     * Requires an upgrade user in offline mode, and yields whenever the account-menu introduction
     * would be shown.
     */
    HOME_WHAT_IS_NEW("home_what_is_new") {
        @Override
        public boolean shouldBeShown() {
            return super.shouldBeShown()
                    && BaseTwsPlatform.UpgradeState.isUpgrade()
                    && !ACCOUNT_MENU_INTRODUCTION.shouldBeShown()
                    && FinancialPermissions.isOfflineMode();
        }
    },
    /**
     * Needs an upgrade or new user, an enabled markets page and a non-Impact build, and it also
     * yields to the account-menu introduction.
     */
    MARKETS_PAGE("markets_page") {
        @Override
        public boolean shouldBeShown() {
            return super.shouldBeShown()
                    && BaseTwsPlatform.UpgradeState.isUpgradeOrNewUser()
                    && !Control.isMarketsPageDisabled()
                    && !AllowedFeatures.isImpact()
                    && !ACCOUNT_MENU_INTRODUCTION.shouldBeShown();

        }
    },
    /**
     * Needs an upgrade user, a non-Impact build, a pending client request and the legacy menu
     * switched off.
     */
    ACCOUNT_MENU_INTRODUCTION("account_menu_introduction") {
        @Override
        public boolean shouldBeShown() {
            return super.shouldBeShown()
                    && BaseTwsPlatform.UpgradeState.isUpgrade()
                    && !AllowedFeatures.isImpact()
                    && BaseClient.getInstance().hasPendingRequest()
                    && !TwsPersistentSettings.instance.isShowLegacyMenu();
        }
    }
    ;

    /**
     * Key stored in the shown-tooltips setting.
     */
    private final String m_id;

    /**
     * Without a settings object nothing counts as shown; otherwise the id is tested for
     * containment in the stored list.
     */
    public boolean isShown() {
        AppSettings config = UserPersistentStorage.getInstance();
        return (config != null) && config.getShownTooltips().contains(m_id);
    }

    public void saveAsShown() {
        AppSettings config = UserPersistentStorage.getInstance();
        // Skips ids already present. For example, a stored value "taxopt_web" becomes
        // "taxopt_web;chart_trader" after CHART_TRADER is saved.
        if (config != null && !config.getShownTooltips().contains(m_id)) {
            config.setShownTooltips(config.getShownTooltips() + ";" + m_id);
        }
    }

    /**
     * Default rule: due until recorded as shown; constants can override it to add conditions.
     */
    public boolean shouldBeShown() {
        return !isShown();
    }

    TooltipType(String id) {
        m_id = id;
    }

}
