/*
 * Exposes FixUtils' GS_STRING and RS_STRING as default separator and key constants.
 */
package app.keyvalue;

import com.connection.fix.FixUtils;

public class DefaultKeyValueMap extends KeyValueMap {

	public final static String defaultSeparator = FixUtils.GS_STRING;

	public final static String defaultKey = FixUtils.RS_STRING;

}
