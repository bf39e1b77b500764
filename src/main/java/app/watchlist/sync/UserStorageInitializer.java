/*
 * Decides whether the logging-in user is new on this device, records users as known in shared
 * storage, and opens per-user storage once the login parameters are ready. The static methods pair
 * up: isFirstTimeUser reads the known-user list or an older config file, and saveUserAsKnown adds
 * to that list. requestInitialize sets a pending flag and initialize consumes it, so storage is
 * opened once per request, and a request made too early waits for a later initialize call.
 */
package app.watchlist.sync;

import android.content.Context;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.BaseClient;
import atws.shared.persistent.KnownUsersStore.KnownUser;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.AlertController;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import login.LoginCredentials;

import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Handles initialization of user-specific storage and tracking of first-time users.
 */
public class UserStorageInitializer {

    public final BaseClient loginParams;
    public final Context context;
    /**
     * True while an initialization request is pending; requestInitialize sets it, and the first
     * initialize call that finds the login parameters ready clears it.
     */
    public final AtomicBoolean initialized = new AtomicBoolean();

    public UserStorageInitializer(BaseClient loginParams, Context context) {
        this.loginParams = loginParams;
        this.context = context;
    }

    /**
     * Null credentials count as a known user. A demo login that is not paper is first-time only if
     * no user at all is stored; any other login is checked by its own name, with paper logins
     * using the paper user name.
     */
    public static boolean isFirstTimeUser(LoginCredentials credentials) {
        if (credentials == null) {
            return false;
        }

        // check demo first
        if (LoginCredentials.isDemo(credentials) && (!LoginCredentials.isPaper(credentials))) {
            boolean firstTime = CommonUtils2.isEmptyCollection(SharedPersistentStorage.getInstance().knownUsers.getItems());
            if (CommonUtils2.isExtLogEnabled()) CommonUtils2.logMessage(String.format("UserStorageInitializer.first-time-user: old demo login - detected '%s' user.", firstTime ? "first time" : "known"));
            return firstTime;
        }

        boolean firstTime;
        final String username =  LoginCredentials.isPaper(credentials)  ? credentials.getPaperUserName() : credentials.getUsername();
        firstTime = SharedPersistentStorage.getInstance().isKnownUserAbsent(new KnownUser(username));

        if (firstTime) {
            // the user is not stored as known: fall back to checking for the user's config file
            final File oldConfig = new File(ConfigMigrationState.getConfigFilePath(StringUtils.encryptConditionally(username)));
            // A user missing from the known list still counts as known if a config file exists
            // under the conditionally encrypted name.
            firstTime = !oldConfig.exists();

            // The user name is added to the log only when debug alerts are enabled.
            CommonUtils2.logMessage(String.format("UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.", firstTime ? "first time" : "known", !AlertController.isDebugEnabled() ? "" : username));
        } else {
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage(String.format("UserStorageInitializer.first-time-user: detected known '%s' user %s.", LoginCredentials.isDemo(credentials) ? "demo" : "prod", !AlertController.isDebugEnabled() ? "" : username));
            }
        }

        return firstTime;
    }

    /**
     *  Stores the user of the given credentials as a known user, together with the
     *  alternative or secondary user name if one is set.
     */
    public static void saveUserAsKnown(LoginCredentials userCredentials) {

        if (userCredentials == null) {
            CommonUtils2.logErrorMessage("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
            return;
        }

        KnownUser user;

        // Paper logins store only the paper name; otherwise the alias name is used over the
        // secondary user when both are set, so at most one extra value is added.
        if (LoginCredentials.isPaper(userCredentials)) {
            user = new KnownUser(userCredentials.getPaperUserName());
        } else {
            String primaryUser = userCredentials.getUsername();
            String altUsername = userCredentials.getAliasUserName();
            String secondaryUserName = userCredentials.getSecondaryUser();
            if (CommonUtils2.isNotEmpty(altUsername)) {
                user = new KnownUser(primaryUser);
                user.addValue(altUsername);
            } else if (CommonUtils2.isNotEmpty(secondaryUserName)) {
                user = new KnownUser(primaryUser);
                user.addValue(secondaryUserName);
            } else { // neither alt username nor secondary username is set.
                user = new KnownUser(primaryUser);
            }
        }
        if (AlertController.isDebugEnabled()) CommonUtils2.logMessageWithFlag("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + user, true);
        SharedPersistentStorage.getInstance().addKnownUser(user);
    }

    public void initialize() {
        // getAndSet(false) tests and clears the pending request in one step, so two concurrent
        // calls cannot both open storage; if the parameters are not ready, the flag stays set.
        if (loginParams.isReady() && initialized.getAndSet(false)) {
            final String encryptedClientName = loginParams.getEncryptedClientName();
            if (CommonUtils2.isNotEmpty(encryptedClientName)) {
                UserPersistentStorage.init(StringUtils.encryptConditionally(encryptedClientName), context);
            } else {
                CommonUtils2.logErrorMessage("UserStorageInitializer: failed to initialize user specific storage with loginParameters =" + loginParams.getAuthState());
            }
        }
    }

    /**
     * Marks a request pending and tries at once; if the login parameters are not ready yet, a
     * later initialize call completes it.
     */
    public void requestInitialize() {
        initialized.set(true);
        initialize();
    }

}
