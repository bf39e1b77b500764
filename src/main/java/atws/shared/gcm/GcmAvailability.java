package atws.shared.gcm;

/**
 * Whether push messaging can be used on the device, and why not.
 */
public enum GcmAvailability {
    AVAILABLE(true), CONNECTIVITY_ISSUE(false), INVALID_GPS(false), INTERNAL_ISSUE(false);

    private final boolean m_available;

    GcmAvailability(boolean available) {
        m_available = available;
    }

    public boolean available() {
        return m_available;
    }

    /**
     * The availability for a result code of the play services check: 0 is success; 1, 2, 3, 9
     * and 18 (services missing, outdated, disabled, invalid or updating) need valid services; 7
     * is a network error; anything else is an internal issue.
     */
    public static GcmAvailability getByResultCode(int resultCode) {
        switch (resultCode) {
            case 0:
                return AVAILABLE;
            case 1:
            case 2:
            case 3:
            case 9:
            case 18:
                return INVALID_GPS;
            case 7:
                return CONNECTIVITY_ISSUE;
            default:
                return INTERNAL_ISSUE;
        }
    }
}
