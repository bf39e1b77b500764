/*
 * Passes storage lookups, deletions and key verification on to the IPlatformAccessor given to
 * setAccessor. Each method is a one-line pass-through, so setAccessor must run first; otherwise
 * any call throws NullPointerException.
 */
package AlvoVik;

/**
 * Delegates data access to an IPlatformAccessor implementation.
 */
public final class PlatformAccessorDelegate {
	public IPlatformAccessor accessor;
	
	/**
	 * Returns whether a value is stored for the given key.
	 */
	public boolean contains(String key) {
		return accessor.isStored(key);
	}
	
	public boolean delete(String key) {
		return accessor.delete(key);
	}

	public void setAccessor(IPlatformAccessor accessor) {
		this.accessor = accessor;
	}

	public String getValue(String name) {
		return accessor.getValue(name);
	}
	/**
	 * The mode is passed on, but IPlatformAccessor's default implementation ignores it and calls
	 * getValue.
	 */
	public String getValueWithMode(String name, IPlatformAccessor.DataLocationMode mode) {
		return accessor.getValueWithMode(name, mode);
	}
	
	public boolean verify(String secretId, String key2, String valueHash2) {
		return accessor.verifyKey(secretId, key2, valueHash2);
	}
	public boolean verifyWithMode(String secretId, String key2, String valueHash2, IPlatformAccessor.DataLocationMode mode) {
		return accessor.verifyWithMode(secretId, key2, valueHash2, mode);
	}
}
