package orders;

/**
 * The message that the order rules carry for the user, e.g. why the order can't be entered.
 */
public class OrderInfo {

    public final String m_message;

    public OrderInfo(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
