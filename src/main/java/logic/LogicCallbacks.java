/*
 * Hooks the order logics call to post work, report errors and build rows.
 */
package logic;

import app.model.BaseRow;

import utils.CacheEntry;

public interface LogicCallbacks {

	void postToUi(Runnable runnable);

	void showError(String errorText);

	BaseRow resolveRow(CacheEntry order, BaseRow row);
}
