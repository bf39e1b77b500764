/*
 * Keeps a list of AccountValues updated from text split by GS into records and each record by RS
 * into key=value pairs. A record with an "s" key starts a snapshot and replaces the whole list.
 * New ids are created only after such a record earlier in the same call. Records for unknown ids
 * before that point are skipped, with one warning logged per call.
 */
package portfolio;

import com.connection.fix.FixUtils;
import control.Control;
import control.Record;
import utils.CommonUtils2;
import utils.Predicate2;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PositionList {
    public boolean hasError;
    /**
     * A snapshot assigns a new list rather than clearing this one, so code already iterating the
     * old list keeps seeing the old entries.
     */
    public CopyOnWriteArrayList<AccountValues> positions = new CopyOnWriteArrayList<>();

    public AccountValues findFirstSelected() {
        Iterator<AccountValues> it = this.positions.iterator();
        while (it.hasNext()) {
            AccountValues next = it.next();
            if (next.isQualified()) {
                return next;
            }
        }
        return null;
    }

    public AccountValues findFirstPending() {
        Iterator<AccountValues> it = this.positions.iterator();
        while (it.hasNext()) {
            AccountValues next = it.next();
            if (next.isTotals()) {
                return next;
            }
        }
        return null;
    }

    public void applyUpdate(String str) {
        // z marks that the skip warning was already logged in this call; z2 marks that a snapshot
        // record was seen in this call, so a snapshot from an earlier call does not count.
        boolean z = false;
        boolean z2 = false;
        for (String str3 : StringUtils.split(str, FixUtils.GS_STRING)) {
            Map<String, String> parseKeyValues = parseKeyValues(str3);
            // an "s" key starts a new snapshot and replaces the current entries
            if (parseKeyValues.containsKey("s")) {
                this.positions = new CopyOnWriteArrayList<>();
                // Only the exact value "1" sets the error; any other value, or a missing key,
                // clears it.
                this.hasError = "1".equals(parseKeyValues.get("err"));
                z2 = true;
            }
            String str4 = parseKeyValues.get("id");
            if (CommonUtils2.isNotEmpty(str4)) {
                AccountValues findById = findById(str4);
                if (findById == null) {
                    if (z2) {
                        AccountValues accountValues = new AccountValues();
                        accountValues.setAccountId(str4);
                        this.positions.add(accountValues);
                        findById = accountValues;
                    } else if (!z) {
                        CommonUtils2.logWarning("waiting for snapshot. partition update skipped: " + str);
                        z = true;
                    }
                }
                if (findById != null) {
                    // Known entries get the values whether or not a snapshot was seen; a record
                    // without an "id" is ignored apart from its snapshot effect.
                    findById.applyValues(parseKeyValues);
                }
            }
        }
    }

    public List<AccountValues> filter(Predicate2<AccountValues> predicate2) {
        ArrayList arrayList = new ArrayList();
        Iterator<AccountValues> it = this.positions.iterator();
        while (it.hasNext()) {
            AccountValues next = it.next();
            if (predicate2.accept(next)) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public List<AccountValues> getOpenPositions() {
        ArrayList arrayList = new ArrayList();
        Iterator<AccountValues> it = this.positions.iterator();
        while (it.hasNext()) {
            AccountValues next = it.next();
            if (!next.isTotals()) {
                String defaultCode = next.getDefaultCode();
                // The comparison is on text, so a default code of "0" is excluded but "0.0" counts
                // as open.
                if (CommonUtils2.isNotEmpty(defaultCode) && !CommonUtils2.equalStrings(defaultCode, "0")) {
                    arrayList.add(next);
                }
            }
        }
        return arrayList;
    }

    public boolean isEmpty() {
        return this.positions.isEmpty();
    }

    /** The values of the portfolio's (first) account; null while the list is empty. */
    public AccountValues getAccountValues() {
        return this.positions.isEmpty() ? null : this.positions.get(0);
    }

    public AccountValues findById(String str) {
        return PositionList.findByKey(this.positions, str);
    }

    public boolean getHasError() {
        return this.hasError;
    }

    public static Map<String, String> parseKeyValues(String str) {
        HashMap hashMap = new HashMap();
        for (String str2 : StringUtils.split(str, FixUtils.RS_STRING)) {
            List<String> split = StringUtils.split(str2, "=");
            // The key is the text before the first '=' and the value is everything after it, so
            // "a=b=c" gives key "a" and value "b=c", while a part with no '=' maps to "". When a
            // key repeats, the later part wins.
            hashMap.put(split.get(0), split.size() > 1 ? str2.substring(str2.indexOf('=') + 1) : "");
        }
        return hashMap;
    }

    public static AccountValues findByKey(List<AccountValues> list, String str) {
        for (AccountValues accountValues : list) {
            // A linear scan that returns the first entry whose id matches exactly.
            if (accountValues.getAccountId().equals(str)) {
                return accountValues;
            }
        }
        return null;
    }

    public static boolean isSupported(Record record) {
        if (Control.getInstance().getAllowedFeatures().isPositionsEnabled()) {
            // Uses the record portfolio's open positions; the feature check is repeated inside
            // isSupportedPositions.
            return isSupportedPositions(record.getPortfolio().getOpenPositions());
        }
        return false;
    }

    public static boolean hasItems(List<AccountValues> list) {
        return !CommonUtils2.isEmptyCollection(list);
    }

    public static boolean isSupportedPositions(List<AccountValues> list) {
        return Control.getInstance().getAllowedFeatures().isPositionsEnabled() && !CommonUtils2.isEmptyCollection(list);
    }
}
