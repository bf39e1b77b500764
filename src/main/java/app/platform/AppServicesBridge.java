/*
 * Implements the AppServices interface by forwarding each call to app-wide singletons: persisted
 * settings in TwsPersistentSettings, the BaseClient key store and client name, access rights in
 * UarDataManager, user application state, analytics and UI helpers. The bridge holds a listener
 * and three telemetry managers, created once per bridge, and the getters return those same
 * instances on every call. Text protection works as a pair: encrypt turns UTF-8 text into an
 * in-memory key store token stored as Base64 next to its type, and decrypt undoes those steps in
 * reverse order.
 */
package app.platform;

import android.util.Base64;

import utils.CommonUtils2;
import app.uar.UarDataManager;
import app.watchlist.sync.UserStorageInitializer;

import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.app.Analytics;
import atws.shared.app.BaseClient;
import atws.shared.app.DeviceInfo;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.uar.UserAccessRight;
import atws.shared.util.BaseUIUtil;

import telemetry.LoginTelemetryManagerImpl;
import app.telemetry.OauthTelemetryManager;
import app.telemetry.SsoTelemetryManager;

import com.connection.auth2.EncryptedPayload;
import com.connection.auth2.EncryptionKeyPair;
import com.connection.auth2.XYZSessionTokenType;

import control.LoginTelemetryManager;
import control.TifItem;

import login.LoginCredentials;

import utils.AppServices;
import utils.AppServicesListener;
import utils.DefaultAppServicesListener;

public class AppServicesBridge implements AppServices {

    /**
     * Starts as a DefaultAppServicesListener, so getListener returns a usable object before
     * setListener is ever called; setListener may replace it with any value, null included.
     */
    public AppServicesListener listener = new DefaultAppServicesListener();
    /**
     * Created once with the bridge; getSession, getTabState and getPortfolioState hand out these
     * same objects each time, so whatever they collect lasts as long as the bridge does.
     */
    public final LoginTelemetryManager session = new LoginTelemetryManagerImpl();
    public final SsoTelemetryManager tabState = new SsoTelemetryManager();
    public final OauthTelemetryManager portfolioState = new OauthTelemetryManager();

    @Override
    public String sanitize(String value) {
        return BaseUIUtil.sanitizeForLog(value);
    }

    @Override
    public CharSequence formatText(String text) {
        return BaseUIUtil.formatText(text);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public EncryptionKeyPair encrypt(String content) {
        // Stays null for null or empty content, or when UTF-8 encoding throws; in both cases the
        // method returns null without calling the key store.
        byte[] keyBytes = null;
        try {
            if (CommonUtils2.isNotEmpty(content)) {
                keyBytes = content.getBytes("UTF-8");
            }
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        if (keyBytes == null) {
            return null;
        }
        // The key store wraps the bytes as an in-memory token; the payload type is kept beside the
        // Base64 text because decrypt needs both to rebuild the payload.
        EncryptedPayload payload = BaseClient.getInstance().getKeyStoreAccessor().createToken(keyBytes, XYZSessionTokenType.K_IN_MEMORY);
        String result = Base64.encodeToString(payload.getBytes(), android.util.Base64.DEFAULT);
        return new EncryptionKeyPair(payload.getType(), result);
    }

    @Override
    public String decrypt(EncryptionKeyPair keys) {
        if (keys == null) {
            return null;
        }
        // Reverses encrypt: the Base64 value is decoded and rewrapped with its stored type, and
        // the key store then returns the plain bytes; a null payload or a failed UTF-8 decode
        // yields null.
        byte[] rawData = Base64.decode(keys.getValue(), android.util.Base64.DEFAULT);
        EncryptedPayload keyPair = new EncryptedPayload(rawData, keys.getType());
        EncryptedPayload payload = BaseClient.getInstance().getKeyStoreAccessor().refreshToken(keyPair, XYZSessionTokenType.K_IN_MEMORY);
        String result = null;
        if (payload != null) {
            byte[] bytes = payload.getBytes();
            try {
                result = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {
                CommonUtils2.logException(e);
            }
        }
        return result;
    }

    @Override
    public void logAbFeatures() {
        Analytics.processEvent(Analytics.Event.AB_FEATURES);
    }

    @Override
    public void setListener(AppServicesListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        return TwsPersistentSettings.instance.isPartnerBuildSimulation();
    }

    @Override
    public void setAppFlag(boolean tradingEnabled) {
        // Writes the same persisted flag that isTradingEnabled reads, so calling this with true
        // makes isTradingEnabled return true afterwards.
        TwsPersistentSettings.instance.setUpgradeToShortTokenHashes(tradingEnabled);
    }

    @Override
    public boolean isConnected() {
        return ClientController.getInstance().isPersistenceReady();
    }

    @Override
    public boolean isSessionActive() {
        // True only when the device is flagged as a simulator and the persisted setting is also
        // on; if either is false the result is false.
        return DeviceInfo.isSimulatorFlagged() && TwsPersistentSettings.instance.isSimulateCcpPwdLogin();
    }

    @Override
    public boolean hasTaxBasisAccess() {
        return UarDataManager.INSTANCE.hasRight(UserAccessRight.TAX_BASIS_DECLARATION);
    }

    @Override
    public LoginTelemetryManager getSession() {
        return session;
    }

    @Override
    public TifItem getTabState() {
        return tabState;
    }

    @Override
    public TifItem getPortfolioState() {
        return portfolioState;
    }

    @Override
    public String getAccountId() {
        return BaseClient.getInstance().getEncryptedClientName();
    }

    @Override
    public void resetUserState() {
        UserApplicationStateManager.getSharedInstance().reset();
    }

    @Override
    public AppServicesListener getListener() {
        return listener;
    }

    @Override
    public boolean isFeatureEnabled() {
        return TwsPersistentSettings.instance.isImpactBuildSimulation();
    }

    @Override
    public boolean isSessionValid(LoginCredentials loginCredentials) {
        return UserStorageInitializer.isFirstTimeUser(loginCredentials);
    }

    @Override
    public boolean isTradingEnabled() {
        return TwsPersistentSettings.instance.isUpgradeToShortTokenHashes();
    }

    @Override
    public boolean isLoggedIn() {
        return TwsPersistentSettings.instance.isGlobalTraderSimulation();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        BaseUIUtil.runOnUiThread(runnable);
    }
}
