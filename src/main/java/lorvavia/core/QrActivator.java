package lorvavia.core;

import AlvoVik.AlvoVikClient;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.ServerEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Runs QR-code activation: a Diffie-Hellman exchange with the server derives the OCRA key, which
 * is saved for the first user. Every outcome is reported through the callback exactly once.
 */
public class QrActivator
{
	public AlvoVikClient lorvaViaClient;
	public Account httpClient;
	public JSONObject activationData;
	
	public QrActivator( AlvoVikClient client )
	{
		// Starts empty. It is filled only after the server confirms activation, then handed to the
		// key store.
		activationData = new JSONObject();
		
		this.lorvaViaClient = client ;
		httpClient = new Account();
	}
	
	public void activateWithQrCode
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
		String METHOD, DH_p, DH_A, DH_g, DH_challenge;
		JSONObject responseJason;
		final String TAG = "LorvaVia Activate QR";
		String errorMsgFormat;
		// These two comments do not match the code. srvDhA holds the shared secret S, and srvDhB
		// first holds the server's public value A, then is reused for X = h(S).
		BigInteger srvDhA;  // DH shared secret
		BigInteger srvDhB;  // Server's DH public A
		BigInteger clntDhB; // Client's DH public B
		BigInteger p;
		BigInteger g;
		BigInteger DH_challengeBI;
		String qrURL;

		try
		{
			if ( verbose )
				platform.log2( TAG, 1, "activateWithQRCode called" );
			
			// Each early exit logs the reason, reports a specific error and returns before any
			// network traffic.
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
			
			// Activation is only for a fresh install. Adding another user on an activated app goes
			// through QrAddUser.
			if( lorvaViaClient.isAppActivated2( verbose, platform, lorvaViaClient.fileStorage ) )
			{
				// respond with an error immediately. App is already activated
				platform.log2( TAG, 4, "Error: app is already activated" );
				callback.onError( KeyCallbackError.APP_ALREADY_ACTIVE );
				return;
			}
			
			// construct server url
			qrURL = SessionExchanger.qrCodeUrl( serverEnvironment );
			
			// A false return means initServerWithUrl has already reported the error to the
			// callback, so this method only returns.
			if( !CellHolder.initServerWithUrl( verbose, "QR_CODE_ACTIVATION", qrURL, platform, httpClient, lorvaViaClient, callback ) )
			{
				return;
			}
			
			// HTTP request
			String startQRCodeActivationResponse = httpClient.activate( verbose, sessionID, qrURL, platform );
			
			if ( verbose )
				platform.log2( TAG, 1, "startQRCodeActivation HTTP response: " + startQRCodeActivationResponse );
			
			// response jason
			responseJason = new JSONObject( startQRCodeActivationResponse );
			
			// check server error
			String errorMsg = responseJason.optString("ERROR");
			// optString returns "" for a missing key, so an empty value means the server reported
			// no error.
			if( !errorMsg.isEmpty() )
			{
				
				if( "INVALID_QR_CODE".equalsIgnoreCase( errorMsg ) )
				{
					errorMsgFormat = "Invalid Session ID. " + errorMsg;
					platform.log2( TAG, 4, errorMsgFormat );
					callback.onError( KeyCallbackError.QR_CODE_SESSION_ID_INVALID );
					
				}
				else if( "NOT_ELIGIBLE".equalsIgnoreCase( errorMsg ) )
				{
					errorMsgFormat = "Account is not eligible to activate. " + errorMsg;
					platform.log2( TAG, 4, errorMsgFormat );
					// respond with an error
					callback.onError( KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE );
				}
				else
				{
					errorMsgFormat = "startQRCodeActivation error: " + errorMsg;
					platform.log2( TAG, 4, errorMsgFormat );
					callback.onError( KeyCallbackError.ERROR );
				}
				
				return;
			}
			
			// HTTP response data
			METHOD = responseJason.optString("ALGO", null);
			String EXPONENT = responseJason.optString("EXPONENT", null);
			String MODULUS = responseJason.optString("MODULUS", null);
			String HASH_ALGO = responseJason.optString("HASH_ALGO", null);
			// Spaces are stripped before formatting, so a challenge such as "12 34" becomes
			// "1234".
			String CHALLENGE = responseJason.optString("CHALLENGE", "").replaceAll(" ", ""); // remove spaces
			
			// Client Challenge and DH data
			JSONObject dhJason = responseJason.getJSONObject("dh");
			
			DH_p = dhJason.optString( "p", null );
			DH_A = dhJason.optString( "A", null );
			DH_g = dhJason.optString( "g", null );
			DH_challenge = dhJason.optString( "challenge", null );
			
			// Convert DH data to BigIntegers
			p = new BigInteger( DH_p, 16 );
			srvDhB = new BigInteger( DH_A, 16 );
			g = new BigInteger( DH_g, 16 );
			DH_challengeBI = new BigInteger( DH_challenge, 16 );
			
			// Check the DH group and the server's public value
			if( !isValidDhGroup( p, g ) || !isValidDhElement( srvDhB, p ) )
			{
				platform.log2( TAG, 4, "startQRCodeActivation error: invalid DH parameters" );
				callback.onError( KeyCallbackError.ERROR );
				return;
			}
			
			
			// Diffie-Hellman computations
			SecureRandom random = SecureRandom.getInstance( "SHA1PRNG" );
			
			// Nonnegative and uniformly drawn below 2^256. It is created fresh on every call and
			// never stored.
			BigInteger clntDhPriv = new BigInteger( 256/*size in bits*/, random );  // client's private exponent a
			
			// Pre-compute a few modular exponentials
			srvDhA = srvDhB.modPow( clntDhPriv, p ); // S = A^a mod p, where a is the client's private number. S is the Diffie-Hellman shared key
			clntDhB = g.modPow( clntDhPriv, p );     // B = g^a mod p, where a is the client's private number. B is the Diffie-Hellman output to the server.
			
			// srvDhB is overwritten with X here. From this point on it no longer holds the
			// server's public value.
			srvDhB = CryptoUtils2.hashToBigInteger( HASH_ALGO, new byte[][]{ srvDhA.toByteArray() } ); // X = h(S)
			// Proof of the shared secret sent to the server: h(challenge || X), where both are
			// toByteArray() encodings with any leading sign byte.
			BigInteger clientResponse = CryptoUtils2.hashToBigInteger(HASH_ALGO, new byte[][]{DH_challengeBI.toByteArray(), srvDhB.toByteArray()});
			// DH_challenge is provided from the server
			
			// Keys
			String ocraKey = CryptoUtils2.hashToHex(HASH_ALGO, new byte[][]{ new BigInteger(1, CryptoUtils.digest(HASH_ALGO, srvDhB.toByteArray())).toString(16).getBytes(StandardCharsets.US_ASCII), userID.getBytes(StandardCharsets.US_ASCII)} ); // K = h(h(X)||ID) is the Diffie-Hellman output hash with the ID.
			
			// Format the challenge
			CHALLENGE = CryptoUtils2.formatChallenge(CHALLENGE);
			
			// Calculate H(PIN)
			String pinHash = CryptoUtils2.hashStrings( HASH_ALGO, new String[]{ PIN } ).toUpperCase();
			
			// Calculate response OCRA with algorithm specified by the server in this moment
			String response = OcraCalculator.generateOcra(METHOD, ocraKey, Integer.toHexString( 1 ), CHALLENGE, pinHash, "", "");
			
			// Encrypt userID and PIN before sending them to the server
			
			BigInteger srvSendExponent = new BigInteger( EXPONENT, 16 );
			BigInteger srvSendModulus = new BigInteger( MODULUS, 16 );
			
			// Only the encrypted user ID and PIN go to the server. The plaintext PIN is used
			// locally, only through its hash.
			String encryptedUserID = CryptoUtils2.rsaEncrypt( userID, srvSendModulus, srvSendExponent );
			String encryptedPIN = CryptoUtils2.rsaEncrypt( PIN, srvSendModulus, srvSendExponent );
			
			// Request of data to the server
			String startQRCodeActivationAnswer = httpClient.complete(
				verbose,
				response,
				clientResponse.toString(16),
				clntDhB.toString(16),
				encryptedPIN,
				encryptedUserID,
				lorvaViaClient.appName,
				lorvaViaClient.deviceModel,
				lorvaViaClient.platformVersion,
				lorvaViaClient.localeCode,
				lorvaViaClient.platformType,
				platform.getLocale(),
				qrURL,
				platform
			);
			
			if ( verbose )
				platform.log2( TAG, 2, "completeQRCodeActivation() response: " + startQRCodeActivationAnswer );
			
			// create server response json
			responseJason = new JSONObject( startQRCodeActivationAnswer );
			
			// check server error answer
			String error = responseJason.optString( "ERROR", null );
			
			// The second response uses the default null rather than "". Any ERROR key, even an
			// empty one, counts as a failure.
			if( error != null )
			{
				platform.log2( TAG, 4, "completeQRCodeActivation error: " + error );
				callback.onError( KeyCallbackError.ERROR );
				return;
			}
			
			// A missing or non-boolean ACTIVATION_RESULT reads as false and is treated as a failed
			// activation.
			if( responseJason.optBoolean("ACTIVATION_RESULT") != true )
			{
				platform.log2( TAG, 3, "completeQRCodeActivation() could not activate, try again later" );
				platform.log2( TAG, 4, "completeResponse: " + startQRCodeActivationAnswer );
				callback.onError( KeyCallbackError.ACTIVATION_FAILED );
				return;
			}
			
			// Read out the serialNo
			String serialNo = responseJason.optString( "SERIAL_NO" );
			
			// Store the key, the current counter and the serial number in the activation data
			this.activationData.put("ocraKey", ocraKey );
			// Must match the counter used for the OCRA above. QrAddUser reads this value back as
			// its counter.
			this.activationData.put("counter", 1 );
			this.activationData.put( "serialNo", serialNo );
			
			// Save the keys as the first user
			ActivationManager.saveKeysAsFirstUser(
					verbose,
					PIN,
					userID,
					this.activationData,
					platform,
					lorvaViaClient.fileStorage,
					lorvaViaClient.preferences,
					callback
			);
		}
		catch( Exception e )
		{
			// Exception thrown during key activation
			platform.log2( TAG, 4, "initialize() failed" );
			platform.logException( TAG, "Exception: ", e );
			callback.onError( KeyCallbackError.ERROR );
		}
	}
	
	/**
	 * Requires p to be positive, odd and probably prime, with error chance at most 2^-64, and g in
	 * the range (1, p-1).
	 */
	private static boolean isValidDhGroup( BigInteger p, BigInteger g )
	{
		return p.signum() > 0 && p.testBit( 0 ) && p.isProbablePrime( 64 ) && isValidDhElement( g, p );
	}
	
	/**
	 * Exclusive bounds, so 0, 1, p-1 and anything at or above p are rejected.
	 */
	private static boolean isValidDhElement( BigInteger x, BigInteger p )
	{
		// 1 < x < p - 1
		return x.compareTo( BigInteger.ONE ) > 0 && x.compareTo( p.subtract( BigInteger.ONE ) ) < 0;
	}

}
