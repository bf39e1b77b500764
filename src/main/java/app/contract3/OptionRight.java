/*
 * Defines two shared option rights, CALL and PUT, each pairing an internal name with a translated
 * display name; callers map a boolean or a name to them.
 */
package app.contract3;

import app.locale.LocalizedStrings;

public class OptionRight {

    /**
     * Display names are translated once, when the class loads, and kept in the fields.
     */
    public static final OptionRight CALL = new OptionRight("CALL", LocalizedStrings.translate(LocalizedStrings.call));
    public static final OptionRight PUT = new OptionRight("PUT", LocalizedStrings.translate(LocalizedStrings.put));
    public static final OptionRight[] VALUES = {CALL, PUT};

    public String name;
    public String displayName;

    public OptionRight(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public String toString() {
        return "Right[" + name + "]";
    }
    
    public static OptionRight fromIsCall(boolean isCall) {
        return isCall ? CALL : PUT; 
    }

    /**
     * Exact, case-sensitive match against "CALL"; null or "call" give false.
     */
    public static boolean isCallName(String value) {
    	return CALL.getName().equals(value);
    }
}
