/*
 * Sends FixUtils Unicode errors to the registry's asynchronous error handler.
 */
package app.message;

import com.connection.fix.FixUtils;

public abstract class ErrorReportingBase extends FixUtils {
	@Override
	public void onUnicodeError() {
		ErrorHandlerRegistry.notifyError();
	}

}
