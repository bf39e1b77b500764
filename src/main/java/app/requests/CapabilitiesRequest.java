/*
 * Builds and parses "u" messages that carry client capabilities as "name=value" pairs joined by
 * ";". create and send produce an outgoing message whose body holds the subscription flag and then
 * the formatted entries. The MessageProxy constructor reads that same text back into the
 * capabilities field. formatCapabilities writes exactly the format the parsing constructor splits
 * apart.
 */
package app.requests;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import common.BaseUtils;
import control.Control;
import request.RequestCallback;
import fix.tag.NameValue;
import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;

public class CapabilitiesRequest extends FixMessage {

	public final ClientFlags capabilities = new ClientFlags();

	/**
	 * Null input and an empty pair array both log and return "". Otherwise a separator goes before
	 * every pair except the first, so pairs a=1 and b=2 become "a=1;b=2".
	 */
	public static String formatCapabilities(ClientFlags capabilities) {
		if (capabilities == null) {
			CommonUtils2.logErrorMessage("Empty capabilities change-request");
			return "";
		}
		NameValue[] capabilityPairs = capabilities.toArray();
		if (capabilityPairs == null || capabilityPairs.length == 0) {
			CommonUtils2.logErrorMessage("Empty capabilities change-request");
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (NameValue item : capabilityPairs) {
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(item.getName());
			builder.append("=");
			builder.append(item.getValue());
		}
		return builder.toString();
	}

	public static void send(final ClientFlags mode, RequestCallback callback) {
		CapabilitiesRequest req = create(mode);
		Control.getInstance().sendMessage(req, callback);
	}

	public static CapabilitiesRequest create(final ClientFlags entries) {
		// The anonymous subclass formats entries each time the body is written, not at creation,
		// so later changes to entries appear in the output. It keeps the base subscription flag
		// first. The capabilities field of the returned message stays empty.
		CapabilitiesRequest msg = new CapabilitiesRequest() {
			@Override
			public void writeBody2(final StringBuffer sb) {
				super.writeBody2(sb);
				FixTags.CHANGEABLE_CAPABILITY.write(sb,
						formatCapabilities(entries));
			}
		};
		// The id is assigned here so that send can pass the message straight to Control.
		msg.addNewId();
		return msg;
	}

	@Override
	public void writeBody2(final StringBuffer sb) {
		FixTags.SUBSCRIBE_FLAG.write(sb, "S"); // Subscription Flag
	}

	public ClientFlags getCapabilities() {
		return capabilities;
	}

	public CapabilitiesRequest() {
		super("u");
	}

	/**
	 * An empty field logs an error and leaves capabilities empty. For "a=1;;b=", a=1 is stored,
	 * the empty segment is skipped silently, and "b=" is logged as malformed, because both name
	 * and value must be non-empty.
	 */
	public CapabilitiesRequest(MessageProxy proxy) {
		this();
		FixFieldMap fields = proxy.getParsedMessage();
		String changeableCapabilities = FixTags.CHANGEABLE_CAPABILITY
				.readValue(fields);
		if (!BaseUtils.isNotEmpty(changeableCapabilities)) {
			CommonUtils2.logErrorMessage("CHANGEABLE_CAPABILITY field is empty:"
					+ proxy.getMessage());
			return;
		}
		StringList list = StringUtils.splitLegacy(changeableCapabilities, ";");

		for (int i = 0; i < list.size(); i++) {
			String capability = list.getString(i);
			if (!BaseUtils.isNotEmpty(capability)) {
				continue;
			}

			StringList pair = StringUtils.splitLegacy(capability, "=");
			String name = pair.size() > 0 ? pair.getString(0) : null;
			String value = pair.size() > 1 ? pair.getString(1) : null;
			if (!BaseUtils.isNotEmpty(name) || !BaseUtils.isNotEmpty(value)) {
				CommonUtils2.logErrorMessage("Capability wrong format(key=value):"
						+ capability);
				continue;
			}
			capabilities.put(name, value);
		}
	}
}
