/*
 * Token storage for read-only login, where a flag on the stored token marks it for removal. The
 * overridden getToken and isUsable hide a flagged token, while the other methods read the raw
 * token through super.getToken. markForRemoval sets the flag, restoreToken clears it again, and
 * clearMarkedForRemoval deletes a token only while it is flagged.
 */
package atws.shared.persistent;

import com.connection.auth2.LoadedTokenData;

public class ReadOnlyTokenStorage extends TokenStorage {

    public ReadOnlyTokenStorage(String store, Runnable runOnStoreChange) {
        super(store, runOnStoreChange);
    }

    @Override
    public void clearToken() {
        // Clears the raw token, so a token marked for removal is deleted as well.
        clearTokenData(super.getToken());
    }

    @Override
    public boolean isUsable() {
        return super.isUsable() && !super.getToken().hasTokenFlag();
    }

    @Override
    public LoadedTokenData getToken() {
        final LoadedTokenData roToken = super.getToken();
        // A flagged token reads as absent, so callers treat a marked token as if none were stored.
        return roToken == null || roToken.hasTokenFlag() ? null : roToken;
    }

    public void clearMarkedForRemoval() {
        if (isMarkedForRemoval()) {
            final LoadedTokenData logData = super.getToken();
            super.clearTokenData(logData);
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.clearMarkedForRemoving: " + logData, true);
        }
    }

    public void markForRemoval() {
        // The read-only user name and the login switch are reset even when no usable token exists.
        TwsPersistentSettings.instance.setRoUname(null);
        TwsPersistentSettings.instance.setEnableReadOnlyLogin(false);
        if (super.isUsable()) {
            final LoadedTokenData tmpTokenData = super.getToken();
            final LoadedTokenData modifiedTokenData = LoadedTokenData.withFlagSet(tmpTokenData);
            try {
                storeToken(modifiedTokenData);
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: marked to be removed " + modifiedTokenData, true);
            } catch (Exception e) {
                getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing %s, clearing PST storage", tmpTokenData), e);
                super.clearToken();
                getLogger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: true", true);
            }
        }
    }

    public boolean isMarkedForRemoval() {
        final LoadedTokenData tmpTokenData = super.getToken();
        return tmpTokenData != null && tmpTokenData.hasTokenFlag();
    }

    public LoadedTokenData  restoreToken(){
        final LoadedTokenData tmpTokenData = super.getToken();
        LoadedTokenData restoredTokenData = null;
        try {
            restoredTokenData = LoadedTokenData.withFlagCleared(tmpTokenData);
            storeToken(restoredTokenData);
            // The user name is taken back from the restored token; any failure in this block,
            // including while storing, returns null.
            TwsPersistentSettings.instance.setRoUname(restoredTokenData.getId());
            getLogger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.restoreTokenData:" + restoredTokenData, true);
        } catch (Exception e) {
            getLogger().err(String.format(".disableReadOnlyAndMarkTokenForRemove Failed to restore \"%s\"", tmpTokenData), e);
            restoredTokenData = null;
        }
        return restoredTokenData;
    }
}
