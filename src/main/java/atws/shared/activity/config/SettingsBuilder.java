package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.resources.AndroidResources;
import app.settings2.SettingsSearcher;
import atws.app.R;
import control.AllowedFeatures;

/**
 * Builds the preference screens of the settings: which settings each screen holds, and the
 * preference rows they are rendered as. The settings of all screens are also what the settings
 * search looks through.
 */
public class SettingsBuilder {

    /**
     * The screens of the settings.
     */
    public enum SettingScreen {
        SECURITY(R.drawable.icon_security_check, true),
        DISPLAY(R.drawable.ic_settings, false),
        LOCALIZATION(R.drawable.ic_settings, false),
        NOTIFICATION(R.drawable.default_notification_icon, false),
        ACCOUNT(R.drawable.ic_account, true),
        TRADING(R.drawable.ic_trade_settings, true),
        ADVANCED(R.drawable.ic_settings, false),
        IMPACT_LENS_SETTINGS(R.drawable.ic_settings, false),
        NEWS_LANGUAGE_SETTINGS(R.drawable.ic_settings, false),
        USER_SETTINGS(R.drawable.ic_settings, true),
        ACCOUNT_SETTINGS(R.drawable.ic_account, true),
        SOLVALIX_SETTINGS(R.drawable.ic_settings, false);

        private final int m_icon;
        private final boolean m_needAuthentication;

        SettingScreen(int icon, boolean needAuthentication) {
            m_icon = icon;
            m_needAuthentication = needAuthentication;
        }

        public int iconForScreen() {
            return m_icon;
        }

        /**
         * @return true when the screen changes account or login data, so a read-only session must
         * be authorized first
         */
        public boolean needAuthentication() {
            return m_needAuthentication;
        }
    }

    /**
     * The kind of preference row a setting is rendered as.
     */
    public enum SettingType {
        PLAIN,
        SWITCH,
        TINTED,
        CATEGORY
    }

    /**
     * One setting (or a category of settings) of a screen.
     */
    public static class SettingItem implements SettingsSearcher.SearchableSetting {
        public final String key;
        public final String title;
        public final String summary;
        public final Integer icon;
        public final Integer layout;
        public final SettingType type;
        public SettingScreen screen;
        public List<SettingItem> children = Collections.emptyList();

        public SettingItem(String key, String title, Integer icon, SettingType type) {
            this(key, title, null, icon, null, type);
        }

        public SettingItem(String key, String title, String summary, Integer icon, Integer layout, SettingType type) {
            this.key = key;
            this.title = title;
            this.summary = summary;
            this.icon = icon;
            this.layout = layout;
            this.type = type;
        }

        public void setChildren(List<SettingItem> children) {
            this.children = children;
        }

        @Override
        public String title() {
            return title;
        }

        @Override
        public String description() {
            return summary != null ? summary : "";
        }

        @Override
        public SettingScreen settingScreen() {
            return screen;
        }

        /**
         * The words of the title and of the description.
         */
        @Override
        public List<String> keywords() {
            List<String> words = new ArrayList<>(Arrays.asList(title.split(" ")));
            if (summary != null) {
                words.addAll(Arrays.asList(summary.split(" ")));
            }
            return words;
        }
    }

    public final List<SettingItem> m_settings = new ArrayList<>();

    public SettingsBuilder() {
        add(SettingScreen.SECURITY, "EXPRESS_LOGIN", R.string.EXPRESS_LOGIN, SettingType.SWITCH);
        add(SettingScreen.SECURITY, "USE_SSL_STR", R.string.USE_SSL_STR, SettingType.SWITCH);
        add(SettingScreen.DISPLAY, "CUSTOMIZE_NAVIGATION_BAR", R.string.CUSTOMIZE_NAVIGATION_BAR, SettingType.PLAIN);
        add(SettingScreen.DISPLAY, "SHOW_LEGACY_MENU", R.string.SHOW_LEGACY_MENU, SettingType.SWITCH);
        if (!AllowedFeatures.isImpact()) {
            add(SettingScreen.TRADING, "SHOW_FX_PRECISION", R.string.SHOW_FX_PRECISION, SettingType.SWITCH);
        }
        add(SettingScreen.DISPLAY, "SHOW_POSITION_VALUE_IN_BASE_CURRENCY", R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY, SettingType.SWITCH);
        add(SettingScreen.DISPLAY, "COMBO_POSITIONS_ENABLED", R.string.COMBO_POSITIONS_ENABLED, SettingType.SWITCH);
        add(AllowedFeatures.isImpact() ? SettingScreen.NEWS_LANGUAGE_SETTINGS : SettingScreen.LOCALIZATION, "NEWS_LANGUAGE_SETTINGS", R.string.NEWS_LANGUAGE_SETTINGS, SettingType.PLAIN);
        add(SettingScreen.NOTIFICATION, "ALERTS", R.string.ALERTS, SettingType.PLAIN);
        add(SettingScreen.NOTIFICATION, "MTA", R.string.MTA, SettingType.PLAIN);
        add(SettingScreen.NOTIFICATION, "RESET_SUPPRESSED_MESSAGES", R.string.RESET_SUPPRESSED_MESSAGES, SettingType.PLAIN);
        if (!AllowedFeatures.isImpact()) {
            add(SettingScreen.ACCOUNT, "EMAIL", R.string.EMAIL, SettingType.PLAIN);
            // the account page's single sign-on rows (AccountSettingFragment.setupItem: key = the SSO's config)
            add(SettingScreen.ACCOUNT, "Profile", R.string.PROFILE, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT, "Password", R.string.PASSWORD, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT, "MarketData", R.string.MKT_DATA_SUBSCRIPTION, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT, "TradingPermissions", R.string.NAVMENU_TRADING_PERMISSIONS, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT, "ALL_ACCOUNT_SETTINGS", R.string.ALL_ACCOUNT_SETTINGS, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT, "CLOSE_ACCOUNT", R.string.CLOSE_ACCOUNT, SettingType.PLAIN);
            add(SettingScreen.TRADING, "TRADING_SETTINGS", R.string.TRADING_SETTINGS, SettingType.PLAIN);
            add(SettingScreen.TRADING, "DELIVERY_INTENT", R.string.DELIVERY_INTENT, SettingType.PLAIN);
            add(SettingScreen.TRADING, "PAPER_TRADING_RESET", R.string.PAPER_TRADING_RESET, SettingType.PLAIN);
            add(SettingScreen.TRADING, "ALLOW_FX_PRECISE_ORDERS", R.string.ALLOW_FX_PRECISE_ORDERS, SettingType.SWITCH);
        }
        add(SettingScreen.ADVANCED, "EXTENDED_LOG", R.string.EXTENDED_LOG, SettingType.SWITCH);
        if (AllowedFeatures.isImpact()) {
            // Impact's settings list (ImpactMainSettingsFragment) has no account or trading screen: its
            // rows open the localization screen, the user and account settings (single sign-on) and
            // the lens settings; the news language row opens the news language page itself
            add(SettingScreen.LOCALIZATION, "LOCALIZATION", R.string.LOCALIZATION, SettingType.PLAIN);
            add(SettingScreen.USER_SETTINGS, "USER_SETTINGS", R.string.USER_SETTINGS, SettingType.PLAIN);
            add(SettingScreen.ACCOUNT_SETTINGS, "ACCOUNT_SETTINGS", R.string.ACCOUNT_SETTINGS, SettingType.PLAIN);
            add(SettingScreen.SOLVALIX_SETTINGS, "SOLVALIX_SETTINGS", R.string.FIN_LENS, SettingType.PLAIN);
            add(SettingScreen.IMPACT_LENS_SETTINGS, "IMPACT_LENS_SETTINGS", R.string.IMPACT_LENS, SettingType.PLAIN);
        }
    }

    private void add(SettingScreen screen, String key, int titleId, SettingType type) {
        SettingItem item = new SettingItem(key, AndroidResources.getString(titleId), null, type);
        item.screen = screen;
        m_settings.add(item);
    }

    /**
     * @return the settings of every screen, in screen order
     */
    public List<SettingItem> settings() {
        return m_settings;
    }

    public List<SettingItem> settingsOf(SettingScreen screen) {
        List<SettingItem> items = new ArrayList<>();
        for (SettingItem item : m_settings) {
            if (item.screen == screen) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Fills the given (empty) screen with the preferences of the screen type.
     */
    public void populateScreen(Context context, PreferenceGroup screen, SettingScreen type) {
        render(context, screen, settingsOf(type));
    }

    /**
     * Adds a preference row for each item to the group; a category gets the rows of its children.
     */
    public static void render(Context context, PreferenceGroup group, List<SettingItem> items) {
        for (SettingItem item : items) {
            Preference preference = createPreference(context, item.type);
            preference.setKey(item.key);
            preference.setTitle(item.title);
            if (item.summary != null) {
                preference.setSummary(item.summary);
            }
            if (item.icon != null) {
                preference.setIcon(item.icon);
            }
            if (item.layout != null) {
                preference.setLayoutResource(item.layout);
            }
            // a group takes children only once it is attached to the screen
            group.addPreference(preference);
            if (preference instanceof PreferenceGroup) {
                render(context, (PreferenceGroup) preference, item.children);
            }
        }
    }

    private static Preference createPreference(Context context, SettingType type) {
        switch (type) {
            case CATEGORY:
                return new PreferenceCategory(context);
            case SWITCH:
                return new TwsSwitchPreference(context, null);
            case TINTED:
                return new TintedPreference(context, null);
            default:
                return new TwsPreference(context, null);
        }
    }
}
