/*
 * Gathers client settings as string flags in a Hashtable. The flags are filled either by the
 * many-argument constructor from account, build and connection data, or later through put and
 * putBoolean. They are read back by key, as booleans or as a NameValue array. The static
 * localeEnabled switch decides whether the constructor adds the locale.
 */
package app.requests;

import java.util.Enumeration;
import java.util.Hashtable;

import control.AllowedFeatures;
import fix.tag.NameValue;
import app.text.tags.FixTag;
import utils.CommonUtils2;
import utils.AppConfig;

public class ClientFlags {

	public static boolean localeEnabled = true;
	/**
	 * A process-wide switch that controls whether incoming messages are unescaped.
	 */
	public static boolean unescapeEnabled = true;
	/**
	 * A process-wide switch that keeps server notices from being shown.
	 */
	public static boolean suppressNotices = false;
	public final Hashtable flags = new Hashtable();

	public ClientFlags() {
	}


	/**
	 * Tests only that the key is present, not its stored value; getBoolean reads the value.
	 */
	public boolean hasPfxo() {
		return flags.containsKey("pfxo");
	}	
	
	public boolean hasFxp() {
		return flags.containsKey("fxp");
	}	
	
	public boolean isFrozen() {
		return flags.containsKey("frozen");
	}

	public boolean hasIpv() {
		return flags.containsKey("ipv");
	}

	public String getValue(String key) {
		return (String) flags.get(key);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * A missing key returns defaultValue; a present one is parsed by FixTag.parseBoolean.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = (String) flags.get(key);
		return value != null ? FixTag.parseBoolean(value).booleanValue()
				: defaultValue;
	}

	/**
	 * The array order follows Hashtable enumeration, which is unspecified and not insertion order.
	 */
	public NameValue[] toArray() {
		NameValue[] fields = new NameValue[flags.size()];
		Enumeration keys = flags.keys();
		int i = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) flags.get(key);
			fields[i] = new NameValue(key, value);
			i++;
		}
		return fields;
	}

	public void put(String key, String value) {
		flags.put(key, value);
	}

	public void putBoolean(String key, Boolean value) {
		flags.put(key, FixTag.formatBoolean(value));
	}

	/**
	 * Hashtable rejects null values with NullPointerException, so timeZone, connectionType and ipv
	 * must be non-null. The locale is skipped when it is empty or localeEnabled is off.
	 */
	public ClientFlags(Boolean isAccountFrozen, Boolean isFxpAllowed,
			Boolean isPfxoAllowed, String timeZone, String connectionType,
			String locale, boolean forcePasswordChange, String ipv) {
		putBoolean("frozen", isAccountFrozen);
		putBoolean("fxp", isFxpAllowed);
		putBoolean("pfxo", isPfxoAllowed);
		put("timezone", timeZone);
		put("ct", connectionType);
		if (localeEnabled && CommonUtils2.isNotEmpty(locale)) {
			put("l", locale);
		}

		AppConfig clientConfig = AppConfig.getInstance();
		if (clientConfig != null && clientConfig.isDevBuild()) {
			put("b", "d");
		}

		putBoolean("c", forcePasswordChange);
		put("ipv", ipv);

		if (AllowedFeatures.isCnBuild()) {
			put("bt", "cn");
		}
	}


}
