package orders;

/**
 * Some object on his place in array.
 */
public class IndexedValue {
  public final String value;
  public final int index;


  public IndexedValue(int index, String value) {
    this.index = index;
    this.value = value;
  }

  public int getIndex() {
    return index;
  }
}
