/*
 * Lists the allocation methods, each with a one-character key and a display name translated when
 * the enum is first loaded. findByKey matches the key exactly, and findByString matches the
 * display name ignoring case. Both return null when nothing matches. possibleValues returns every
 * method except INVALID.
 */
package account;

import app.locale.LocalizedStrings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;

public enum AllocationMethods {
	EqualQuantity('E', LocalizedStrings.translate(LocalizedStrings.equalQuantity)),
	AvailableEquity('A', LocalizedStrings.translate(LocalizedStrings.availableEquity)),
	NetLiq('N', LocalizedStrings.translate(LocalizedStrings.netLiq)),
	PctChange('P', LocalizedStrings.translate(LocalizedStrings.allocationPctChange)),
	INVALID('\udbff', LocalizedStrings.translate(LocalizedStrings.invalid));


	private final char m_key;
	private final String m_displayName;

	AllocationMethods(char key, String displayName) {
		m_key = key;
		m_displayName = displayName;
	}

	public static AllocationMethods findByKey(char key) {
		for (AllocationMethods method : AllocationMethods.values()) {
			if (method.getKey() == key) 
				return method;
		}
		return null;
	}

	/**
	 * This matches the translated text rather than the constant name, so it depends on the
	 * language that was active when the enum loaded.
	 */
	public static AllocationMethods findByString(String s) {
		for (AllocationMethods method : AllocationMethods.values()) {
			if (CommonUtils2.equalsIgnoreCaseNullable(method.getDisplayValue(), s))
				return method;
		}
		return null;
	}

	public String getDisplayValue() {
		return m_displayName;
	}

	public char getKey() {
		return m_key;
	}

	/**
	 * A new list is built on each call, so callers may change it without affecting the enum.
	 */
	public static List<AllocationMethods> possibleValues() {
		List<AllocationMethods> allocationMethods = new ArrayList<>(Arrays.asList(AllocationMethods.values()));
		allocationMethods.remove(AllocationMethods.INVALID);
		return allocationMethods;
	}

	@Override
	public String toString() {
		// Gives the display name followed by the key in parentheses, for example the NetLiq
		// display name followed by "(N)".
		return getDisplayValue() + "(" + getKey() + ")";
	}
}
