/*
 * Holds a fixed name and a mutable value, built either from two strings or by splitting name=value
 * text, and printed back as name=value.
 */
package fix.tag;

import app.text.DelimitedTokenizer;
import app.text.Log2;

public class NameValue {
	public final String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public int intValue() {
		// Throws NumberFormatException when the value is non-numeric or null.
		return Integer.parseInt(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

	public NameValue(String tag) {
		DelimitedTokenizer dt = new DelimitedTokenizer(tag, "=");
		this.name = dt.nextToken();
		// When the text has no '=', the value stays null and only an error is logged.
		if(dt.hasMoreTokens()) {
			this.value = dt.nextToken();
		}
		else {
			Log2.logError("Error: tag " + name + " has no value");
		}
	}
}
