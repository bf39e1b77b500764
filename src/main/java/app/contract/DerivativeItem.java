/*
 * Leaf node for one derivative contract of a section: it has no children and reports the view type
 * its SectionItem gave it, 2 for the last child and 1 otherwise. Getters read through to the
 * wrapped ContractInfo and the section's OptionChainMessage.
 */
package app.contract;

import app.contract3.OptionChainMessage;

import contract.ContractInfo;

import java.util.List;

public class DerivativeItem implements SearchItem {
	public final ContractInfo contract;
	public final OptionChainMessage result;
	public final boolean hearthEnabled;
	public final int viewType;

	public DerivativeItem(OptionChainMessage result, ContractInfo contractInfo, boolean hearthEnabled, int viewType) {
		this.contract = contractInfo;
		this.result = result;
		this.hearthEnabled = hearthEnabled;
		this.viewType = viewType;
	}

	@Override
	public int getViewType() {
		return viewType;
	}

	public boolean isHearthEnabled() {
		return hearthEnabled;
	}

	public boolean isTradable() {
		return contract.isIncludeNonTradable();
	}

	public String getSymbol() {
		return contract.getSymbol();
	}

	public String getName() {
		return contract.getDisplayText();
	}

	public ContractInfo getContract() {
		return contract;
	}

	public OptionChainMessage getResult() {
		return result;
	}

	@Override
	public List getChildren() {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}
}
