/*
 * Manages stored phone-authentication state through a PreferenceStore and a platform delegate. It
 * saves a SHA-1 hash of the device UUID and later compares against it. It loads and stores key
 * data in the "encryptedTestStorage" item through KeyUtils, clears preference keys on reset, and
 * checks TWS callback schemes and challenge responses. All methods are static and share only
 * trustedSchemes; all other state lives in the preferences and delegate the caller passes in.
 * saveHashedUuid must run before isUuidChanged can detect a change, because with no saved hash the
 * check reports no change.
 */
package lorvavia.core;

import AlvoVik.IPlatformAccessor;
import AlvoVik.PlatformAccessorDelegate;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
  Phone authentication helpers: stored keys, saved UUID hash,
  stored preferences and TWS callback/challenge checks.
  */
public final class ColumnBase
  {
  /**
   * Prefixes checked in order by verifyTwsCallback; a location passes if it begins with any entry,
   * and the comparison is case-sensitive.
   */
  public static String[] trustedSchemes = new String[]
        {
        "ibtws://",
        "httws://",
        "ipadtws://",
        "atprotws://",
        "lynxtrader://",
        "tttws://"
      };

  /**
   * Returns true only when a saved hash exists and differs from the hash of theCurrentUUID. A
   * missing saved hash is logged as a warning even with trace off, and counts as unchanged.
   */
  public static boolean isUuidChanged (final boolean trace,
      final String theCurrentUUID,
      final PreferenceStore preferences,
      final IPlatformAccessor accessor)
    {
    // Compare current hashed UUID to the one that was saved (if any)
    String savedHashedUUID = preferences.getString ("HASHED_1_UUID");
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "saved hashed UUID: " + savedHashedUUID);
    if (savedHashedUUID != null)
      {
      String testHashedUUID = KeyUtils.hashWithAlgorithm ("SHA-1", theCurrentUUID);
      if (! savedHashedUUID.equals (testHashedUUID))
        {
        // A changed UUID also clears the stored encryption method before returning, so this check
        // changes preferences as well as reporting.
        preferences.remove ("encryptionMethod");
        return true;
        }
      } // there is a saved UUID
    else accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "Warning: No hashed UUID saved in preferences");
    return false;
    } // isUuidChanged

  /**
   * Loads the stored key JSON from encryptedTestStorage using the UUID and PIN; any exception from
   * KeyUtils is logged and turned into a null return, so callers must treat null as failure.
   */
  public static JSONObject readStoredKeys
      (final boolean trace,
      final String theCurrentUUID,
      final String userPIN,
      final PlatformAccessorDelegate delegateIface,
      final PreferenceStore preferences,
      final IPlatformAccessor accessor)
    {
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "phoneAuthReadKeys() called");
    try
      {
      return KeyUtils.loadStoredKey (trace, theCurrentUUID, userPIN, "encryptedTestStorage", delegateIface, preferences, accessor);
      } // try
    catch (Exception ex)
      {
      accessor.logException ("LorvaVia PhoneAuthUtils", "Failed to read data", ex);
      } // exception
    return null;
    } // readStoredKeys

  /**
    Forget when data was last reported.
    */
  public static void resetReportStorage (final PreferenceStore preferences, final IPlatformAccessor accessor)
    {
    accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "phoneAuthResetReportStorage() called");
    preferences.remove ("LAST_REPORTED_AT");
    } // resetReportStorage

  /**
    Erase all current data.
    @return
      true if reset was successful
    */
  public static boolean resetStorage (final boolean trace, final PreferenceStore preferences,
      final PlatformAccessorDelegate delegateIface, final IPlatformAccessor accessor)
    {
    // Every removal and the file delete run before any result is checked, so one failed step does
    // not stop the rest.
    accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "phoneAuthResetStorage() called");

    // Remove backup URL
    boolean backupUrlPrefRemoved = preferences.remove ("PROD_BACKUP_URL");

    // Remove encryption method
    boolean encryptionMethodPrefRemoved = preferences.remove ("encryptionMethod");

    // Remove flag for whether a debit card is associated
    boolean hasAssociatedDebitCardPrefRemoved = preferences.remove ("HAS_ASSOCIATED_DEBIT_CARD");

    // Remove last reported marker
    boolean lastReportedAtPrefRemoved = preferences.remove ("LAST_REPORTED_AT");

    // Remove cached debit card list
    boolean debitCardsPrefRemoved = preferences.remove ("DEBIT_CARDS");
    boolean dcMerchantsPrefRemoved = preferences.remove ("DC_MERCHANTS");

    // Remove cached banking information
    boolean bankingAvailablePrefRemoved = preferences.remove ("BANKING_AVAILABLE");

    // Remove cached direct debit accounts
    boolean ddAccountsPrefRemoved = preferences.remove ("DIRECT_DEBIT_ACCOUNTS");
    boolean ddAvailablePrefRemoved = preferences.remove ("DIRECT_DEBIT_AVAILABLE");

    // Remove cached checkscan information
    boolean csAccountsPrefRemoved = preferences.remove ("CHECK_SCAN_ACCOUNTS");
    boolean csAvailablePrefRemoved = preferences.remove ("CHECK_SCAN_AVAILABLE");

    // Remove cached local preferences
    preferences.remove ("ACTIVATE_WITH_SESSION_ID_ENABLED");
    // These two local preferences are removed without keeping the result, so they get no warning
    // and do not affect the return value.
    preferences.remove ("ACTIVATE_WITH_SESSION_ID_ENABLED_OVERRIDE");

    // Delete the encrypted storage file
    boolean fileDeleted = delegateIface.delete ("encryptedTestStorage");

    // Remove app activation flag
    boolean appActivatedPrefRemoved = preferences.remove ("IBK_APP_ACTIVATED");

    // Each false result is logged at level 3 as a warning, and the remaining checks still run.
    if (! fileDeleted)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "fileDeleted false");

    if (! backupUrlPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "backupUrlPrefRemoved false");

    if (! encryptionMethodPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "encryptionMethodPrefRemoved false");

    if (! hasAssociatedDebitCardPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "hasAssociatedDebitCardPrefRemoved false");

    if (! lastReportedAtPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "lastReportedAtPrefRemoved false");

    if (! debitCardsPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "debitCardsPrefRemoved false");

    if (! appActivatedPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "appActivatedPrefRemoved false");

    if (! dcMerchantsPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "dcMerchantsPrefRemoved false");

    if (! bankingAvailablePrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "bankingAvailablePefRemoved false");

    if (! ddAccountsPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "ddAccountsPrefRemoved false");

    if (! ddAvailablePrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "ddAvailablePrefRemoved false");

    if (! csAccountsPrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "csAccountsPrefRemoved false");

    if (! csAvailablePrefRemoved)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 3, "csAvailablePrefRemoved false");

    // Only the file delete, backup URL, encryption method and activation flag decide success; for
    // example, a missing DEBIT_CARDS key logs a warning yet still allows true.
    return fileDeleted && backupUrlPrefRemoved && encryptionMethodPrefRemoved && appActivatedPrefRemoved;
    } // resetStorage

  /**
   * Writes the hash under HASHED_1_UUID, the key isUuidChanged reads, so a later check with the
   * same UUID reports no change.
   */
  public static void saveHashedUuid (
      final boolean trace,
      final String theCurrentUUID,
      final PreferenceStore preferences,
      final IPlatformAccessor accessor)
    {
    String hashedUUID = KeyUtils.hashWithAlgorithm ("SHA-1", theCurrentUUID);
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 1, "phoneAuthSaveHUUID() called");
    preferences.putString ("HASHED_1_UUID", hashedUUID);
    } // saveHashedUuid

  /**
   * Reads serialNo, ocraKey and counter from data. A missing or mistyped field throws from
   * JSONObject and ends in a false return, as does any failure in KeyUtils.storeKeyData.
   */
  public static boolean saveKeys (
      final boolean trace,
      final String theCurrentUUID,
      final String userPIN,
      final JSONObject data,
      final PlatformAccessorDelegate delegateIface,
      final PreferenceStore preferences,
      final IPlatformAccessor accessor)
    {
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "phoneAuthSaveKeys() called");
    try
      {
      String serial = data.getString ("serialNo");
      String ocraKey = data.getString ("ocraKey");
      // The stored sequence is one past the received counter, e.g. counter 41 is saved as 42.
      int ocraSequence = data.getInt ("counter") + 1;
      KeyUtils.storeKeyData (trace, theCurrentUUID, userPIN, "encryptedTestStorage", serial, ocraKey, ocraSequence, delegateIface, preferences, accessor);
      return true;
      } // try
    catch (Exception ex)
      {
      accessor.logException ("LorvaVia PhoneAuthUtils", "Failed to store data", ex);
      } // exception
    return false;
    } // saveKeys

  public static boolean verifyTwsCallback (final boolean trace, final String callbackLocation,
      final IPlatformAccessor accessor)
    {
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 1, "phoneAuthVerifyTWSCallback() called");
    for (int i=0; i < trustedSchemes.length; i++)
      if (callbackLocation.startsWith (trustedSchemes [i]))
        return true;
    return false;
    } // verifyTwsCallback

  public static boolean verifyTwsChallenge (final boolean trace,
      final String ver1,
      final String hotpSecret,
      final String receivedMac2,
      final IPlatformAccessor accessor
      ) throws NoSuchAlgorithmException
    {
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 1, "phoneAuthVerifyTWSChallenge() called");
    // A null verifier is rejected before any hashing takes place.
    if (receivedMac2 == null)
      {
      if (trace)
        accessor.log2 ("LorvaVia PhoneAuthUtils", 2, " null verifier");
      return false;
      }
    // Keep only the digits of the challenge
    StringBuilder sb = new StringBuilder();
    // Only digit characters survive, so "12-ab 34" becomes "1234"; hex letters A-F are dropped
    // too, so only decimal digits reach hexToBytes.
    for (char ch : ver1.toCharArray())
      if (Character.isDigit (ch))
        sb.append (ch);
    byte[] xChallengeBytes = CryptoUtils.hexToBytes (sb.toString());
    byte[] xAuthSecretBytes = CryptoUtils.hexToBytes (hotpSecret);
    // The challenge bytes are hashed before the secret bytes, so the order matters; upper-casing
    // only changes the trace output, because the final comparison ignores case.
    String hashedChallenge = CryptoUtils2.hashToHex ("SHA-1", new byte[][] { xChallengeBytes, xAuthSecretBytes }).toUpperCase ();
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "  hashed: " + hashedChallenge);
    if (trace)
      accessor.log2 ("LorvaVia PhoneAuthUtils", 2, "verifier: " + receivedMac2);
    return receivedMac2.equalsIgnoreCase (hashedChallenge);
    } // verifyTwsChallenge
  } // ColumnBase
