/*
 * A single-method predicate: accept reports whether an item of type T is kept.
 */
package atws.shared.ui.table;

public interface Filter2<T> {
    boolean accept(T item);
}
