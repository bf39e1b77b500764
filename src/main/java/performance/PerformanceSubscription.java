/*
 * Runs the performance-details web-app session for the contract-details section of that id.
 * startSession clears signedOn, resets and replaces the web-app logic, starts its SSO and load,
 * renews the session id and registers a command built with it, and onUnsubscribe unregisters that
 * command. The handshake sends the conidEx with the current period as quantity. setPeriod pushes a
 * period command to an app that has already been handshaken.
 */
package performance;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.shared.persistent.CdSection;

import control.AllowedFeatures;
import control.Control;
import control.MarketDataAvailability;

import webapp.SectionWebAppSubscription;

import melneno.DownloadPayload;
import melneno.HandshakePayload;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;

public class PerformanceSubscription<A extends BaseActivity> extends SectionWebAppSubscription<A> {
	/**
	 * Sent as QTY in the handshake; because PerformanceRequestParams omits zero, a period of 0
	 * sends no PRF at all.
	 */
	public int period = 1;
	public RestWebAppUrlLogic webAppLogic;
	public WebDrivenCommand command;

	public PerformanceSubscription() {
		super(CdSection.performanceDetails.getId());
	}

	/**
	 * Needs both the performance-details feature and delayed-only market data for the exchange.
	 */
	public static boolean isAllowed(String exchange) {
		return AllowedFeatures.isPerformanceDetails() && MarketDataAvailability.isDelayedOnly(exchange);
	}

	@Override
	public WebDrivenCommand.Type getCommandType() {
		return WebDrivenCommand.Type.PERF;
	}

	@Override
	public HandshakePayload getHandshakePayload() {
		return new PerformanceRequestParams(getConidEx(), period);
	}

	@Override
	public void startSession() {
		signedOn.set(false);
		if (webAppLogic != null) {
			webAppLogic.resetSso();
		}
		webAppLogic = new TypedRestWebAppUrlLogic(this, RestWebAppType.PERFORMANCE_DETAILS);
		webAppLogic.requestSsoAndLoad();
		updateSessionId();

		command = new WebDrivenCommand(getListener(), getSessionId(), getCommandType().type());
		Control.getInstance().setCommand(command);
	}

	@Override
	public void onUnsubscribe() {
		Control.getInstance().unsetCommand(command);
		super.onUnsubscribe();
	}

	public void setPeriod(int period) {
		// Setting the same period again sends nothing; before the handshake the new value only
		// reaches the app through getHandshakePayload.
		if (period != this.period) {
			this.period = period;
			// an already running web app is told about the new period right away
			if (isHandshakeSent()) {
				String string = PeriodMapper.periodCommand(period);
				receiveMessage(string);
			}
		}
	}

	@Override
	public String getWebAppName() {
		return null;
	}

	@Override
	public DownloadPayload createSessionParams() {
		return null;
	}


}
