/*
 * Key that identifies an allocation by account name only. Equality and hashCode ignore accountId,
 * so keys that differ only in id are equal. A null name hashes to 31 (31 * 1 + 0).
 */
package atws.shared.account;

import common.BaseUtils;

import java.io.Serializable;

/**
 * Allocation key.
 */
public final class AllocationKey implements Serializable {
	public String accountName;
	public String accountId;
	
	public final String getAccountName() {
		return accountName;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AllocationKey ? BaseUtils.equalStrings(accountName, ((AllocationKey)obj).accountName) : false; 
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
		return result;
	}
}
