/*
 * Extends a topic's property bounds with enabled, trusted and can-disable state, plus fixed mta
 * and sso values, and updates them from server configuration items through applyUpdate. clone
 * deep-copies the bounds through the descriptor and carries every flag over. NULL_CONFIGURATION is
 * an inert instance for the empty topic key.
 */
package melvirix;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.model.FYISubscriptionMessage.ConfigurationItem;
import feature.fyi.lib.model.TopicKey;

import java.util.Collections;
import java.util.Map;

public class FyiConfiguration extends FyiConfigurationDescriptor {

	/**
	 * Every override ignores writes and reports false or null. applyUpdate returns true without
	 * changing anything, so the empty unmodifiable bounds map is never written to.
	 */
	public static final FyiConfiguration NULL_CONFIGURATION = new FyiConfiguration(
			TopicKey.EMPTY, false) {
		@Override
		public Map<FyiPropertyType, FyiPropertyBounds> getBounds() {
			return Collections.emptyMap();
		}

		@Override
		public void putBounds(Map<FyiPropertyType, FyiPropertyBounds> m) {
		}

		@Override
		public void setTrusted(boolean trusted) {

		}

		@Override
		public boolean getTrusted() {
			return false;
		}

		@Override
		public void setEnabled(boolean enabled) {

		}

		@Override
		public boolean getEnabled() {
			return false;
		}

		@Override
		public boolean getMta() {
			return false;
		}

		@Override
		public String getSso() {
			return null;
		}

		@Override
		public boolean applyUpdate(ConfigurationItem item) {
			return true;
		}

		@Override
		public String toString() {
			return "FYIConfigurationDescriptor NULL";
		}

	};

	public final boolean mta;
	public final String sso;
	public boolean trusted;
	public boolean enabled;
	public boolean canDisable;

	/**
	 * Delegates to the four-argument constructor with a null sso.
	 */
	public FyiConfiguration(TopicKey type, boolean mta) {
		this(type, mta, false, null);
	}

	public void setCanDisable(boolean canDisable) {
		this.canDisable = canDisable;
	}

	public boolean getCanDisable() {
		return canDisable;
	}

	@Override
	public FyiConfiguration clone() {
		// super.clone() supplies a descriptor with copied bounds, which the descriptor-copying
		// constructor puts into the new object.
		FyiConfiguration c = new FyiConfiguration(super.clone(), trusted, mta,
				sso);
		c.setEnabled(enabled);
		c.setCanDisable(canDisable);
		return c;
	}

	public FyiConfiguration(TopicKey type, boolean trusted, boolean mta,
			String sso) {
		super(type);
		this.trusted = trusted;
		this.mta = mta;
		this.sso = sso;
	}

	public FyiConfiguration(FyiConfigurationDescriptor source, boolean trusted,
			boolean mta, String sso) {
		this(source.getType(), trusted, mta, sso);
		this.putBounds(source.getBounds());
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	public boolean getTrusted() {
		return trusted;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getMta() {
		return mta;
	}

	public String getSso() {
		return sso;
	}

	/**
	 * Returns false, changing nothing, for a null item or one for another topic. Each present
	 * field updates only its own state: ENABLED sets enabled, and HEADER sets trusted from
	 * isSilent.
	 */
	public boolean applyUpdate(ConfigurationItem item) {
		if (item == null || !getType().equals(item.getKey())) {
			return false;
		}
		if (item.hasValue(FYIFields.ENABLED)) {
			this.enabled = item.isEnabled();
		}
		if (item.hasValue(FYIFields.HEADER)) {
			this.trusted = item.isSilent();
		}
		// Bounds change only when both fields are present. The item's color supplies min and max,
		// and an existing entry keeps its step. Example: existing 0|10|2 with item 1|5 stores
		// 1|5|2.
		if (item.hasValue(FYIFields.PRICE_CHANGE) && item.hasValue(FYIFields.PUBLISHER)) {
			FyiPropertyBounds existing = getBounds()
					.get(item.getRange());
			FyiPropertyBounds newBounds = existing == null ? item.getColor()
					: new FyiPropertyBounds(item.getColor().getMin(), item.getColor()
							.getMax(), existing.getStep());
			getBounds().put(item.getRange(), newBounds);
		}

		return true;
	}

	@Override
	public String toString() {
		return "FYIConfiguration [enabled=" + getEnabled() + ", canDisable="
				+ getCanDisable() + ", mta=" + getMta() + ", sso=" + getSso()
				+ ", descriptor=[" + super.toString() + "] ]";
	}

}
