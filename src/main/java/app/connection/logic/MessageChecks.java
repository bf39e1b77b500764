/*
 * Predicates that classify incoming messages by their message-type and type codes, all by exact,
 * case-sensitive match. isYes, isWarning and isIdle call equals on a literal, so null input gives
 * false.
 */
package app.connection.logic;

import uportfolio.UPortfolioType;

public class MessageChecks {
    public static boolean isYes(final String type) {
	return "y".equals(type);

    }

    public static boolean isWarning(final String type) {
	return "w".equals(type);

    }

    public static boolean isUserHeartbeat(final String msgType, final String type) {
	// True only for message type "u" with kind "H", a server-sent heartbeat request.
	return app.text.CommonUtils2.equalStrings("u", msgType) && app.text.CommonUtils2.equalStrings(type, "H");
    }

    public static boolean isIdle(final String type) {
	return "i".equals(type);
    }
    
    public static boolean isUserOk(final String msgType, final String type) {
	return "u"
		.equals(msgType) && app.text.CommonUtils2.equalStrings(type, "O");
    }
    
    public static boolean isPortfolioStartup(final String msgType, final String type, final String msgState) {
        // Requires a portfolio message type, no message state at all, and kind "S" or "P".
        return UPortfolioType.isUPortfolioType(msgType) &&
        	msgState == null &&
        	(app.text.CommonUtils2.equalStrings(type, "S") ||
        		app.text.CommonUtils2.equalStrings(type, "P"));
    }
    
    public static boolean isJpRequest(final String msgType) {
	return app.text.CommonUtils2.equalStrings("JP", msgType);
    }
}
