/*
 * Fetches contact-us HTML through a LorvaViaModel.KeyAction and hands it to a Callback. fetch
 * builds the action on the default API, sets the encrypted value and starts it; execute then calls
 * performActivation with the decrypted value, the login language and a HelpCallback. On success
 * the HTML is stored and postNotification runs the notifier from createNotifier, which passes it
 * to onSuccess; on error the label of a LorvaViaErrorInfo is posted to onError through
 * BaseTwsPlatform.post. With failWithoutServer set, execute waits one second and reports
 * SE_WEB_SERVER_ERROR without calling the client.
 */
package atws.shared.activity.base;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import app.branezo.LorvaViaErrorInfo;

import atws.shared.activity.login.LoginState;

import host.EncryptedString;

import lorvavia.core.HelpCallback;
import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Action fetching the contact-us HTML via IB Key.
 */
public class GetContactUsHtmlAction extends LorvaViaModel.KeyAction {

    public EncryptedString encryptedValue;

    public final Callback<String> resultCallback;

    public GetContactUsHtmlAction(AlvoVikClient alvoVik, Callback<String> resultCallback) {
        super("GetContact", alvoVik);
        this.resultCallback = resultCallback;
    }

    public static void fetch(EncryptedString encryptedValue, Callback<String> resultCallback) {
        GetContactUsHtmlAction action = new GetContactUsHtmlAction(LorvaViaModel.createDefaultApi(), resultCallback);
        // Set before start because execute decrypts it.
        action.encryptedValue = encryptedValue;
        action.start();
    }
    @Override
    public final NamedRunnable createNotifier() {
        return new NamedRunnable("GetContact notify") {
            @Override
            public void run() {
                resultCallback.onSuccess(contactHtml);
            }
        };
    }

    public static boolean failWithoutServer;

    public String contactHtml;

    @Override
    public void execute(AlvoVikClient lorvaViaClient) {

        CommonUtils2.logMessageWithFlag("GetContactUsHTMLAction started", true);

        HelpCallback callback = new HelpCallback() {
            @Override
            public void onError(final KeyCallbackError keyCallbackError) {
                CommonUtils2.logMessage("***getContactUsHtml() fail with fail() callback***");
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onError(new LorvaViaErrorInfo(keyCallbackError).getLabel());
                    }
                });
            }
            @Override
            public void onMessage(String contactHtml) {
                CommonUtils2.logMessage("***getContactUsHtml() success with successHTML() callback***");
                // Stored before postNotification because the notifier reads this field.
                GetContactUsHtmlAction.this.contactHtml = contactHtml;
                postNotification();
            }
        };

        if (failWithoutServer) {
            BaseUIUtil.sleepQuietly(1000);
            callback.onError(KeyCallbackError.SE_WEB_SERVER_ERROR);
            return;
        }

        lorvaViaClient.performActivation(false, encryptedValue.getDecryptedValue(), LoginState.getLanguage(), callback);
    }
}
