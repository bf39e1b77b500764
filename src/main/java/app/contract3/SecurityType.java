/*
 * Keeps a code-to-type registry that every constructor call fills, holding three predefined types
 * for options, futures and futures options. fromCode resolves codes back to types and falls back
 * to DEFAULT for empty or unknown codes.
 */
package app.contract3;

import app.locale.LocalizedStrings;
import utils.CommonUtils2;

import java.util.Hashtable;

public class SecurityType {
    
    /**
     * Declared before the constants so it exists when their constructors register them. Static
     * fields initialise in textual order, so a later declaration would leave it null during that
     * registration.
     */
    public static final Hashtable<String, SecurityType> registry = new Hashtable<>();

    public static final SecurityType DEFAULT = new SecurityType(
            SecType.OPTIONS.getCode(),
            LocalizedStrings.translate(LocalizedStrings.optionChainComboBuilder),
            LocalizedStrings.translate(LocalizedStrings.optionChainStrategy));
    
    public static final SecurityType PRIMARY = new SecurityType(
            SecType.FUTURES.getCode(),
            LocalizedStrings.translate(LocalizedStrings.futuresSpread));
    
    public static final SecurityType SECONDARY = new SecurityType(
            SecType.FUTURES_OPTIONS.getCode(),
            LocalizedStrings.translate(LocalizedStrings.futuresOptionChain),
            LocalizedStrings.translate(LocalizedStrings.futuresOptionChainSpreads));

    public final String code;
    public final String label;
    public final String altLabel;

    /**
     * Uses the label for both label and altLabel.
     */
    public SecurityType(String code, String label) {
    	this(code, label, label);
    }
    
    /**
     * Each new instance replaces any earlier one with the same code in the registry; Hashtable
     * rejects null keys, so a null code throws NullPointerException.
     */
    public SecurityType(String code, String label, String altLabel) {
        this.code = code;
        this.label = label;
        this.altLabel = altLabel;
        registry.put(code, this);
    }

    public static SecurityType fromCode(String code) {
        if( CommonUtils2.isEmptyText(code) ) {
            return DEFAULT;
        }
        SecurityType stc = registry.get(code);
        return stc == null ? DEFAULT : stc;
    }

    public String getLabel() {
        return label;
    }
    
    /**
     * equals is not overridden, so this and isPrimary are identity checks against the shared
     * instances.
     */
    public boolean isSecondary() {
        return SECONDARY.equals(this);
    }

    public boolean isPrimary() {
        return PRIMARY.equals(this);
    }
    
    public String getCode() {
        return code;
    }
    
    public String getAltLabel() {
		return altLabel;
	}
    
    @Override
    public String toString() {
        return code;
    }
}
