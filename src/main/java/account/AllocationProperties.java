/*
 * Holds an account's allocation properties bitmask, a separate flags bitmask and its default
 * allocation method, and builds these from delimited strings. applyAllocationProperties parses a
 * properties list and an optional methods list, then gives each account a new instance by
 * position. applyAllocations replaces only the default method, carrying over an existing
 * instance's properties and flags. A bit test on either mask is true only when every bit of the
 * mask is set.
 */
package account;

import com.connection.fix.FixUtils;

import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;

public class AllocationProperties {

    /**
     * Flag bits kept apart from m_properties; public and mutable, tested by hasFlagBits and copied
     * into the new instance by applyAllocations.
     */
    public long m_flags;

    private boolean m_restriction;

    /** No message of the code carries it yet; false until one does. */
    private boolean m_closePositionAllowed;

    /**
     * Fixed at construction; after that only the flags can change.
     */
    public final long m_properties;

    /**
     * Null when the one-argument constructor is used.
     */
    public final AllocationMethods m_defaultMethod;

    public AllocationProperties(long properties) {
        this(properties, null);
    }

    // Assigns to each account its allocation properties (and default methods, when given)
    public static void applyAllocationProperties(List<AllocationAccount> accounts, String properties, String methods) {
        Long[] propertiesList = parseProperties(properties);
        // Lists are matched by position, so a length mismatch logs and returns before any account
        // is changed; for example, three accounts and two properties leave all three untouched.
        if (accounts.size() != propertiesList.length) {
            CommonUtils2.logErrorMessage("Allocation Properties list does not match Accounts list!: " + Arrays.asList(propertiesList)
                    + "<->" + accounts);
            return;
        }
        boolean hasMethods = CommonUtils2.hasText(methods);
        int i = 0;
        if (hasMethods) {
            AllocationMethods[] methodsList = parseAllocationMethods(methods);
            // Checked before either loop runs, so either every account is updated or none is.
            if (methodsList.length != propertiesList.length) {
                CommonUtils2.logErrorMessage("Default Allocation Methods list does not match Allocation Properties list!: "
                        + Arrays.asList(methodsList) + "<->" + Arrays.asList(propertiesList));
                return;
            }
            for (; i < accounts.size(); i++) {
                accounts.get(i).setAllocationDetails(new AllocationProperties(propertiesList[i].longValue(), methodsList[i]));
            }
        } else {
            for (; i < accounts.size(); i++) {
                accounts.get(i).setAllocationDetails(new AllocationProperties(propertiesList[i].longValue()));
            }
        }
    }

    /**
     * Assigns to each account (of the group, when named) its default allocation method from the
     * methods list, one per account in order, keeping the account's allocation properties and flags.
     */
    public static void applyAllocations(List<AllocationAccount> accounts, String methods, String groupName) {
        AllocationMethods[] methodsList = parseAllocationMethods(methods);
        if (methodsList.length != accounts.size()) {
            CommonUtils2.logErrorMessage("Default Allocation Methods list does not match Accounts list"
                    + (groupName != null ? " of group " + groupName : "") + "!: " + Arrays.asList(methodsList) + "<->" + accounts);
            return;
        }
        for (int i = 0; i < accounts.size(); i++) {
            AllocationAccount account = accounts.get(i);
            AllocationProperties current = account.getAllocationDetails();
            // With no earlier instance, the properties default to 0 and the flags stay 0, so
            // isActive is true and every property test with a nonzero mask is false.
            AllocationProperties details = new AllocationProperties(current != null ? current.m_properties : 0L, methodsList[i]);
            if (current != null) {
                details.setFlags(current.m_flags);
            }
            account.setAllocationDetails(details);
        }
    }

    public static AllocationMethods[] parseAllocationMethods(String methods) {
        String[] parts = methods.split(FixUtils.RS_STRING);
        AllocationMethods[] result = new AllocationMethods[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only the first character of each part is used as the key, so each part must be
            // non-empty or charAt throws.
            result[i] = AllocationMethods.findByKey(parts[i].charAt(0));
        }
        return result;
    }

    public static Long[] parseProperties(String properties) {
        String[] parts = properties.split("\u001e");
        int length = parts.length;
        Long[] result = new Long[length];
        for (int i = 0; i < length; i++) {
            // Each part must be a decimal long or parseLong throws NumberFormatException; an empty
            // input splits into one empty part and fails here.
            result[i] = Long.parseLong(parts[i]);
        }
        return result;
    }

    public void setFlags(long flags) {
        this.m_flags = flags;
    }

    public boolean hasRestriction() {
        return m_restriction;
    }

    public boolean isClosePositionAllowed() {
        return m_closePositionAllowed;
    }

    /** An account is active unless its properties mark it inactive (AllocationAccount.isInactive). */
    public boolean isActive() {
        return !hasPropertyBit16();
    }

    public AllocationMethods defaultMethod() {
        return m_defaultMethod;
    }

    public boolean hasPropertyBit2() {
        return hasPropertyBits(2L);
    }

    public final boolean hasFlagBits(int bits) {
        long flags = this.m_flags;
        // The int is widened to long before masking; for example, bits 6 with flags 5 gives 5 & 6
        // = 4, which is not 6, so the result is false.
        long mask = bits;
        return (flags & mask) == mask;
    }

    public boolean hasPropertyBit1() {
        return hasPropertyBits(1L);
    }

    public boolean hasFlagBit1() {
        return hasFlagBits(1);
    }

    public boolean hasFlagBit2() {
        return hasFlagBits(2);
    }

    public final boolean hasPropertyBits(long mask) {
        // Every mask bit must be set: with m_properties 18, mask 16 gives true (so isActive is
        // false) and mask 4 gives false; a zero mask is always true.
        return (m_properties & mask) == mask;
    }

    public boolean hasFlagBit4() {
        return hasFlagBits(4);
    }

    public boolean hasPropertyBit16() {
        return hasPropertyBits(16L);
    }

    public boolean hasPropertyBit4() {
        return hasPropertyBits(4L);
    }

    public boolean hasFlagBit16() {
        return hasFlagBits(16);
    }

    public AllocationProperties(long properties, AllocationMethods defaultMethod) {
        this.m_properties = properties;
        this.m_defaultMethod = defaultMethod;
    }

}
