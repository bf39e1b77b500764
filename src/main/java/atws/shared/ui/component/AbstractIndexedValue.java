/*
 * Holds a wheel's current index in one public field that the getter and setter read and write
 * directly.
 */
package atws.shared.ui.component;

public abstract class AbstractIndexedValue implements WheelAdapter {

    public int m_index = 0;

    @Override
    public int getCurrentIndex() {
        return m_index;
    }

    @Override
    public void setCurrentIndex(int index) {
        m_index = index;
    }

}
