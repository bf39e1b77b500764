/*
 * An on-demand FIX message of type "ag" for account groups or profiles. The constructor keeps the
 * allocation type. For any type other than UNKNOWN, GROUP or PROFILE it logs an error but still
 * accepts the type. isOnDemand accepts "ag" as well as the master and client item keys.
 */
package account;

import app.message.FixMessage;
import app.text.tags.FixTags;
import com.connection.connect.OnDemandMessage;

import java.util.Arrays;

import utils.CommonUtils2;

public class AccountOnDemandGroup extends FixMessage implements OnDemandMessage {

	public final AllocationDetailsHolder.AllocationType allocationType;

	public static boolean isOnDemand(final String key) {
		return isAccountGroupKey(key) || AccountOnDemandItem.isOnDemandKey(key);
	}

	/**
	 * The no-argument form uses UNKNOWN, so the message carries no allocation type field.
	 */
	public AccountOnDemandGroup() {
		this(AllocationDetailsHolder.AllocationType.UNKNOWN);
	}

	public AccountOnDemandGroup(final AllocationDetailsHolder.AllocationType allocationType) {
		super("ag");

		this.allocationType = allocationType;

		if (allocationType != AllocationDetailsHolder.AllocationType.UNKNOWN
				&& allocationType != AllocationDetailsHolder.AllocationType.GROUP
				&& allocationType != AllocationDetailsHolder.AllocationType.PROFILE) {
			CommonUtils2.logErrorMessage(String.format("AccountOnDemandGroupAndProfile: %s are expected only",
					Arrays.asList(
							AllocationDetailsHolder.AllocationType.GROUP,
							AllocationDetailsHolder.AllocationType.PROFILE)));
		}

		// Known types add their short code as the allocation type tag, and UNKNOWN adds nothing.
		if (allocationType != AllocationDetailsHolder.AllocationType.UNKNOWN) {
			addField(FixTags.ALLOCATION_TYPE_TAG.create(allocationType.shortCode()));
		}
	}

	public static boolean isAccountGroupKey(final String key) {
		return CommonUtils2.equalStrings(key, "ag");
	}
}
