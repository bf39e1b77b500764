package tasks;

/**
 * A runnable with a name, so that logs and thread dumps tell the tasks apart.
 */
public abstract class NamedRunnable implements Runnable {
    private final String m_name;

    public NamedRunnable(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
