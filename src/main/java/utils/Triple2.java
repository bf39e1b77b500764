/*
 * Extends PairData with a third final value. toString prints all three values, using the parent's
 * valOne and valTwo fields, under the label "TripleData".
 */
package utils;

public class Triple2<F,S,T> extends PairData<F, S> {

    public final T m_valThree;

    public Triple2(F valOne, S valTwo, T valThree) {
        super(valOne, valTwo);
        m_valThree = valThree;
    }

    public T getThird() {
        return m_valThree;
    }

    @Override
    public String toString() {
        return "TripleData [m_valOne=" + valOne + ", m_valTwo=" + valTwo + ", m_valThree=" + m_valThree + "]";
    }
}
