package uportfolio;

/**
 * The kinds of portfolio subscription, each with the message type of its updates.
 */
public enum UPortfolioType {
    COMMON("U"),
    COMMON_FOREX("UF"),
    TOTALS_ONLY("UT"),
    OPTION_EXERCISE("UE");

    private final String m_messageType;

    UPortfolioType(String messageType) {
        m_messageType = messageType;
    }

    public String messageType() {
        return m_messageType;
    }

    public static boolean isUPortfolioType(String messageType) {
        for (UPortfolioType type : values()) {
            if (type.m_messageType.equals(messageType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPortfolioTotalsOnlyType(String messageType) {
        return TOTALS_ONLY.m_messageType.equals(messageType);
    }

    public static boolean isOptionExerciseType(String messageType) {
        return OPTION_EXERCISE.m_messageType.equals(messageType);
    }
}
