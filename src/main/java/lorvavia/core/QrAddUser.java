/*
 * Adds a second user to an app that is already activated, using a QR session ID and the OCRA key
 * data stored under the given PIN and user ID. After local checks it reads the stored serial
 * number, key and counter, then opens a session with activateAddUser. It answers the server's
 * challenge with an OCRA value and sends that with completeAddUser. When both server flags come
 * back true, the same key data is saved through ColumnBase.saveKeys and callback.execute reports
 * success. The failure paths shown here report a KeyCallbackError and return.
 */
package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PlatformAccessorDelegate;
import AlvoVik.ServerEnvironment;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class QrAddUser
{
	public AlvoVikClient lorvaViaClient;
	public Account httpClient;
	
	public QrAddUser( AlvoVikClient client )
	{
		this.lorvaViaClient = client ;
		httpClient = new Account();
	}
	
	/**
	 * Only JSONException and NoSuchAlgorithmException are caught and turned into
	 * KeyCallbackError.ERROR. Any other exception thrown by the calls below propagates to the
	 * caller.
	 */
	public void addUserWithQr
	(
		boolean verbose,
		String sessionID,
		String PIN,
		String userID,
		ServerEnvironment serverEnvironment,
		IPlatformAccessor platform,
		ActionCallback callback
	)
	{

		final String TAG = "LorvaVia Adduser QR";
		String serialNo;
		String ocraKey;

		try
		{
			if ( verbose )
				platform.log2( TAG, 1, "activateWithQRCode called" );
			
			if( serverEnvironment == null )
			{
				platform.log2( TAG, 4, "activateWithQRCode(): No Server Environment." );
				callback.onError( KeyCallbackError.NO_SERVER_ENVIRONMENT );
				return;
			}
			
			if( !CellHolder.requireNetwork( platform, callback ) )
				return;
			
			if( !KeyUtils.isValidKeyFormat( sessionID ) )
			{
				platform.log2( TAG, 4, "activateWithQRCode(): SessionID is malformed." );
				callback.onError( KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED );
				return;
			}
			
			// This is the inverse of the first-activation check: adding a user needs existing
			// stored keys, so an app that is not activated is refused before any server contact.
			if( !lorvaViaClient.isAppActivated2( verbose, platform, lorvaViaClient.fileStorage ) )
			{
				platform.log2( TAG, 4, "Error: app is not activated yet" );
				callback.onError( KeyCallbackError.APP_NOT_ACTIVATED );
				return;
			}
			
			// Read the stored keys
			JSONObject OCRA_data;
			
			PlatformAccessorDelegate fs = lorvaViaClient.fileStorage;
			PreferenceStore ps = lorvaViaClient.preferences;
			
			// The keys are read before initServerWithUrl and before any add-user request, so a
			// null result stops the flow with FAILED_TO_READ_DATA and nothing is sent.
			OCRA_data = ColumnBase.readStoredKeys( verbose, PIN, userID, fs, ps, platform );
			if( OCRA_data == null )
			{
				platform.log2( TAG, 3, "Could not read keys storage" );
				callback.onError( KeyCallbackError.FAILED_TO_READ_DATA );
				return;
			}
			
			// Missing entries fall back to an empty serial number, an empty key and counter 1. The
			// counter is later sent as hex, so 1 becomes "1" and 26 becomes "1a".
			serialNo = OCRA_data.optString( "serialNo", "" );
			ocraKey = OCRA_data.optString( "ocraKey", "" );
			int counter = OCRA_data.optInt( "counter", 1 );

			
			//  get the url
			String qrURL = SessionExchanger.qrCodeUrl( serverEnvironment );
			
			if( !CellHolder.initServerWithUrl( verbose, "QR_CODE_ADDUSER", qrURL, platform, httpClient, lorvaViaClient, callback ) )
			{
				return;
			}
			
			// Now that the server connection is established, make the request
			String startQRCodeActivationResponse = httpClient.activateAddUser( verbose, sessionID, qrURL, platform );
			
			if ( verbose )
				platform.log2( TAG, 1, "startQRCodeAdduser HTTP response: " + startQRCodeActivationResponse );
			
			JSONObject responseJason = new JSONObject( startQRCodeActivationResponse );
			
			
			// Check if there was an error returned from the server
			String error = responseJason.optString( "ERROR" );
			
			// optString without a default yields "" for a missing ERROR, so only a non-empty value
			// counts as a server error here. The match on the two known codes ignores case.
			if( !error.isEmpty() )
			{
				if( "INVALID_QR_CODE".equalsIgnoreCase( error ) )
				{
					String errorMsg = "Invalid Session ID. " + error;
					platform.log2( TAG, 4, errorMsg );
					callback.onError( KeyCallbackError.QR_CODE_SESSION_ID_INVALID );
					
				}
				else if( "NOT_ELIGIBLE".equalsIgnoreCase( error ) )
				{
					String errorMsg = "Account is not eligible to activate. " + error;
					platform.log2( TAG, 4, errorMsg );
					// respond with an error
					callback.onError( KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE );
				}
				else
				{
					String errorMsg = "startQRCodeAdduser error: " + error;
					platform.log2( TAG, 4, errorMsg );
					callback.onError( KeyCallbackError.ERROR );
				}
				
				return;
			}
			
			
			// Parameters got from server
			String METHOD = responseJason.optString( "ALGO", null );
			String HASH_ALGO = responseJason.optString( "HASH_ALGO", null );
			String CHALLENGE = responseJason.optString( "CHALLENGE", "" ).replaceAll( " ", "" ); // remove spaces
			
			// Format the challenge
			CHALLENGE = CryptoUtils2.formatChallenge(CHALLENGE);
			
			// Calculate H(PIN)
			String QSQ = CryptoUtils2.hashStrings( HASH_ALGO, new String[]{ PIN } ).toUpperCase();
			
			// Calculate response OCRA with algorithm specified by the server in this moment
			String response = OcraCalculator.generateOcra( METHOD, ocraKey, Integer.toHexString( counter ), CHALLENGE, QSQ, "", "" );
			
			// Request of data to the server
			String startQRCodeActivationAnswer = httpClient.completeAddUser( verbose, response, serialNo, platform.getLocale(), qrURL, platform );
			
			if( verbose )
				platform.log2( TAG, 2, "completeQRCodeAdduser() response: " + startQRCodeActivationAnswer );
			
			// create server response json
			responseJason = new JSONObject( startQRCodeActivationAnswer );
			
			// Read out the errors
			error = responseJason.optString( "ERROR", null );
			
			// Here the default is null, so an ERROR key that is present fails even with an empty
			// value, unlike the check on the first response.
			if( error != null )
			{
				platform.log2( TAG, 4, "completeQRCodeAdduser error: " + error );
				callback.onError( KeyCallbackError.ERROR );
				return;
			}
			boolean result = responseJason.optBoolean("RESULT" );
			boolean activationResult = responseJason.optBoolean("ACTIVATION_RESULT" );
			
			// optBoolean gives false for a missing entry, so RESULT and ACTIVATION_RESULT must
			// both be true. For example, RESULT true with ACTIVATION_RESULT absent ends in
			// ACTIVATION_FAILED.
			if( result != true || activationResult != true )
			{
				platform.log2( TAG, 3, "completeQRCodeAdduser() could not activate, try again later" );
				platform.log2( TAG, 4, "completeResponse: " + startQRCodeActivationAnswer );
				callback.onError( KeyCallbackError.ACTIVATION_FAILED );
				return;
			} 
			else 
			{
				// Store keys and other data
				boolean ok = ColumnBase.saveKeys( verbose, PIN, userID, OCRA_data, fs, ps, platform );
				
				// Saves the OCRA_data read at the start, unchanged, under the same PIN and userID.
				// Only a true return counts as success.
				if( ok )
				{
					platform.log2( TAG, 2, "Additional user's keys saved. Add user successful." );
					// Respond success
					callback.execute();
					
				}
				else 
				{
					platform.log2( TAG, 3, "Could not save keys data. Add user failed." );
					callback.onError( KeyCallbackError.FAILED_TO_SAVE_DATA );
				}
			}
		}
		catch (JSONException|NoSuchAlgorithmException e)
		{	
			platform.log2( TAG, 4, "activateWithQRCode() failed" );
			platform.logException( TAG, "Exception: ", e );
			callback.onError( KeyCallbackError.ERROR );
		}
	}

}
