/*
 * Single-method contract for objects that can be told to refresh.
 */
package atws.activity.base;

public interface Refreshable {

    void refresh();

}
