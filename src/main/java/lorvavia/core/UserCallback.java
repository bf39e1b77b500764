/*
 * Extends ErrorCallback with callbacks for a stored key and account details.
 */
package lorvavia.core;

public interface UserCallback extends ErrorCallback 
{
	void onKeyStored(String userID, String transactionDataHex, String transactionID, boolean positiveSign);
	void onAccountInfo( String accountID, String accountName );
}
