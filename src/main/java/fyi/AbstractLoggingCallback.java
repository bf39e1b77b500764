/*
 * Combines LoggingCallback's logged success and error reporting with the configuration observer
 * contract.
 */
package fyi;

import melvirix.FyiConfigurationObserver;

public abstract class AbstractLoggingCallback extends LoggingCallback implements FyiConfigurationObserver {
}
