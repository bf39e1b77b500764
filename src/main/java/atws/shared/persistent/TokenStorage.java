/*
 * Keeps at most one login token record in an EncryptedStorage, converting LoadedTokenData to a
 * list of string fields in toFields and back in fromFields. storeToken replaces the stored items
 * with the single token and then calls persist, which runs the onSaved callback. clearTokenData
 * and setTimestamp rebuild a LoadedTokenData from the current one and store it through
 * storeTokenSafely, which logs exceptions instead of throwing. Readers use getToken, the first
 * stored item or null.
 */
package atws.shared.persistent;

import android.util.Base64;

import atws.shared.app.DeviceInfo;
import com.connection.auth2.AlertController;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import common.BaseUtils;

public class TokenStorage extends EncryptedStorage<LoadedTokenData> {

    /**
     * Run by persist after every successful storeToken.
     */
    public final Runnable onSaved;

    public TokenStorage(String u, Runnable r) {
        super(u);
        onSaved = r;
    }

    /**
     * Keeps the saved token entry but clears its data and its timestamp.
     */
    public void clearToken() {
        final LoadedTokenData token = getToken();
        clearTokenData(token);
    }

    /**
     * Keeps the id and type but stores empty data and a zero timestamp. A null token changes
     * nothing.
     */
    public void clearTokenData(final LoadedTokenData token) {
        if (token == null) {
            return;
        }
        storeTokenSafely(new LoadedTokenData(token.getId(), TokenByteData.EMPTY, token.getType(), 0), "Failed to clear token data!");
    }

    @Override
    public LoadedTokenData fromFields(List<String> fields) {
        XYZSessionTokenType type = null;
        if (fields.size() == 0) {
            getLogger().warning(".decodeRecord no items to decode. Using dummy token");
            return LoadedTokenData.createEmpty(type);
        }
        String user = fields.get(0);
        String strType = fields.get(1);
        String tokenBase64 = fields.get(2);
        String timeStampStr = fields.get(3);
        String flagsStr = fields.size() > 4 ? fields.get(4) : null;
        String resumeParams = fields.size() > 5 ? fields.get(5) : "";

        try {
            type = XYZSessionTokenType.byId(Integer.parseInt(strType));
        } catch (NumberFormatException e) {
            getLogger().err("decodeRecord. Failed to decode token type:" + strType);
        }

        if (CommonUtils2.isEmptyText(user)) {
            getLogger().warning(".decodeRecord user is empty. Using dummy token");
            return LoadedTokenData.createEmpty(type);
        }

        long ts = 0;
        if (!CommonUtils2.isEmptyText(timeStampStr)) {
            ts = Long.parseLong(timeStampStr);
        }
        byte[] token;
        if (CommonUtils2.isEmptyText(tokenBase64)) {
            token = new byte[0];
        } else {
            token = Base64.decode(tokenBase64, Base64.NO_WRAP);
        }
        long flags = 0;
        if (!CommonUtils2.isEmptyText(flagsStr)) {
            flags = Long.parseLong(flagsStr);
        }
        return new LoadedTokenData(user, new TokenByteData(token, TokenByteData.ENCRYPTION.STORAGE), type, ts, flags, resumeParams);
    }

    @Override
    public List<String> toFields(LoadedTokenData r) {
        List<String> ret = new ArrayList<String>();
        ret.add(r.getId());
        ret.add(String.valueOf(r.getType().id()));
        // NO_WRAP keeps a trailing line break out of the encoded token data.
        ret.add(r.getData().isEmpty() ? "" : Base64.encodeToString(r.getData().getBytes(), Base64.NO_WRAP));
        long timestamp = r.getTimeStamp();
        ret.add(BaseUtils.isZeroOrMaxLong(timestamp) ? "0" : String.valueOf(timestamp));
        long flags = r.getFlags();
        ret.add(BaseUtils.isZeroOrMaxLong(flags) ? "0" : String.valueOf(flags));

        ret.add(r.getResumeParams());

        return ret;
    }

    /**
     * Returns true  if  storage contains usable token
     *
     * @return true if  token is usable
     */
    public boolean isUsable() {
        LoadedTokenData token = getToken();
        return token != null && !token.hasValidId() && !token.getData().isEmpty();
    }

    public final void persist() {
        // The token is logged only on simulator or debug builds.
        onSaved.run();
        if (DeviceInfo.isSimulatorFlagged() || AlertController.isDebugEnabled()) {
            getLogger().log(".saveMe Saved: " + getToken(), true);
        }
    }

    public void setTimestamp(long ts) {
        final LoadedTokenData currentVal = getToken();
        if (currentVal == null) {
            getLogger().err(".timestamp Attempt to set timestamp while data is null!");
            return;
        }
        // Keeps the id, data, type, flags and resume params, and replaces only the timestamp. With no
        // stored token, it logs and changes nothing.
        storeTokenSafely(new LoadedTokenData(currentVal.getId(), currentVal.getData(), currentVal.getType(), ts, currentVal.getFlags(), currentVal.getResumeParams()), "Failed to update timestamp!");
    }

    public LoadedTokenData getToken() {
        // Returns null when nothing is stored.
        LoadedTokenData ret = null;
        if (getItems().size() > 0) {
            ret = getItems().get(0);
        }
        return ret;
    }

    public void storeToken(final LoadedTokenData token) {
        // Only data marked with STORAGE encryption is accepted. IllegalAccessError is an Error, so
        // the catch of Exception in storeTokenSafely does not stop it.
        if (token.getData().getEncryption() != TokenByteData.ENCRYPTION.STORAGE) {
            throw new IllegalAccessError("Attempt to store non encrypted data!");
        }
        getItems().clear();
        getItems().add(token);
        persist();
    }

    public final void storeTokenSafely(final LoadedTokenData tokenData, final String errMsg) {
        try {
            storeToken(tokenData);
        } catch (Exception e) {
            getLogger().err(".tokenDataInt " + errMsg, e);
        }
    }

    @Override
    public String deriveKey(final String passwd) {
        return "TokenStorage:" + passwd;
    }

    public String getUserName() {
        // Returns null when no token is stored.
        LoadedTokenData t = getToken();
        return t == null ? null : t.getId();
    }
}
