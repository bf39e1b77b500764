/*
 * Lists the one-time feature intro prompts, each with a priority, a flag for showing it to new
 * users, a display state and the time it was last shown. Each constant overrides canBeShownInt and
 * supplies either a Dialog or a FeatureIntroDialogFragment, plus a dialog id. canBeShown adds a
 * shared check that email verification mode is off. State and last-shown time are saved through
 * encode and restored through init as a KeyValueMap. showLater and markShown change the state and
 * commit the persistent store, while state(...) alone does not commit. wasShownLessThan24hAgo,
 * together with need24HourWait, lets the caller space out prompts that repeat.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.app.Dialog;

import alerts.AlertsUtility;

import app.alert.MtaAlertDialog;
import app.dialog.BaseDialog;
import app.ids.StringIds;
import app.keyvalue.KeyValueMap;
import app.locale.LocalizedStrings;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.session.UserSession;
import app.watchlist.sync.WatchlistManager;

import atws.activity.crypto.CryptoIntroDialogFragment;
import atws.activity.crypto.CryptoPlusIntroDialogFragment;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.chart.ChartInfoDialog;
import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.ui.ImpactTooltipDialog;
import atws.shared.util.BaseUIUtil;

import authtoken.AuthDialogManager;

import control.AllowedFeatures;
import control.Control;

import login.LoginCredentials;

import app.requests.CapabilitiesRequest;
import app.requests.ClientFlags;

import java.util.Date;
import java.util.TimeZone;

public enum FeatureIntro {
    /**
     * Stays eligible until the saved time zone becomes ROLLING_TIME_ZONE. The dismiss listener
     * sets that value, so after one dismissal this intro no longer qualifies.
     */
    DESUPPORT_FIXED_PNL_TIMEZONE(300){
        @Override public Dialog getDialog(Activity activity) {
            BaseDialog res = new BaseDialog(activity, getDialogId(), false, false,
                    AndroidResources.getString(StringIds.timezone_desupport_title));
            res.setMessage(LocalizedStrings.substituteKeys(AndroidResources.getString(StringIds.timezone_desupport_message), "${mobileTws}"));
            res.setPositiveButton(AndroidResources.getString(StringIds.timezone_desupport_button), null);
            // The positive button has no listener of its own, so this listener handles every way
            // the dialog closes. It saves the rolling zone and sends the device time zone to the
            // server in the client flags.
            res.setOnDismissListener(dialog -> {
                TwsPersistentSettings.instance.setTimeZone("ROLLING_TIME_ZONE");
                ClientFlags clientFlags = new ClientFlags();
                clientFlags.put("timezone",
                        AlertsUtility.formatTimeZone(TimeZone.getDefault(), true) + "|r");
                CapabilitiesRequest.send(clientFlags, null);
            });
            return res;
        }

        @Override public int getDialogId() {
            return 109;
        }

        @Override public boolean need24HourWait() {
            return false;
        }

        @Override public boolean canBeShownInt() {
            return !"ROLLING_TIME_ZONE".equals(TwsPersistentSettings.instance.getTimeZone());
        }
    },
    /**
     * Priority 250, shown to new users. For upgrade users it is set to shown, so they skip it.
     */
    MOBILE_TOUR_VIDEO(250, true) {
        @Override
        public boolean canBeShownInt() {
            return !Control.mobileTourSuppressed();
        }

        @Override public void applyDefaultsForUpgradeUser() {
            // Sets the state without committing, unlike markShown.
            state(State.STATE_SHOWN);
        }

        @Override
        public int getDialogId() {
            return 96;
        }

        @Override public Dialog getDialog(Activity activity) {
            return AllowedFeatures.isImpact() ? new ImpactTooltipDialog(activity) : BaseUIUtil.createHelpDialog(activity);
        }
    },
    RECONNECT_SECURITY(230, true) {
        @Override public boolean canBeShownInt() {
            // All four checks must hold: no partner edition, a pending client request, reconnect
            // security not enabled, and a restricted demo.
            return !AllowedFeatures.isPartnerEdition() && BaseClient.getInstance().hasPendingRequest() && !Control.getInstance().getAllowedFeatures().reconnectSecurityEnabled()
                    && BaseClient.isRestrictedDemo();
        }

        @Override public Dialog getDialog(Activity activity) {
            return AuthDialogManager.createDismissDialog(activity);
        }

        @Override public boolean need24HourWait() {
            return false;
        }

        @Override public int getDialogId() {
            return 129;
        }
    },
    EASY_ACCESS_CAN_USE(201) {
        // Stores the current username as the read-only user name. When the server does not support
        // easy access, it also calls runOnConnected with null.
        @Override public void applyDefaultsForNewUserImpl() {
            String username = BaseClient.getInstance().getUsername();
            TwsPersistentSettings.instance.setRoUname(username);
            if (!Control.getInstance().getAllowedFeatures().easyAccessSupported()) {
                AppPlatformHolder.getSessionController().runOnConnected(null);
            }
        }

        @Override
        public boolean canBeShownInt() {
            Integer accessLevel = AppPlatformHolder.getSessionController().getAppSettings().getPaidLevel();
            UserSession session = AppPlatformHolder.getSessionController().getAuthState();
            boolean isDemo = session!= null && LoginCredentials.isDemo(session.getLoginUser());
            //shown if the user has unrestricted access & never dismissed the prompt
            return ReadOnlyAccessController.unrestrictedLevel.equals(accessLevel) && !TwsPersistentSettings.instance.isReadOnlyAccessAdShown() && !TwsPersistentSettings.instance.isEnableReadOnlyLogin() && !isDemo;
        }

        @Override public Dialog getDialog(Activity activity) {
            return LoginDialogs.createLogoutDialog(activity, null);
        }

        @Override public int getDialogId() {
            return 41;
        }
    },
    EASY_ACCESS_CAN_SEE(200) {
        @Override
        public boolean canBeShownInt() {
            Integer accessLevel = AppPlatformHolder.getSessionController().getAppSettings().getPaidLevel();
            //shown only if the user has restricted access flag on & never dismissed the prompt
            return ReadOnlyAccessController.restrictedLevel.equals(accessLevel) && !TwsPersistentSettings.instance.isReadOnlyAccessAdShown();
        }

        @Override public Dialog getDialog(Activity activity) {
            return LoginDialogs.createLoginDialog(activity);
        }

        @Override public int getDialogId() {
            return 47;
        }
    },
    CRYPTO_PLUS(120) {
        @Override
        public boolean canBeShownInt() {
            // CRYPTO_PLUS and CRYPTO split on cryptoPlusAllowed, so at most one of them can
            // qualify at a time. Neither qualifies in Impact.
            return !AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().cryptoAllowed() && Control.getInstance().getAllowedFeatures().cryptoPlusAllowed();
        }

        @Override
        public FeatureIntroDialogFragment getDialogFragment() {
             return new CryptoPlusIntroDialogFragment();
        }

        @Override
        public int getDialogId() {
            return 194;
        }
    },
    CRYPTO(110) {
        @Override
        public boolean canBeShownInt() {
            return !AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().cryptoAllowed() && !Control.getInstance().getAllowedFeatures().cryptoPlusAllowed();
        }

        @Override
        public FeatureIntroDialogFragment getDialogFragment() {
            return new CryptoIntroDialogFragment();
        }

        @Override
        public int getDialogId() {
            return 188;
        }
    },
    SYNC_WATCHLIST_NEW_FEATURE(100){
        @Override
        public boolean canBeShownInt() {
            Control control = Control.getInstance();
            // Has the same conditions as SYNC_WATCHLIST_REMIND. This one has the higher priority,
            // 100, and is not flagged for new users.
            return control.getCloudStorage() != null && UserPersistentStorage.getInstance() != null && !control.getAllowedFeatures().watchlistSyncEnabled();
        }

        @Override
        public Dialog getDialog(Activity activity) {
            return WatchlistManager.createSyncDialog(activity, getDialogId());
        }

        @Override
        public int getDialogId() {
            return 52;
        }
    },
    SYNC_WATCHLIST_REMIND(90, true){
        @Override
        public boolean canBeShownInt() {
            Control control = Control.getInstance();
            return !control.getAllowedFeatures().watchlistSyncEnabled() && control.getCloudStorage() != null && UserPersistentStorage.getInstance() != null;
        }

        @Override
        public Dialog getDialog(Activity activity) {
            return WatchlistManager.createSyncDialog(activity, getDialogId());
        }

        @Override
        public int getDialogId() {
            return 51;
        }
    },
    MTA(80) {
        @Override
        public boolean canBeShownInt() {
            return !AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().mtaAllowed();
        }

        @Override
        public Dialog getDialog(Activity activity) {
           return new MtaAlertDialog(activity);
        }

        @Override
        public int getDialogId() {
            return 55;
        }
    },
    TECHNICAL_INDICATORS(50) {
        @Override
        public boolean canBeShownInt() {
            return Control.getInstance().getAllowedFeatures().technicalIndicatorsAllowed();
        }

        @Override
        public Dialog getDialog(Activity activity) {
            return new ChartInfoDialog(activity);
        }

        @Override
        public int getDialogId() {
            return 67;
        }
    };

    /**
     * The numeric codes are what encode writes and init reads back.
     */
    public enum State {
        STATE_INITIAL(0),
        STATE_TO_BE_SHOWN(1),
        STATE_SHOWN(2);

        private int m_code;

        State(int code) {
            m_code = code;
        }

        /**
         * Returns null for a code that matches no state.
         */
        public static State getByKey(int key) {
            for (State s : values()) {
                if (s.m_code == key) {
                    return s;
                }
            }
            return null;
        }

        public boolean isShown() {
            return this == STATE_SHOWN;
        }
    }

    private State m_state;

    /**
     * Keys in the encoded map: 1 holds the constant name, 2 the state code, and 3 the last-shown
     * time.
     */
    public static final int NAME_KEY = 1;

    private static final int STATE_KEY = 2;

    private static final int SHOWN_TIME_KEY = 3;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long IN_MILLIS_24_HOURS = 24*60*60*1000L;

    private final int m_priority;

    private final boolean m_showForNewUser;

    /**
     * Zero means never shown. Both lastShownDate and wasShownLessThan24hAgo treat it that way.
     */
    private long m_lastShown;

    FeatureIntro(int priority) {
        this(priority, false);
    }

    FeatureIntro(int priority, boolean showForNewUser) {
        m_priority = priority;
        m_showForNewUser = showForNewUser;
        m_state = State.STATE_INITIAL;
    }

    private Date lastShownDate() {
        return m_lastShown == 0 ? null : new Date(m_lastShown);
    }


    /**
     * Final, so the new-user flag is always applied before the hook that constants override.
     */
    public final void applyDefaultsForNewUser() {
        if (m_showForNewUser) {
            showLater();
        }
        applyDefaultsForNewUserImpl();
    }

    public void applyDefaultsForNewUserImpl() {

    }

    public void applyDefaultsForUpgradeUser() {

    }

    public boolean canBeShown() {
        // Even when a constant's own condition holds, no intro is offered while the email
        // verification startup mode is active.
        return canBeShownInt() && !AppStartupParamsMgr.isModeActive(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION);
    }

    public boolean canBeShownInt() {
        return false;
    }

    /**
     * init reads back only the state and time entries. The name entry is not read there.
     */
    public String encode() {
        KeyValueMap m =  new KeyValueMap();
        m.setLong(STATE_KEY, m_state.m_code);
        m.setLong(SHOWN_TIME_KEY, m_lastShown);
        m.setObject(NAME_KEY, name());
        return m.encode();
    }

    public void init(KeyValueMap m) {
        m_state = State.getByKey(m.getInt(STATE_KEY));
        m_lastShown = m.getLong(SHOWN_TIME_KEY);
    }

    public boolean isShown() {
        return m_state == State.STATE_SHOWN;
    }

    public boolean need24HourWait() {
        return true;
    }

    public void lastShown(long timeInMills) {
        m_lastShown = timeInMills;
    }

    /**
     * Commits at once, so the shown state persists even if the app stops right after.
     */
    public void markShown() {
        state(State.STATE_SHOWN);
        AppPlatformHolder.getPersistentStore().commit();
    }

    public int priority() {
        return m_priority;
    }

    public void resetLastShown() {
        m_lastShown = 0;
    }

    public void showLater() {
        state(State.STATE_TO_BE_SHOWN);
        AppPlatformHolder.getPersistentStore().commit();
    }

    public State state() {
        return m_state;
    }

    /**
     * Each constant overrides exactly one of getDialogFragment and getDialog, and the other stays
     * null.
     */
    public FeatureIntroDialogFragment getDialogFragment() {
        return null;
    }

    public Dialog getDialog(Activity activity) {
        return null;
    }

    /**
     * Every constant overrides this, so 0 is only the base value.
     */
    public int getDialogId() {
        return 0;
    }

    @Override
    public String toString() {
        return "FeatureIntro[" +
                name() +
                ", prio=" + m_priority +
                ", state=" + m_state.name() +
                ", shown=" + lastShownDate() +
                "]";
    }

    /**
     * For example, shown at time T: at T+23h this returns true, and at T+25h it returns false.
     * After resetLastShown it returns false.
     */
    public boolean wasShownLessThan24hAgo() {
        return m_lastShown != 0 && System.currentTimeMillis() - m_lastShown < IN_MILLIS_24_HOURS;
    }

    public void state(State state) {
        m_state = state;
    }
}
