/*
 * Builds outgoing "B" request messages for links. Each message gets a fresh id, a retry interval
 * of 31 in extended mode or 15 otherwise, and one sub-type field per user key or feature. build
 * appends "/u" for demo sessions, so user "abc" becomes "abc/u", and forUser is build without
 * demo. build adds the retry field before the sub-type, while buildFromFeatures adds it after all
 * features.
 */
package app.links;

import control.AllowedFeatures;
import control.Control;

import java.util.Arrays;
import java.util.List;

import app.message.FixMessage;

import app.text.tags.FixTags;

public class ServerRequestCommand extends FixMessage {

	public static final List<String> disabledFeatures = Arrays.asList("investors_marketplace", "account_partition");

	public ServerRequestCommand() {
		super("B");
	}

	public static ServerRequestCommand forUser(String user) {
		return build(user, false);
	}

	public static ServerRequestCommand build(final String user, final boolean isDemo) {
		final ServerRequestCommand fm = new ServerRequestCommand();
		fm.addNewId();
		fm.addField(FixTags.RETRY_INTERVAL.create(getRetryInterval()));
		final String key = isDemo ? user + "/u" : user;
		fm.addField(FixTags.LINK_SUBTYPE.create(key));
		return fm;
	}

	public static ServerRequestCommand buildFromFeatures(final List<String> features) {
		final ServerRequestCommand fm = new ServerRequestCommand();
		fm.addNewId();
		for (String feature : features) {
			fm.addField(FixTags.LINK_SUBTYPE.create(feature));
		}
		fm.addField(FixTags.RETRY_INTERVAL.create(getRetryInterval()));
		return fm;
	}

	public static String getFxconvServer() {
		// The server name depends on whether the global-trader feature is on.
		return AllowedFeatures.isGlobalTrader() ? "globaltrader_fxconv" : "fxconv_impact";
	}

	public static String getRetryInterval() {
		return Long.toString(Control.getInstance().getAllowedFeatures().isExtendedMode() ? 31 : 15);
	}
}
