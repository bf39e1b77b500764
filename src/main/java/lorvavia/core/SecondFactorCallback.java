/*
 * Extends ErrorCallback with one callback for each second-factor event: the available types, a
 * prompt with its challenge, the registered devices, whether a challenge was sent, verification
 * and activation results, and a received challenge.
 */
package lorvavia.core;

import AlvoVik.SecondFactorType;

import java.util.ArrayList;

public interface SecondFactorCallback extends ErrorCallback
{
	void onSecondFactorTypes( ArrayList<SecondFactorType> types );
	void onSecondFactorPrompt(boolean no_2_secfactor_Type, String challenge, SecondFactorType sft );
	void onDevicesListed( ArrayList<CellPhoneEntry> regDevices );
	void onResult( boolean challengeSent );
	void onVerified( boolean authenticationWithSecondFactor2  );
	void onActivated( boolean is2ndFactorActivated );
	void onChallengeReceived(boolean challengeStored, String responseType, String responseQuestion);
}
