/*
 * Drives a web-hosted combo order screen: configure reads the contract, symbol, sec types,
 * rollover parent and rolled legs from the launch Bundle, and getHandshakePayload turns them into
 * a ComboOrderRequest. startSession replaces the URL logic, which requests SSO and loads the
 * option-chains web app, then registers a fresh command with Control; onUnsubscribe reverses both
 * steps. Incoming messages are filtered by formatMessage, which passes on only selected payload
 * types, and dispatchMessage forwards messages to the current host when one is attached. Loading
 * and URL-loaded state are kept here for the hosting screen to observe or query.
 */
package combo2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.orders.Contract;
import orders.Order;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;

import contract.item.QuotePersistentItem;
import control.Control;
import app.contract3.ComboContract;
import app.contract3.SecType;

import java.util.ArrayList;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.StringUtils;

import utils.CommonUtils2;
import utils.BaseUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

/**
 * Handles messages from WebApp.
 */
public class ComboSubscription extends WebDrivenSubscription {
    public boolean urlLoaded = false;
    public OptionChainsUrlLogic urlLogic;
    /**
     * Command registered in startSession; kept so onUnsubscribe can unregister that same instance.
     */
    public WebDrivenCommand command;

    /**
     * Starts false; setLoading uses setValue, so it must be called on the main thread.
     */
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    
    public ComboContract conid;
    public String symbol;
    public String underlyingSecType;
    public String secType;
    public ComboContract rolloverParentConid;
    /**
     * Read from a parcelable list in the Bundle; null when the key is absent, and when non-empty
     * it turns on supportsTradeContract.
     */
    public ArrayList<ComboLeg> rolledContracts;

    /**
     * configure runs inside the constructor, so a Bundle without a conidEx makes construction
     * throw.
     */
    public ComboSubscription(BaseSubscription.SubscriptionKey key, Bundle args) {
        super(key);
        configure(args);
    }

    @Override public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COMBO;
    }

    @Override public String getWebAppName() {
        return null;
    }

    @Override public HandshakePayload getHandshakePayload() {
        return new ComboOrderRequest(conid, symbol, underlyingSecType, secType, rolloverParentConid, rolledContracts);
    }

    @Override public void startSession() {
        // The new session starts unsigned, and the previous URL logic drops its SSO state before
        // it is replaced, so that state does not carry over.
        signedOn.set(false);

        RestWebAppUrlLogic currentUrlLogic = urlLogic;
        if (currentUrlLogic != null) {
            currentUrlLogic.resetSso();
        }
        urlLogic = new OptionChainsUrlLogic(this);

        urlLogic.requestSsoAndLoad();
        // The session id is refreshed before the command is built so the command carries the new
        // id rather than the previous one.
        updateSessionId();

        WebDrivenCommand command = new WebDrivenCommand(getListener(), getSessionId(), getCommandType().type());
        Control.getInstance().setCommand(command);
        this.command = command;
    }

    @Override public void dispatchMessage(final JSONObject messageContainer) {
        WebDrivenHost consumer = currentConsumer();
        if (consumer != null) {
            deliverToWebApp(messageContainer, consumer);
        }
    }

    @Override @SuppressLint("MissingSuperCall") public void onUnbindSubscription(final atws.activity.base.BaseActivityDelegate fragment) {
    }

    /**
     * Returns the payload P as a string only for types BT and PR, compared ignoring case; HS is
     * dropped quietly, an IN message with an empty payload is dropped quietly, and any other type
     * is logged as an error and dropped. A message missing P or T raises JSONException, which is
     * logged and yields null. For example T=PR with P={"a":1} returns {"a":1}, while T=XY returns
     * null after an error log.
     */
    @Override public String formatMessage(final JSONObject message) {
        try {
            JSONObject payload = message.getJSONObject("P");
            String type = message.getString("T");

            if (getLogger().extLogEnabled()) {
                getLogger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", type, message));
            }

            if (!StringUtils.equalStrings(type, "HS")) {
                if (!CommonUtils2.equalsIgnoreCaseNullable(type, "BT") && !CommonUtils2.equalsIgnoreCaseNullable(type, "PR")) {
                    if (!CommonUtils2.equalsIgnoreCaseNullable(type, "IN") || payload.length() != 0) {
                        getLogger().err(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s", type, message));
                    }
                    payload = null;
                }
            } else {
                payload = null;
            }

            if (payload != null) {
                return payload.toString();
            }
        } catch (JSONException e) {
            getLogger().err(".preProcessReceivedData. JSON exception: " + e.getMessage(), e);
        }
        return null;
    }

    @Override public void onUnsubscribe() {
        RestWebAppUrlLogic currentUrlLogic = urlLogic;
        if (currentUrlLogic != null) {
            currentUrlLogic.resetSso();
            urlLogic = null;
        }
        // Runs even when no URL logic was set, using whatever command the last startSession
        // stored.
        Control.getInstance().unsetCommand(command);
        super.onUnsubscribe();
    }

    @Override public boolean supportsTradeContract() {
        return CommonUtils2.isNotEmptyCollection(rolledContracts);
    }

    @Override public Contract createContractData(final String conIdEx, final String secType) {
        ComboContract comboContract = new ComboContract(conIdEx);
        // A conIdEx that has legs is treated as BAG; otherwise the secType configured from the
        // Bundle is used in place of the one passed in.
        String stype = comboContract.hasLegs() ? SecType.BAG.getCode() : this.secType;
        Contract contract = super.createContractData(conIdEx, stype);
        contract.getQuoteItem().setUnderlying(symbol);
        return contract;
    }

    @Override public QuotePersistentItem createContractRequest(final String conIdEx) {
        QuotePersistentItem item = super.createContractRequest(conIdEx);

        // Fills the sec type only when the base request left it empty, using the same
        // BAG-or-configured rule as createContractData.
        if (StringUtils.isEmptyText(item.getSecType())) {
            ComboContract comboContract = item.getConIdExRef();
            String stype = comboContract.hasLegs() ? SecType.BAG.getCode() : this.secType;
            item.setSecType(stype);
        }
        return item;
    }

    @Override public void buildUserInput(final JSONObject userInput, final JSONObject payloadJson) throws JSONException {
        super.buildUserInput(userInput, payloadJson);
        // Adds the protocol version under V after the base fields are built.
        userInput.put("V", getProtocolVersion());
    }

    public final void observeLoading(LifecycleOwner owner, Observer<Boolean> observer) {
        loading.observe(owner, observer);
    }

    public void configure(Bundle args) {
        String conidEx = args.getString("atws.activity.conidExchange");
        // An empty or missing conidEx throws IllegalArgumentException; the other values may be
        // null.
        if (StringUtils.isEmptyText(conidEx)) {
            throw new IllegalArgumentException("Conidex was not found in Intent");
        }
        conid = new ComboContract(conidEx);
        symbol = args.getString("atws.activity.symbol");
        underlyingSecType = args.getString("atws.activity.underlying.secType");
        secType = args.getString("atws.activity.secType");
        String parentComboStr = args.getString("atws.activity.WebAppComboActivity.option_rollover_parent_combo");
        // An empty or missing parent string leaves no rollover parent, so ComboOrderRequest omits
        // ROC.
        rolloverParentConid = StringUtils.isNotEmpty(parentComboStr) ? new ComboContract(parentComboStr) : null;
        rolledContracts = args.getParcelableArrayList("atws.activity.WebAppComboActivity.rolled_contracts");

        getLogger().log(String.format(".configure: conidEx=%s, symbol=%s, undSecType=%s, secType=%s, rollover=%s)",
                conidEx, symbol, underlyingSecType, secType, rolledContracts), true);
    }

    public void setUrlLoaded(boolean loaded) {
        urlLoaded = loaded;
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public void setLoading(boolean isLoading) {
        loading.setValue(isLoading);
    }

    @Override public String loggerName() {
        return "WebAppComboSubscription";
    }

    /**
     * URL logic for the option-chains web app with nextGen and tortaRex switched on and leaf,
     * session-id and sharing injection turned off.
     */
    public static class OptionChainsUrlLogic extends InitialDataRestWebAppUrlLogic {
        public OptionChainsUrlLogic(final RestWebAppUrlLogic.WebAppContainer webAppContainer) {
            super(webAppContainer, RestWebAppType.OPTION_CHAINS, null);
        }

        @Override public StringBuilder composeUrl(final RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder strb = super.composeUrl(ssoParams);

            // Both flags are appended after the base URL has been composed, so they follow
            // whatever parameters the base adds.
            BaseUrlBuilder.appendBooleanParam(strb, "nextGen", true);
            BaseUrlBuilder.appendBooleanParam(strb, "tortaRex", true);
            return strb;
        }

        @Override public boolean injectsSupportsLeaf() {
            return false;
        }

        @Override public boolean injectsSessionId() {
            return false;
        }

        @Override public boolean injectsSupportsSharing() {
            return false;
        }
    }
}
