/*
 * A base fragment that drives a web app from request parameters taken from its arguments. It
 * builds its subscription through the abstract factory using those parameters and forwards
 * webapp-ready events to the subscription. Once the view exists, it attaches a ConverterKeyboard
 * bound to the view and the subscription. The display rules are exposed as a read-only list.
 */
package atws.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import atws.activity.melneno.ConverterKeyboard;
import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebRequestParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

abstract public class RestWebAppFragment<T extends RestWebAppSubscription> extends WebDrivenFragment<T> {

    private WebRequestParams m_webappInitData;
    private ConverterKeyboard m_webKeyboardLogic;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        init();
    }

    /**
     * Parsing happens only while the field is null, so repeated calls from onCreateGuarded and
     * createSubscription are harmless.
     */
    private void init() {
        if (m_webappInitData == null) {
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(getArguments());
        }
    }

    public abstract T newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams m_webappInitData);

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_webKeyboardLogic = new ConverterKeyboard(view, subscription());
    }

    public WebRequestParams webappInitData() {
        return m_webappInitData;
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // Calling init here makes the parameters available to the factory even if the subscription
        // is created before onCreateGuarded.
        init();
        return newSubscriptionInstance(key, m_webappInitData);
    }

    @Override
    public void onWebappReady(String command, Integer parentSystemASD) {
        super.onWebappReady(command, parentSystemASD);
        // After the base handling, the subscription gets the same command and parentSystemASD so
        // it can update its selection.
        subscription().onSelectionChanged(command, parentSystemASD);
    }

    public void initializeUserInput(boolean fromUser, String command, JSONArray userInput) {
        // m_webKeyboardLogic is set only in onViewCreatedGuarded, so this must not be called
        // before the view is created.
        m_webKeyboardLogic.setOptions(fromUser, command, userInput);
    }

    public List<String> displayRules() {
        List<String> rules = null;
        if (m_webappInitData != null) {
            rules = m_webappInitData.getDisplayRules();
        }
        // The caller gets an unmodifiable view, so the stored rules cannot be changed through it.
        // With no parameters or no rules the result is null, not an empty list.
        return rules != null ? Collections.unmodifiableList(rules) : null;
    }
}
