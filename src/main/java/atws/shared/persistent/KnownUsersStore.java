/*
 * Keeps encrypted records of known users, each a list of distinct non-empty string values.
 * addOrMerge folds a new record into the first stored one that shares any value with it, and
 * otherwise appends it.
 */
package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import common.StringHelper;

public class KnownUsersStore extends EncryptedStorage<KnownUsersStore.KnownUser> {

    public KnownUsersStore() {
        super("");
    }

    public void addOrMerge(KnownUser user) {
        KnownUser u = findMatching(user);
        if (u == null) {
            getItems().add(user);
        } else {
            KnownUser.mergeInto(u, user);
        }
    }

    /**
     * Ignores its argument and always returns the same constant.
     */
    @Override
    public String deriveKey(String deviceEncodedValue) {
        return "KnownUsersStorage";
    }

    @Override
    public KnownUser fromFields(List<String> fields) {
        return new KnownUser(fields);
    }

    @Override
    public List<String> toFields(KnownUser item) {
        return new ArrayList<String>(item.getValues());
    }

    /**
     * The outer loop walks the candidate's values in order, so the match is found through its
     * earliest value that any stored user holds, not through the earliest stored user. Empty
     * values never match.
     */
    public KnownUser findMatching(KnownUser u) {
        List<KnownUser> users = getItems();
        for (String v : u.getValues()) {
            for (KnownUser existing : users) {
                if (existing.containsValue(v)) {
                    return existing;
                }
            }
        }
        return null;
    }

    public static class KnownUser {

        public final List<String> values = new ArrayList<String>();

        /**
         * Drops empty and repeated values, so ["a","","a","b"] becomes ["a","b"].
         */
        public KnownUser(List<String> values) {
            for (String data : values) {
                addValue(data);
            }
        }

        /**
         * Adds the value as given, without the empty check that addValue applies.
         */
        public KnownUser(String value) {
            values.add(value);
        }

        public static void mergeInto(KnownUser target, KnownUser source) {
            target.mergeFrom(source);
        }

        /**
         * Ignores empty values and values already present, which keeps the list duplicate-free.
         */
        public void addValue(String value) {
            if (StringHelper.isNotEmpty(value) && !values.contains(value)) {
                values.add(value);
            }
        }

        public final void mergeFrom(KnownUser u) {
            for (String v : u.getValues()) {
                addValue(v);
            }
        }

        public boolean containsValue(String value) {
            return StringHelper.isNotEmpty(value) && values.contains(value);
        }

        public Collection<String> getValues() {
            return values;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
