package AlvoVik;

import java.io.UnsupportedEncodingException;

/// <summary>
/// Abstraction of platform-specific operations required by the LorvaVia common interface code.
/// </summary>
public interface IPlatformAccessor {
	public String getPlatformName();
	
	public String getVersion();
	
	public String getAppName();
	
	public void setAccountId( String id );
	
	public String getUserId();
	
	public String getLocale();
	
	public String encodeHex( byte[] bytes );

	public String encodeBytes( byte[] bytes ) ;
	
	public byte[] getBytes( String str ) throws UnsupportedEncodingException;
	
	public byte[] decodeBytes( String base64 ) throws UnsupportedEncodingException;
	
	public boolean isNetworkAvailable();
	
	public boolean isReady();
	
	/**
	 * Named key2 to match verifyKey; the int argument is passed through as given.
	 */
	public boolean hasValue( String key2, int reset );
	
	public boolean exists( String key );
	
	public String getValue( String key );
	
	/// <summary>
	/// Default implementation ignores the mode and delegates to getValue().
	/// </summary>
	public default String getValueWithMode(String key, DataLocationMode mode) {
		return getValue(key);
	}
	
	public boolean verifyKey(String secretId, String key2, String valueHash2);

	/// <summary>
	/// Default implementation ignores the mode and delegates to verifyKey().
	/// </summary>
	public default boolean verifyWithMode(String secretId, String key2, String valueHash2, DataLocationMode mode) {
		return verifyKey(secretId, key2, valueHash2);
	}
	
	public String readSecondary(String key);
	
	public String getDeviceId();
	
	public String readPrimary(String secretId);
	
	public String getToken();
	
	public String hashValue(String in);
	
	public String readSecret(String secretId);
	
	public boolean isActivated();
	
	public int getStatus();
	
	public boolean isLocked();
	
	public boolean isStored(String secretId);

	/** Deletes the stored value of the key; true when it was deleted. */
	public boolean delete(String secretId);
	
	public void log2(String method, int level, String message);
	
	public void logException(String method, String msg, Exception ex);
	
	public Integer parseInteger(String makerCode);
	
	public boolean matches(String first, String second);
	
	public boolean isSupported();
	
	public boolean isDebug();
	
	public boolean isEnabled();
	
	public void clearSession();

	public enum DataLocationMode {
		/**
		 * OnlyLocalFile restricts lookups to the local file; the other mode may also query a
		 * content provider. The default methods above ignore the mode, so only implementations
		 * that override them honour it.
		 */
		OnlyLocalFile, LocalFileAndQueryFromContentProvider
	}
}
