package lorvavia.core;

import java.util.ArrayList;

/**
 * Receives the phone numbers registered for the user, or an error.
 */
public interface PhoneNumbersCallback extends ErrorCallback {
	void onPhoneNumbersReceived(ArrayList<CellPhoneEntry> phoneNumbers);
}
