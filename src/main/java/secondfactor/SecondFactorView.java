package secondfactor;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import auth.AuthToken;

import lorvavia.model.EnableUserModel;

import java.util.ArrayList;

/**
 * An abstraction for some implementation of UI View designed to display some UI for second factor purposes.
 */

public interface SecondFactorView extends SecondFactorCallback {
	/**
	 * Second factor UI contract: list the available tokens, show a challenge with an optional QR
	 * bitmap, then show the send result.
	 */
	void showFactors(ArrayList<AuthToken> token);

	void showChallenge(SecondFactorType type, String type2, Bitmap qrCodeBitmap, String text);

	void showResult(EnableUserModel.SendPhoneResult sendPhoneResult);
}
