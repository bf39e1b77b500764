package orders;

/**
 * Names one field of an order: the key its value has in the order data (see the key constants of
 * {@link Order}), which the server's list of locked fields also uses.
 */
public class FieldKey {
    public final String m_name;

    public FieldKey(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldKey && m_name.equals(((FieldKey) o).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return "FieldKey[" + m_name + "]";
    }
}
