/*
 * Runs a physical-delivery web-app session on top of a web-driven subscription. startSession
 * resets and replaces any earlier web-app logic, starts its SSO request and load, renews the
 * session id, registers a fresh command with Control and clears the signed-on flag. Incoming
 * frames go through formatMessage, which passes on only the "P" payload of "BT" messages, while
 * custom messages are wrapped unchanged. onUnsubscribe unregisters the stored command and resets
 * SSO. The handshake payload reads url2 at the moment it is built, so setUrl2 only affects
 * handshakes built after it.
 */
package delivery;

import account.AllocationAccount;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.CexCommand;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;

import control.Control;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.DownloadPayload;
import melneno.HandshakePayload;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

public class PhysicalDeliverySubscription extends WebDrivenSubscription<BaseActivity> {
	/**
	 * Target URL sent as the third argument of the handshake CexCommand; null unless setUrl2 was
	 * called.
	 */
	public String url2;
	/**
	 * Last command built by newCommand; onUnsubscribe unsets this exact instance, so replacing it
	 * elsewhere would leave the old one registered.
	 */
	public WebDrivenCommand m_command;
	public TypedRestWebAppUrlLogic m_webAppLogic;

	public PhysicalDeliverySubscription(BaseSubscription.SubscriptionKey key) {
		super(key);
	}

	@Override
	public WebDrivenCommand.Type getCommandType() {
		return WebDrivenCommand.Type.PHYSICAL_DELIVERY;
	}

	@Override
	public HandshakePayload getHandshakePayload() {
		return new CexCommand(getProtocolVersion(), null, url2);
	}

	@Override
	public void startSession() {
		// The previous logic's SSO is reset before it is dropped, so a restarted session does not
		// keep the old SSO state.
		if (m_webAppLogic != null) {
			m_webAppLogic.resetSso();
		}
		m_webAppLogic = new PhysicalDeliveryWebApp(this);
		m_webAppLogic.requestSsoAndLoad();
		updateSessionId();
		// updateSessionId runs first so the new command is built with the renewed session id.
		Control.getInstance().setCommand(newCommand());
		signedOn.set(false);
	}

	@Override
	public String handleCustomMessage(JSONObject json, String type) throws JSONException {
		return wrapIServerMessage(json);
	}

	@Override
	public String formatMessage(JSONObject json) {
		try {
			// getJSONObject throws when "P" is missing or not an object, so such a frame falls to
			// the catch and yields null even for type "BT".
			JSONObject parameter = json.getJSONObject("P");
			String type = json.getString("T");
			if (CommonUtils2.isExtLogEnabled()) {
				CommonUtils2.logMessage(String.format("DeliverySubscription.preProcessReceivedData: type=%s (data=%s)", type, json));
			}
			// only the payload of "BT" messages is passed on
			if (CommonUtils2.equalsIgnoreCaseNullable(type, "BT")) {
				return parameter != null ? parameter.toString() : null;
			}
		} catch (JSONException e) {
			CommonUtils2.logErrorMessage(e.getMessage());
		}
		return null;
	}

	@Override
	public boolean canSubscribe() {
		// Subscribing also needs a consumer to be attached, on top of the base checks.
		return hasConsumer() && super.canSubscribe();
	}

	@Override
	public void onUnsubscribe() {
		Control.getInstance().unsetCommand(m_command);
		if (m_webAppLogic != null) {
			m_webAppLogic.resetSso();
		}
		super.onUnsubscribe();
	}

	@Override
	public String getWebAppName() {
		return null;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	/**
	 * Web-app logic that reports the enclosing subscription's account and asks for that account to
	 * be injected.
	 */
	public class PhysicalDeliveryWebApp extends TypedRestWebAppUrlLogic {
		public PhysicalDeliveryWebApp(RestWebAppUrlLogic.WebAppContainer container) {
			super(container, RestWebAppType.PHYSICAL_DELIVERY);
		}

		@Override
		public AllocationAccount getAccount() {
			return PhysicalDeliverySubscription.this.getAccount();
		}

		@Override
		public boolean injectsAccount() {
			return true;
		}
	}

	/**
	 * Stores the command in m_command as well as returning it, which is what lets onUnsubscribe
	 * unregister it.
	 */
	public final WebDrivenCommand newCommand() {
		m_command = new WebDrivenCommand(getListener(), getSessionId(), getCommandType().type());
		return m_command;
	}

	@Override
	public DownloadPayload createSessionParams() {
		return null;
	}
}
