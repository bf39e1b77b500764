package atws.shared.persistent;

/**
 * The built-in contract details sections kept in the settings: each by its section id (the one
 * of its CdSection) and its caption.
 */
public enum SectionDescriptor {
    ASX_DATA("asx", atws.app.R.string.ASX_BUTTON),
    ORDERS("orders", atws.app.R.string.ORDERS_VIEW),
    RELATED_POSITIONS("related_positions", atws.app.R.string.RELATED_POSITIONS);

    private final String m_id;
    private final int m_captionResId;

    SectionDescriptor(String id, int captionResId) {
        m_id = id;
        m_captionResId = captionResId;
    }

    public String getId() {
        return m_id;
    }

    public int getCaptionResId() {
        return m_captionResId;
    }
}
