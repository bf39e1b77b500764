package dispatch;

/**
 * The sort key of a prioritized task: of two tasks, the one whose key has the lower sequence
 * number comes first.
 */
public class ConidExchange<T> {
    private final long m_sequence;

    public ConidExchange(long sequence) {
        m_sequence = sequence;
    }

    public long sequence() {
        return m_sequence;
    }
}
