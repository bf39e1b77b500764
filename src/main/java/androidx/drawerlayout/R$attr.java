/*
 * Declares a single int constant identifying the drawer layout style attribute.
 */
package androidx.drawerlayout;

public final class R$attr
{
  public static final int drawerLayoutStyle = 2130969139;
}
