/*
 * VectorList whose elements are expected to be strings; getString and toStringArray cast each
 * element, so a non-String added through inherited methods makes them throw ClassCastException.
 */
package utils;

public class StringList extends VectorList {
  
  public void addString( String str ) {
    addElement( str );
  }  
             
  public String getString( int index ) {
    return (String)elementAt( index );
  }
  
  public String[] toStringArray() {
    final int size = size();
    final String[] array = new String[ size ];
    for( int i = 0; i < size; ++i ) {
      array[ i ] = getString( i );
    }
    return array;    
  }  
  
  public StringList() {
  }
  
  public StringList( int size ) {
    super( size );
  }
  
  public StringList( String[] strings ) {
    super( strings );
  }
}
