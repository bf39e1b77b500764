package orders;

/**
 * A compliance notice that the order rules carry: its text is shown to the user before the order
 * is sent, and its id goes with the order to tell that the user saw it.
 */
public class OrderNotice {

    public final String m_noticeId;
    public final String m_text;

    public OrderNotice(String noticeId, String text) {
        m_noticeId = noticeId;
        m_text = text;
    }

    public String getNoticeId() {
        return m_noticeId;
    }

    public String getText() {
        return m_text;
    }
}
