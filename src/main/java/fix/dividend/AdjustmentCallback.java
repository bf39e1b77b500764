/*
 * Receives the contract adjustments parsed from one incoming message.
 */
package fix.dividend;

import dividends.ContractAdjustment;

import java.util.List;

public interface AdjustmentCallback { void onAdjustments(List<ContractAdjustment> adjustments); }
