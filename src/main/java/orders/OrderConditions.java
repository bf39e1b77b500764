package orders;

/**
 * The conditions of an order as the order rules carry them: whether the user may still modify
 * them.
 */
public class OrderConditions {

    public final boolean m_modifiable;

    public OrderConditions(boolean modifiable) {
        m_modifiable = modifiable;
    }

    public boolean isModifiable() {
        return m_modifiable;
    }
}
