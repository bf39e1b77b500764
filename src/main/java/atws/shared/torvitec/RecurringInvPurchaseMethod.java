/*
 * Maps the server's purchase method codes "SHARES" and "CASH" to constants; getByCodeName returns
 * null for any other code, so the parsed TorviTec field can be null.
 */
package atws.shared.torvitec;

import java.util.Arrays;

import app.text.CommonUtils2;

public enum RecurringInvPurchaseMethod {
    SHARES("SHARES"), CASH("CASH");

    private final String codeName;

    RecurringInvPurchaseMethod(String codeName) {
        this.codeName = codeName;
    }

    public static RecurringInvPurchaseMethod getByCodeName(String codeName) {
        return Arrays.stream(RecurringInvPurchaseMethod.values())
                .filter(value -> CommonUtils2.equalStrings(codeName, value.codeName))
                .findFirst()
                .orElse(null);
    }
}
