/*
 * Vector of untyped elements whose list methods are routed to Vector's element methods: add goes
 * to addElement or insertElementAt, get to elementAt, remove to removeElement, and toArray to
 * copyInto. The copy and array constructors set the capacity to the source length before adding
 * each element in order.
 */
package utils;

import java.util.Vector;

/**
 * Vector subclass with a few list convenience helpers.
 *
 */
@Deprecated
public class VectorList extends Vector {

  public void addAllFrom( VectorList vector ) {
    final int size = vector.size();
    for( int i = 0; i < size; ++i ) {
      addElement( vector.elementAt( i ) );
    }
  }
  
  public boolean add( Object element ) {
    addElement( element );
    return true;
  }

  public int indexOfFiltered( Predicate2 p ) {
    return ListFilter.indexOfMatching( this, p );
  }

  public Object get( int i ) {
    return elementAt( i );
  }

  public boolean remove( Object object ) {
    return removeElement( object );
  }

  public Object[] toArray() {
    final Object[] result = new Object[ size() ];
    copyInto( result );
    return result;
  }

  /**
   * Each element is followed by '|', so elements a and b give a|b|; an empty list gives an empty
   * string.
   */
  public synchronized String toString() {
    if( size() == 0 ) {
      return "";
    }
    
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < size(); i++ ) {
      sb.append( elementAt( i ) );
      sb.append( "|" );
    }
    return sb.toString();
  }
  public VectorList() {
  }

  public VectorList( int size ) {
    super( size );
  }

  public void add( int i , Object element ) {
    insertElementAt( element, i );
  }

  public VectorList( VectorList vector ) {
    super( vector.size() );
    addAllFrom( vector );
  }

  public Object[] toArray( Object[] arr ) {
    return super.toArray( arr );
  }

  public VectorList( Object[] arr ) {
    super( arr.length );
    for( Object anArr : arr ) addElement( anArr );
  }  
}
