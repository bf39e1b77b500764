/*
 * Holds two values in public final fields assigned once by the constructor; the getters return
 * them, and toString prints both inside brackets.
 */
package utils;

import java.io.Serializable;

/**
 * Simple immutable pair data.
 */
public class PairData<F, S> implements Serializable {
    public final F valOne;
    public final S valTwo;

    public PairData(F i_valOne, S i_valTwo) {
        valOne = i_valOne;
        valTwo = i_valTwo;
    }

    public F getValOne() {
        return valOne;
    }

    public S getValTwo() {
        return valTwo;
    }

    @Override
    public String toString() {
        return "PairData [m_valOne=" + valOne + ", m_valTwo=" + valTwo + "]";
    }
}
