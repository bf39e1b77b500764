package orders;

/**
 * Allocation settings of an order for an advisor account.
 */
public final class Allocations {

    private Allocations() {
    }

    /**
     * A named allocation profile of the advisor; order rules may limit the quantity allowed under
     * it.
     */
    public static class Profile {
        private final String m_name;

        public Profile(String name) {
            m_name = name;
        }

        public String name() {
            return m_name;
        }
    }
}
