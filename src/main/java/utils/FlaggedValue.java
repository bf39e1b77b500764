/*
 * Mutable holder of a name, a text value and a boolean flag; the shorter constructors call the
 * three-argument one, leaving value null and flag false when they are not given.
 */
package utils;

public class FlaggedValue {
  public String name;
  public String value;

  public boolean flag;

  public FlaggedValue( String name ) {
    this( name, null, false );
  }

  public String getValue() {
    return value;
  }

  public void setFlag( boolean flag ) {
    this.flag = flag;
  }

  public boolean isFlag() {
    return flag;
  }

  public String getName() {
    return name;
  }

  public FlaggedValue( String name, String value ) {
    this( name, value, false );
  }

  public FlaggedValue( String name, String value, boolean flag ) {
    this.name = name;
    this.value = value;
    this.flag = flag;
  }
}
