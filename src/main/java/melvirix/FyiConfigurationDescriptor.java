/*
 * Holds a topic key and its per-property bounds in insertion order, so iteration and toString
 * follow the order in which bounds were added.
 */
package melvirix;

import feature.fyi.lib.model.TopicKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class FyiConfigurationDescriptor implements Cloneable {
	public final Map<FyiPropertyType, FyiPropertyBounds> propertyBounds = new LinkedHashMap<>();
	public final TopicKey type;

	public FyiConfigurationDescriptor(TopicKey type) {
		super();
		this.type = type;
	}

	/**
	 * Adds or overwrites entries. getBounds returns this live map, which
	 * FyiConfiguration.applyUpdate writes into.
	 */
	public void putBounds(Map<FyiPropertyType, FyiPropertyBounds> m) {
		propertyBounds.putAll(m);
	}

	/**
	 * Builds a new descriptor with each bounds value cloned, so the copy's map can change without
	 * affecting this one.
	 */
	@Override
	public FyiConfigurationDescriptor clone() {
		FyiConfigurationDescriptor c = new FyiConfigurationDescriptor(type);
		Map<FyiPropertyType, FyiPropertyBounds> bounds = new LinkedHashMap<>();
		for (FyiPropertyType key : propertyBounds.keySet()) {
			bounds.put(key, propertyBounds.get(key).clone());
		}
		c.putBounds(bounds);
		return c;
	}

	public Map<FyiPropertyType, FyiPropertyBounds> getBounds() {
		return propertyBounds;
	}

	public TopicKey getType() {
		return type;
	}

	@Override
	public String toString() {
		return "FYIConfigurationDescriptor [type=" + type.getCode()
				+ ", propertyBounds(k,v)=" + propertyBounds + "]";
	}

}
