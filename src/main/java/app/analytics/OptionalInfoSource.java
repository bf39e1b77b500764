/*
 * Implemented by objects that can hand out a Contract through getOptionalInfo.
 */
package app.analytics;

import app.orders.Contract;

public interface OptionalInfoSource {
    Contract getOptionalInfo();
}
