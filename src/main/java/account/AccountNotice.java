/*
 * Models an account notice as a condition, title and subtitle, and decides which notice applies.
 * Three ErrorReporter switches take precedence. Disabled yields null, while help or warning yields
 * a fixed default before any data is read. Otherwise the notice is parsed from JSON text, either
 * from the ACCOUNT_NOTICE field of a message or from a value nested under a key.
 */
package account;

import app.message.FixMessage;
import app.text.tags.FixTags;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.ErrorReporter;

/**
 * Notice shown for an account, parsed from JSON data.
 */
public class AccountNotice {

    /**
     * These three reporters are only read through isEnabled(true) in the is...Notice methods
     * below.
     */
    public static final ErrorReporter helpNotice = new ErrorReporter("Force Excess Liquidity Help");

    public static final ErrorReporter warningNotice = new ErrorReporter("Force Excess Liquidity Warning");

    public static final ErrorReporter disabledNotice = new ErrorReporter("Force Excess Liquidity Disabled");

    // Notice condition
    public final int condition;
    public final String title;
    public final String subtitle;

    public AccountNotice(int condition, String title, String subtitle) {
        this.condition = condition;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getCondition() {
        return condition;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * A plain-text notice: condition 1, the text as title and an empty subtitle.
     */
    public static AccountNotice ofText(String s) {
        return new AccountNotice(1,s,"");
    }

    /**
     * finds the notice for the given message
     */
    public static AccountNotice findNotice(FixMessage notice) {
        // Disabled is checked first, so it overrides a forced help or warning notice.
        if (isDisabledNotice()) {
            return null;
        }
        // Because a forced default returns here, the message's field is never read while help or
        // warning is on.
        AccountNotice help = findDefaultNotice();
        if (help != null) {
            return help;
        }
        if (notice != null) {
            final String populated = FixTags.ACCOUNT_NOTICE.getFrom(notice);
            if (populated != null) {
                // A null key means the notice fields are read from the top-level JSON object.
                return parseNotice(populated, null);
            }
        }
        return null;
    }

    /**
     * parse notice from the specific string
     *
     * @param populated string with the json data type
     * @param key       key that contains the notice
     */
    public static AccountNotice parseNotice(String populated, String key) {
        AccountNotice define = findDefaultNotice();
        if (define != null) {
            return define;
        }
        // Null or blank input gives null without parsing.
        if (CommonUtils2.hasText(populated)) {
            try {
                JSONObject c = new JSONObject(populated);
                if (key != null) {
                    if (c.has(key)) {
                        // The value under the key must itself be JSON text. For example,
                        // {"n":"{\"condition\":2}"} with key "n" gives condition 2.
                        c = new JSONObject(c.getString(key));
                    } else {
                        return null;
                    }
                }
                // A missing condition defaults to 0. The title comes from the "sp" member, and a
                // missing title or subtitle stays null.
                final int condition = c.optInt("condition", 0);
                final String title = c.optString("sp", null);
                final String subtitle = c.optString("subtitle", null);
                return new AccountNotice(condition, title, subtitle);
            } catch (JSONException e) {
                // Malformed JSON gives null. The exception is logged only when extended logging is
                // on.
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logException(e);
                }
            }
        }
        return null;
    }

    public static boolean isDisabledNotice() {
        return disabledNotice.isEnabled(true);
    }

    public static boolean isHelpNotice() {
        return helpNotice.isEnabled(true);
    }

    public static boolean isWarningNotice() {
        return warningNotice.isEnabled(true);
    }

    /**
     * default notice on this stage
     */
    public static AccountNotice findDefaultNotice() {
        // Help is checked before warning, so when both are on the result has condition 1.
        if (isHelpNotice()) {
            return new AccountNotice(1, "af.el", null);
        }
        if (isWarningNotice()) {
            return new AccountNotice(2, "af.el", null);
        }
        return null;
    }

    /**
     * Equality covers all three fields, matching hashCode, so equal notices hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccountNotice that = (AccountNotice) o;
        return condition == that.condition && Objects.equals(title, that.title) && Objects.equals(subtitle, that.subtitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(condition, title, subtitle);
    }
}
