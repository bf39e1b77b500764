/*
 * Reports FYI results to a logger: successes at debug level with the version, errors as errors.
 */
package fyi;

import java.util.Locale;

import fyi.callback.FyiCallback;
import utils.CommonUtils2;
import utils.Logger;

/**
 * Simple {@link FyiCallback} implementation.
 */
public class LoggingCallback implements FyiCallback {
	public final Logger logger;

	public LoggingCallback(Logger log) {
		logger = log;
	}

	public LoggingCallback() {
		this(null);
	}

	@Override
	public void onSuccess(int version) {
		if (logger != null) {
			logger.debug(String.format(Locale.ENGLISH, "IFYICallbackResponse.onOK(version = %d )", version));
		}
	}

	@Override
	public void onError(String errMsg) {
		// Without a logger, successes are dropped and errors go to CommonUtils2.
		if (logger == null) {
			CommonUtils2.logErrorMessage(errMsg);
		} else {
			logger.err(errMsg);
		}
	}
}
