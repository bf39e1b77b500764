/*
 * Maps the recurring investment frequency codes sent by the server to enum constants, each of
 * which supplies its own localized label through displayName from the app's string resources.
 * getByCodeName is the way in from parsed data, and TorviTec uses it when reading the frequency
 * field.
 */
package atws.shared.torvitec;

import java.util.Arrays;

import app.ids.StringIds;

import app.resources.AndroidResources;

import app.text.CommonUtils2;

public enum RecurringInvFrequency {
    DAILY("DAILY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_DAILY);
        }
    },
    WEEKLY("WEEKLY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_WEEKLY);
        }
    },
    BIWEEKLY("BIWEEKLY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_BIWEEKLY);
        }
    },
    MONTHLY("MONTHLY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_MONTHLY);
        }
    },
    QUARTERLY("QUARTERLY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_QUARTERLY);
        }
    },
    SEMIANNUAL("SEMIANNUAL") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_SEMIANNUAL);
        }
    },
    YEARLY("YEARLY") {
        @Override
        public String displayName() {
            return AndroidResources.getString(StringIds.FREQUENCY_YEARLY);
        }
    };

    private final String codeName;

    RecurringInvFrequency(String codeName) {
        this.codeName = codeName;
    }

    public abstract String displayName();

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument, or null when none does, so an unknown code such as "HOURLY" yields null instead of
     * an exception and callers must handle that.
     */
    public static RecurringInvFrequency getByCodeName(String codeName) {
        return Arrays.stream(RecurringInvFrequency.values())
                .filter(value -> CommonUtils2.equalStrings(codeName, value.codeName))
                .findFirst()
                .orElse(null);
    }
}
