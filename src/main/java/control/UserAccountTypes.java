package control;

import utils.StringUtils;
import utils.CommonUtils2;

public class UserAccountTypes {
    public volatile long m_flags;
    public boolean m_idle;
    public boolean m_hasRequests;
    /** No message of the code carries it yet; false until one does. */
    public boolean m_busy;
    /** No message of the code carries it yet; false until one does. */
    public boolean m_singleCap;
    /** No message of the code carries it yet; false until one does. */
    public boolean m_restricted;
    /** No message of the code carries it yet; false until one does. */
    public boolean m_enabled;

    public boolean isSingleCap() {
        return m_singleCap;
    }

    public boolean isRestricted() {
        return m_restricted;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public boolean isDemo() {
        return hasFlag(2L);
    }

    public boolean isFinancialAdvisor() {
        return hasFlag(4L);
    }

    public boolean isSubModel() {
        return hasFlag(16L);
    }

    public boolean isMultipleAccount() {
        return hasFlag(8L);
    }

    public boolean isProdLike() {
        return hasFlag(1L);
    }

    /**
     * Checks that all bits of flag are set, so a combined mask is true only if every bit is
     * present.
     */
    public final boolean hasFlag(long flag) {
        return (m_flags & flag) == flag;
    }

    public boolean isIdle() {
        return m_idle;
    }

    public boolean hasRequests() {
        return m_hasRequests;
    }

    public boolean isBusy() {
        return m_busy;
    }

    /** No account type flag is set. */
    public boolean isEmpty() {
        return m_flags == 0;
    }

    public void clear() {
        m_flags = 0;
    }

    /**
     * Input is a decimal bit mask, for example "6" means demo and financial advisor. Empty or
     * non-numeric input clears all flags.
     */
    public void parse(String userAccountTypes) {
        if (StringUtils.isEmptyText(userAccountTypes)) {
            clear();
        } else {
            try {
                m_flags = Long.parseLong(userAccountTypes);
            } catch (NumberFormatException e) {
                CommonUtils2.logErrorMessage("Unable to parse UserAccountTypes:" + userAccountTypes + "; Setting to 0");
                clear();
            }
        }
        CommonUtils2.logMessageWithFlag(toString(), true);
    }

    @Override
    public String toString() {
        // Names appear in a fixed bit order, comma-separated, for example
        // "UserAccountTypes:Demo,FA(Financial Advisor)".
        StringBuilder sb = new StringBuilder();
        if (isProdLike()) {
            sb.append("Prod-like paper");
        }
        if (isDemo()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Demo");
        }
        if (isFinancialAdvisor()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("FA(Financial Advisor)");
        }
        if (isMultipleAccount()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Multiple-account");
        }
        if (isSubModel()) {
            sb.append(sb.length() > 0 ? "," : "");
            sb.append("Sub-Model enabled");
        }
        return "UserAccountTypes:" + sb.toString();
    }
}
