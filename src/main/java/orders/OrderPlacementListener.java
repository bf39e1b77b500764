/*
 * Callback for order placement: onOrderPlaced receives the reply's fields and notice, and onError
 * receives failure text.
 */
package orders;

import java.util.HashMap;

import account.AccountNotice;

public interface OrderPlacementListener {

	public void onOrderPlaced(HashMap<String, String> hashmap, String text, Boolean flag, AccountNotice succInfoMsg, String details, Boolean secondFlag);

	public void onError(String errorMsg);

}
