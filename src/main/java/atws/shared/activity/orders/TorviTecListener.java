/*
 * Lets implementers receive a record through updateTorviTec; by default the call does nothing.
 */
package atws.shared.activity.orders;

import control.Record;

public interface TorviTecListener {

    default void updateTorviTec(Record record) {}
}
