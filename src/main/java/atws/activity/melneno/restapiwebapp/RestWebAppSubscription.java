/*
 * Base for REST web-app subscriptions shown in a fragment. The constructor may replace the request
 * parameters' base URL with a configured custom URL, which turns SSO off and creates the
 * parameters if none were passed. Each startSession gets a fresh URL logic from the subclass and
 * requests SSO and loading; incoming custom messages go through that logic first, and
 * onUnsubscribe resets and drops it, then unsubscribes every data key the web app registered.
 * User-input actions from the web app are posted to the platform, and they configure the
 * fragment's keypad. Keypad presses then edit keypadInput and send it back to the web app as JSON.
 */
package atws.activity.melneno.restapiwebapp;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.oe2.Oe2KeyboardView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.web.WebRequestParams;

import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;


import utils.AppConfig;
import utils.CommonUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melneno.DownloadPayload;
import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

import webinput.WebAppInputListener;

public abstract class RestWebAppSubscription extends WebDrivenSubscription<BaseActivity> implements WebAppInputListener {

  /**
   * Copy-on-write, so the unsubscribe loop iterates a snapshot while keys are added or removed.
   */
  public final List<String> subscriptionKeys = new CopyOnWriteArrayList<>();
  /**
   * "0" stands for an empty entry: onKeyboardInput replaces it with the first digit typed instead
   * of appending to it.
   */
  public String keypadInput = "0";
  public final WebRequestParams urlBuilder;
  /**
   * Null before startSession and after onUnsubscribe; isHandledByUrlLogic and onUnsubscribe check
   * for that.
   */
  public RestWebAppUrlLogic urlLogic;
  // Whether the subscription is to be made again on reconnect; a new session starts without it
  public final AtomicBoolean myReconnectSubscription = new AtomicBoolean(false);

  public RestWebAppSubscription(BaseSubscription.SubscriptionKey reutersKey, WebRequestParams urlBuilder) {
    super(reutersKey);
    String customUrl = TwsPersistentSettings.instance.getReuters2NossoCustomUrl();
    if (AppConfig.getInstance().customUrlAllowed() && CommonUtils2.isNotEmpty(customUrl)) {
      // Parameters are created only on the custom-URL path; without a custom URL a null argument
      // stays null, and getUrlBuilder covers that case.
      if (urlBuilder == null) {
        urlBuilder = new WebRequestParams();
      }
      urlBuilder.setBaseUrl(customUrl);
      urlBuilder.setSkipSsoAuthentication(true);
      CommonUtils2.logWarning("RestWebAppSubscription: is using custom URL: " + customUrl + ", it will skip SSO authentication");
    }
    this.urlBuilder = urlBuilder;
  }

  /**
   * @return URL logic which requests SSO and loads the web app.
   */
  public abstract RestWebAppUrlLogic createUrlLogic();
  @Override
  public String getWebAppName() {
    return null;
  }
  @Override
  public String getPageFileName() {
    return null;
  }
  @Override
  public String formatMessage(JSONObject params) {
    return null;
  }
  @Override
  public void onCleanup() {  }
  @Override
  public DownloadPayload createSessionParams() {
    return null;
  }
  @Override
  public HandshakePayload getHandshakePayload() {
    return null;
  }
  @Override
  public WebDrivenCommand.Type getCommandType() {
    return null;
  }

  @Override
  public boolean showMessage(int statusCode, String message) {
    WebDrivenHost consumer = currentConsumer();
    if (consumer == null) {
      getLogger().err(".errorHandle: no consumer found");
      // Reports the message as handled even when no consumer is bound to show it.
      return true;
    }

    WebDrivenHost.showLoadResult(statusCode, message, consumer);
    return true;
  }

  public void onSelectionChanged(String elementId, Integer selIndex) {
  }

  @Override
  public void handleCustomAction(String action, JSONObject data) {
    // Deferred through BaseTwsPlatform.post instead of being applied inline.
    BaseTwsPlatform.post(() -> applyUserInput(data, action));
  }

  private void applyUserInput(JSONObject data, String action) {
    // The fragment must be a RestWebAppFragment or the cast throws; a null fragment means the
    // input is ignored.
    RestWebAppFragment fragment = (RestWebAppFragment) getFragment();
    if (fragment != null) {
      if (data != null) {
        // A selected option only replaces keypadInput. Any other payload seeds it from "text" and
        // reinitializes the keypad with "skin_class" as title and "options"; the action
        // "user_input_on" enables input, any other action disables it.
        if (data.has("sel_option_value")) {
          keypadInput = data.optString("sel_option_value");
        } else {
          keypadInput = data.optString("text");
          String keypadTitle = data.optString("skin_class");
          JSONArray options = data.optJSONArray("options");
          fragment.initializeUserInput("user_input_on".equals(action), keypadTitle, options);
        }
      } else {
        // Without data the keypad is still switched, with no title and no options.
        fragment.initializeUserInput("user_input_on".equals(action), null, null);
      }
    }
  }

  @Override
  public void startSession() {
    // A new URL logic for every session, so no SSO state carries over from an earlier one.
    urlLogic = createUrlLogic();
    urlLogic.doNothing();
    urlLogic.requestSsoAndLoad();
  }

  @Override
  public String handleCustomMessage(JSONObject params, String from) throws JSONException {
    if (isHandledByUrlLogic(from)) {
      return null;
    }
    return super.handleCustomMessage(params, from);
  }

  @Override
  public boolean isSessionActive() {
    WebDrivenHost consumer = currentConsumer();
    // Active only while a consumer is bound and reports its page as loaded.
    return consumer != null && consumer.pageLoaded();
  }

  /**
   * The page is shown to the user while it is loaded in a bound host; subclasses add their own
   * conditions.
   */
  public boolean isVisibleToUser() {
    return isSessionActive();
  }

  @Override
  public void onUnsubscribe() {
    if (urlLogic != null) {
      urlLogic.resetSso();
      urlLogic = null;
    }
    // Unsubscribes every collected key from Control before the records are updated.
    sendWebDrivenStartup();
    updateRecords(true);
  }

  @Override
  public void sendWebDrivenStartup() {
    for (String key : subscriptionKeys) {
      Control.getInstance().unsubscribeByKey(key);
    }
  }

  @Override
  public void removeSubscriptionKey(String subscriptionKey) {
    subscriptionKeys.remove(subscriptionKey);
  }

  @Override
  public void addSubscriptionKey(String subscriptionKey) {
    // Empty and duplicate keys are ignored.
    if (CommonUtils2.isNotEmpty(subscriptionKey) && !subscriptionKeys.contains(subscriptionKey)) {
      subscriptionKeys.add(subscriptionKey);
    }
  }

  public WebRequestParams getUrlBuilder() {
    // Never returns null; when no parameters were kept, a fresh empty instance is returned and is
    // not stored.
    return urlBuilder == null ? new WebRequestParams() : urlBuilder;
  }

  /**
   * @return the url builder as given to the constructor, may be null.
   */
  public WebRequestParams getRawUrlBuilder() {
    return urlBuilder;
  }

  public boolean isHandledByUrlLogic(String from) {
    // False when no URL logic exists, so the message falls through to the base handling.
    return urlLogic == null ? false : urlLogic.handleSsoValidationFailed(from, currentConsumer());
  }

  public void onKeyboardInput(Oe2KeyboardView.TextTransform transform) {
    // Applying the transform to an empty string gives the pressed key's text; an empty result is
    // treated as a deletion by the else branch.
    String value = transform.transform("");
    boolean shouldSendData = false;
    if (CommonUtils2.isNotEmpty(value)) {
      // On an empty entry, typing "0" sends nothing, "." is applied to "0" by the transform, and
      // any other key replaces the entry.
      if ("0".equals(keypadInput)) {
        if (!"0".equals(value)) {
          shouldSendData = true;
          if (".".equals(value)) {
            keypadInput = transform.transform(keypadInput);
          } else {
            keypadInput = value;
          }
        }
      } else {
        int index = keypadInput.lastIndexOf(".");
        if (index != -1) {
          // With a dot present, input is accepted only while fewer than two digits follow it: for
          // "1.2" the index is 1 and 3 > 2, so the key is applied; for "1.25", 3 > 3 is false and
          // the key is dropped.
          if (index + 2 > keypadInput.length() - 1) {
            keypadInput = transform.transform(keypadInput);
            shouldSendData = true;
          }
        } else {
          shouldSendData = true;
          keypadInput = transform.transform(keypadInput);
        }
      }
    } else {
      shouldSendData = true;
      String backspaceApplied = transform.transform(keypadInput);
      // A deletion that empties the entry resets it to "0".
      if (CommonUtils2.isNotEmpty(backspaceApplied)) {
        keypadInput = backspaceApplied;
      } else {
        keypadInput = "0";
      }
    }

    if (shouldSendData) {
      try {
        JSONObject object = new JSONObject()
            .put("action", "user_input")
            .put("data", new JSONObject().put("text", keypadInput));
        // Nothing is sent if there is no consumer.
        WebDrivenHost consumer = currentConsumer();
        if (consumer != null) {
          // Sends {"action":"user_input","data":{"text":keypadInput}}.
          consumer.sendToWebApp(object.toString());
        }
      } catch (JSONException e) {
        CommonUtils2.logErrorWithCause("Json containing the data from custom keyboard cannot be created.", e);
      }
    }
  }

  public void sendSelectedOption(String value) {
    try {
      // Same envelope as keypad input, but it carries the chosen option under "sel_option_key" and
      // is sent on every call.
      JSONObject object = new JSONObject()
          .put("action", "user_input")
          .put("data", new JSONObject().put("sel_option_key", value));
      WebDrivenHost consumer = currentConsumer();
      if (consumer != null) {
        consumer.sendToWebApp(object.toString());
      }
    } catch (JSONException e) {
      CommonUtils2.logErrorWithCause("Json containing the data from custom keyboard's wheel cannot be created.", e);
    }
  }
}
