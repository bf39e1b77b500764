package com.connection.auth2;

/**
 * A range of values that an authentication step accepts, from low to high.
 */
public class TifItem {
    private final int m_low;
    private final int m_high;

    public TifItem(int low, int high) {
        m_low = low;
        m_high = high;
    }

    public int getLow() {
        return m_low;
    }

    public int getHigh() {
        return m_high;
    }
}
