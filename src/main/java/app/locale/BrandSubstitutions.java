/*
 * Keeps one static map from brand placeholder tokens to display text, filled when the class loads;
 * later additions in this code go through putSubstitution. LocalizedStrings holds a reference to
 * the same map object, so entries added afterwards, for example by setCompanyName, reach its
 * lookups without copying.
 */
package app.locale;

import java.util.HashMap;

import app.ids.StringIds;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class BrandSubstitutions {
	public static final boolean customBrandFlag;

	/**
	 * Created before the static block runs, so the block, and any LocalizedStrings loading it sets
	 * off, see a non-null map.
	 */
	public final static HashMap<String, String> substitutions = new HashMap<String, String>();

	static {
		String brandPlaceholderValue = "NW";
		customBrandFlag = false;
		brandPlaceholderValue = CommonUtils2.isNotEmpty(brandPlaceholderValue) ? brandPlaceholderValue : "Northwind Markets";
		brandPlaceholderValue = CommonUtils2.isNotEmpty(brandPlaceholderValue) ? brandPlaceholderValue : "Northwind App";
		putSubstitution("${companyName}", brandPlaceholderValue);
		putSubstitution("${companyNameLocal}", brandPlaceholderValue);
		putSubstitution("${mobileTws}", "Northwind App");
		putSubstitution("IB TWS", "Northwind App");
		putSubstitution("%TWS_ACCOUNT", LocalizedStrings.translate(LocalizedStrings.twsAccount));
		putSubstitution("${keyApp}", "Northwind Authenticator");

		// Both branches are the same literal, so the result is "Northwind Markets" whatever
		// isNotEmpty returns.
		brandPlaceholderValue = CommonUtils2.isNotEmpty("Northwind Markets") ? "Northwind Markets" : "Northwind Markets";
		putSubstitution("${companyNameLong}", brandPlaceholderValue);
		brandPlaceholderValue = CommonUtils2.isNotEmpty("NW") ? "NW" : "NW";
		putSubstitution("${companyNameShort}", brandPlaceholderValue);

		putSubstitution("${supportContacts}", " " + AndroidResources.getString(StringIds.supportContacts));
		String companyEmail = "support@northwind.example";
		substitutions.put("${companyEmail}", companyEmail);
	}


	public static void putSubstitution(final String key, final String value) {
		// Ignores a null value, a key isNotEmpty rejects, or a key equal to its value; otherwise
		// HashMap.put overwrites any existing entry.
		if (CommonUtils2.isNotEmpty(key) && value != null && !key.equals(value)) {
			substitutions.put(key, value);
		}
	}


	public static HashMap<String, String> getSubstitutions() {
		return substitutions;
	}


	public static void setCompanyName(final String companyName, final String companyNameShort) {
		if (CommonUtils2.isNotEmpty(companyName)) {
			putSubstitution("${companyName}", companyName);
			putSubstitution("${companyNameLong}", companyName);
			// When isNotEmpty rejects the short name, e.g. ("Long Name", ""), all three tokens
			// become "Long Name".
			putSubstitution("${companyNameShort}", !CommonUtils2.isNotEmpty(companyNameShort) ? companyName : companyNameShort);
		}
	}


	public static boolean isCustomBrand() {
		return customBrandFlag;
	}
}
