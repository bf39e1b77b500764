/*
 * Callback that receives a wheel together with a selected position and value.
 */
package atws.shared.ui.component;

public interface OnValueSelectedListener {

    void onValueSelected(WheelView wheel, int position, int value);
}
