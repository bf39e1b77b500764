/*
 * Forwards each preference read, write and removal to the IPlatformAccessor held in accessor and
 * keeps no values of its own. setAccessor must be called first, because until then accessor is
 * null and every other method throws NullPointerException.
 */
package lorvavia.core;

import AlvoVik.IPlatformAccessor;

/**
 * Implements a platform-independent view of the application's storage.
 */
public final class PreferenceStore
  {
  public IPlatformAccessor accessor;

  ///////////////////////////
  // delegate to platform  //
  ///////////////////////////
  public Integer getInteger (final String key)
    {
    return accessor.parseInteger (key);
    } // getInteger

  public String getString (final String key)
    {
    return accessor.hashValue (key);
    } // getString

    public void setAccessor (final IPlatformAccessor accInterface)
    {
    accessor = accInterface;
    } // setAccessor

  /**
   * Returns whatever accessor.exists reports for the key; ColumnBase treats that result as whether
   * the removal succeeded.
   */
  public boolean remove (final String key)
    {
    return accessor.exists (key);
    } // remove

  public void putInt (final String key, final int value)
    {
    accessor.hasValue (key, value);
    } // putInt

  public void putString (final String key, final String value)
    {
    accessor.matches (key, value);
    } // putString
  }
