/*
 * One section of the search tree, built from an OptionChainMessage, whose children are
 * DerivativeItems. The children are built in the constructor and rebuilt by reloadChildren; the
 * other getters read from the message.
 */
package app.contract;

import app.contract3.OptionChainMessage;

import contract.ContractInfo;
import contract.OptionsWizardMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import utils.CommonUtils2;

public class SectionItem implements SearchItem<DerivativeItem> {
	public final OptionChainMessage result;
	public final Pattern pattern;
	public final List<DerivativeItem> children;
	public final boolean hearthEnabled;
	public final OptionsWizardMode wizardMode;

	public SectionItem(OptionChainMessage result, Pattern pattern, boolean hearthEnabled, boolean expanded, OptionsWizardMode wizardMode) {
		this.result = result;
		this.pattern = pattern;
		this.children = new ArrayList<>();
		this.hearthEnabled = hearthEnabled;
		this.wizardMode = wizardMode;
		// expanded is the adapter's loadingAll flag and is passed on to filterSpreads.
		loadChildren(expanded);
	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public List<DerivativeItem> getChildren() {
		return children;
	}

	/**
	 * Returns allSpreads of the result; SectionHolder uses it to choose the restricted background.
	 */
	public boolean isExpanded() {
		return result.allSpreads();
	}

	public String getCompanyName() {
		return result.getCompanyName();
	}

	public String getFirstExtPositionText() {
		List<ContractInfo> contracts = result.getContracts();
		// Null when the message has no contracts; the same holds for getFirstTradingClass.
		return CommonUtils2.isNotEmpty(contracts) ? contracts.get(0).getExpiry() : null;
	}

	public final void loadChildren(boolean expanded) {
		// Clearing first makes a reload replace the children instead of appending to them.
		children.clear();
		// The filtered contracts get spread templates from the full contract list, and the wizard
		// mode is then applied to the combined list.
		List<ContractInfo> contracts = result.filterSpreads(expanded);
		contracts = OptionChainMessage.addSpreadTemplates(contracts, result.getContracts());
		contracts = OptionChainMessage.applyWizardMode(contracts, wizardMode);
		// Example: three contracts give view types 1, 1, 2, and a single contract gets 2.
		for (int i = 0; i < contracts.size(); i++) {
			final ContractInfo contractInfo = contracts.get(i);
			// the last derivative of a section gets the spaced row type
			children.add(new DerivativeItem(result, contractInfo, hearthEnabled, i == contracts.size() - 1 ? 2 : 1));
		}
	}

	public String getFirstTradingClass() {
		List<ContractInfo> contracts = result.getContracts();
		return CommonUtils2.isNotEmpty(contracts) ? contracts.get(0).getExchange() : null;
	}

	@Override
	public int getChildCount() {
		return getChildren().size();
	}

	public String getExchange() {
		return result.getTradingClass2();
	}

	public String getExtPositionText() {
		return result.getExtPositionText();
	}

	public Pattern getPattern() {
		return pattern;
	}

	public String getContractId() {
		return result.getContractId();
	}

	/**
	 * Always loads with expanded true; rebuildRows uses this to show every derivative.
	 */
	public void reloadChildren() {
		loadChildren(true);
	}

	public OptionChainMessage getResult() {
		return result;
	}

	public String getSymbol() {
		return result.getSymbol();
	}

	public int getDisplayOrder() {
		return result.getDisplayOrder();
	}
}
