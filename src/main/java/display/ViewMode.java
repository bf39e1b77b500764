package display;

import app.requests.Bulletin;

/**
 * Remembers the newest bulletin the user has read: bulletins with a higher server id are still
 * shown. The id is kept as text so that it can be persisted as is; an empty text means none read.
 */
public class ViewMode {
    private String m_id;

    public ViewMode(String id) {
        m_id = id == null ? "" : id;
    }

    public String getId() {
        return m_id;
    }

    private int lastReadId() {
        try {
            return m_id.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(m_id);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public boolean isVisible(Bulletin bulletin) {
        Integer id = bulletin.getId();
        return id != null && id.intValue() > lastReadId();
    }

    /**
     * A bulletin newer than the last read one becomes the last read one.
     */
    public boolean isAcknowledgeable(Bulletin bulletin) {
        if (!isVisible(bulletin)) {
            return false;
        }
        m_id = String.valueOf(bulletin.getId());
        return true;
    }

    public void reset() {
        m_id = "";
    }

    @Override
    public String toString() {
        return "ViewMode[lastRead=" + m_id + "]";
    }
}
