/*
 * Shows contract search results as an expandable tree: each OptionChainMessage becomes a section
 * row whose derivative contracts are child rows, and a trading-permission row may follow at the
 * end. showResults builds the sections and keeps all of them in items2. It then shows either a
 * restricted list or, when that list would be empty, the full list through rebuildRows. Each
 * item's view type from 0 to 4 picks the holder made in onCreateViewHolder, and the holders call
 * back into the adapter for clicks, expansion and permission settings. Expanded sections are
 * passed around as selected positions and copied to the activity after each change.
 */
package app.contract;

import android.graphics.Typeface;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alerts.SsoAuthenticator;
import app.contract3.OptionChainMessage;
import app.contract3.SecType;
import app.resources.AndroidResources;
import app.ui.AppUiUtil;

import atws.activity.selectcontract.BaseQueryContractActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.QueryContractAdapter;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TreeAdapter;
import atws.shared.ui.ViewHolderAdapter;
import atws.shared.util.BaseUIUtil;

import contract.ContractInfo;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.Control;

import ssoserver.SsoAction;

import utils.CommonUtils2;

import utils.ListFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ContractSearchAdapter extends TreeAdapter<ViewHolderAdapter.ViewHolder<SearchItem>, SearchItem> implements BaseQueryContractActivity.TypeAheadAdapter {
	public final QueryContractActivity activity;
	public final QueryContractAdapter.OnShowAllListener listener;
	public final LayoutInflater inflater;
	public OptionsWizardMode wizardMode;
	/**
	 * Every section from the last showResults call, in result order, plus a compact permission
	 * item at the end outside CN builds when some result has a spread; rebuildRows shows this
	 * list.
	 */
	public List<SearchItem> items2;

	public ContractSearchAdapter(QueryContractActivity activity, QueryContractAdapter.OnShowAllListener listener, OptionsWizardMode wizardMode) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.listener = listener;
		this.wizardMode = wizardMode;
	}

	@Override
	public void showResults(List<OptionChainMessage> results, Pattern pattern, boolean hearthEnabled, int[] expandPositions, boolean loadingAll) {
		List<SearchItem> expandedItems = new ArrayList<>();
		for (OptionChainMessage result : results) {
			expandedItems.add(new SectionItem(result, pattern, hearthEnabled, loadingAll, wizardMode));
		}
		items2 = new ArrayList<>(expandedItems);
		List<SearchItem> restrictedItems = new ArrayList<>();
		String multiplier = null;
		boolean found = false;
		for (SearchItem expandedItem : expandedItems) {
			SectionItem item = (SectionItem) expandedItem;
			final OptionChainMessage result = item.getResult();
			if (loadingAll) {
				restrictedItems.add(expandedItem);
			} else if (!result.allSpreads()) {
				restrictedItems.add(expandedItem);
			}
			if (!found && result.hasSpread()) {
				found = true;
				multiplier = result.getMultiplier();
			}
		}
		if (found) {
			// Only here does items2 gain a last item that isn't a section; rebuildRows skips the
			// last item outside CN builds, so it relies on this branch having run.
			if (!AllowedFeatures.isCnBuild()) {
				items2.add(new TradingPermissionItem(multiplier, true));
			}
			if (restrictedItems.isEmpty()) {
				rebuildRows(expandPositions);
			} else {
				// loadingAll true gives a compact permission row (type 4) and false a show-more
				// row (type 3); in CN builds only the show-more row is added.
				if (!AllowedFeatures.isCnBuild() || !loadingAll) {
					restrictedItems.add(new TradingPermissionItem(multiplier, loadingAll));
				}
				setItems(restrictedItems, expandPositions);
			}
		} else {
			// With no spread in any result no permission row is added anywhere, and items2 holds
			// sections only.
			setItems(restrictedItems, expandPositions);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public void setItems(ArrayList<SearchItem> items) {
		super.setItems(items);
	}

	@Override
	public ViewHolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 0 section header, 1 derivative, 2 last derivative of a section, 3 show-more row, 4
		// permission link row.
		switch (viewType) {
			case 0:
				return new SectionHolder(parent, inflater, this);
			case 1:
				return new DerivativeHolder(parent, inflater, this);
			case 2:
				return new SpacedDerivativeHolder(parent, inflater, this);
			case 3:
				return new ShowMoreHolder(parent, inflater, this);
			case 4:
				return new PermissionRowHolder(parent, inflater, this);
			default:
				throw new IllegalArgumentException("onCreateViewHolder() called with unknown viewType = " + viewType);
		}
	}

	/**
	 * The contract's symbol is read as a security-type code. Event contracts while login is still
	 * pending start single sign-on instead of opening anything. Bonds and disabled contracts go to
	 * section selection, and every other contract opens as a derivative, with quickAddToWatchlist
	 * passed through.
	 */
	public void onContractClicked(OptionChainMessage result, ContractInfo contractInfo, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
		SecType secType = SecType.fromCode(contractInfo.getSymbol());
		if (CommonUtils2.equalObjects(secType, SecType.EVENT_CONTRACTS) && Control.getInstance().getAllowedFeatures().isWaitingForLogin()) {
			SsoAuthenticator.launchSsoDefault(activity, SsoAction.getEventTraderAction());
		} else if (CommonUtils2.equalObjects(secType, SecType.BOND) || contractInfo.isDisabled()) {
			activity.sectionSelected(result, contractInfo, quickAddToWatchlist);
		} else {
			activity.onDerivativeClicked(result, contractInfo, quickAddToWatchlist);
		}
	}

	/**
	 * The adapter's selected positions stand for the expanded sections; copying them keeps the
	 * activity in step after each expand, collapse or rebuild.
	 */
	public final void saveExpandedPositions() {
		activity.setExpandedItemPositions(getSelectedPositionsArray());
	}

	/**
	 * Reloads every section with all of its derivatives and shows the full
	 * list, keeping the given sections expanded.
	 *
	 * @param positions expanded items positions
	 */
	public void rebuildRows(int... positions) {
		listener.onShowAll();
		// outside CN builds the last item is the trading permission row, not a section
		int allSize = items2.size() - (!AllowedFeatures.isCnBuild() ? 1 : 0);
		// Each section rebuilds its children with the expanded flag set, replacing the children
		// made by showResults; in CN builds every item of items2 is a section, so the cast holds.
		for (int i = 0; i < allSize; i++) {
			SectionItem item = (SectionItem) items2.get(i);
			item.reloadChildren();
		}
		if (positions != null) {
			// Old positions are resolved to items against the rows still shown, so this must
			// happen before setItems replaces them.
			List<SearchItem> oldItems = new ArrayList<>();
			for (int position : positions) {
				oldItems.add(getItem(position));
			}
			List<Integer> newPositions = new ArrayList<>();

			// Each matched section is expanded in the new list, so the next index skips its
			// children as well; others take one row. Example: items2 [A (3 children), B (2), C
			// (1), P] with only B expanded before: A gives 1, B is recorded at 1 and moves the
			// index to 4, so the result is [1]; with A and B expanded it is [0, 4].
			int newIndex = 0;
			for (int i = 0; i < items2.size(); i++) {
				boolean added = false;
				for (int j = 0; j < oldItems.size(); j++) {
					// SectionItem keeps the default identity equality, so a match means the same
					// section object that was shown before.
					if (items2.get(i).equals(oldItems.get(j))) {
						added = true;
						newPositions.add(newIndex); // added header position;
						newIndex += items2.get(i).getChildCount() + 1;
						break;
					}
				}
				if (!added) {
					newIndex++;
				}
			}
			setItems(items2, ListFilter.toIntArray(newPositions));
		} else {
			setItems(items2);
		}
		// Saved again because the expanded positions changed with the new row layout.
		saveExpandedPositions();
	}

	/**
	 * Base for every row holder here, giving the two background drawables and typed access to the
	 * owning adapter; getSearchAdapter assumes the holder was created by ContractSearchAdapter.
	 */
	public abstract static class BaseSearchHolder<D> extends ViewHolderAdapter.ViewHolder<D> {
		public final int enabledRowBackground = R.drawable.enabled_sec_type_row_background;
		public final int restrictedRowBackground = R.drawable.restricted_sec_type_row_background;

		public BaseSearchHolder(View itemView, SelectableAdapter selectableAdapter) {
			super(itemView, selectableAdapter);
		}

		public ContractSearchAdapter getSearchAdapter() {
			return (ContractSearchAdapter) adapter;
		}
	}

	/**
	 * Row for a non-compact permission item (type 3); tapping it replaces the restricted list with
	 * every section and derivative.
	 */
	public static class ShowMoreHolder extends BaseSearchHolder<TradingPermissionItem> {
		public ShowMoreHolder(ViewGroup viewGroup, LayoutInflater inflater, ContractSearchAdapter adapter) {
			super(inflater.inflate(R.layout.query_contract_revel_all_search_result_row, viewGroup, false), adapter);
			View container = itemView.findViewById(R.id.show_more_container);
			// Drops the container's horizontal padding and keeps its vertical padding.
			container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
		}

		@Override
		public void onItemClickedInternal() {
			// The current selection is passed so that sections expanded now stay expanded after
			// the rebuild.
			getSearchAdapter().rebuildRows(getSearchAdapter().getSelectedPositionsArray());
		}

		/**
		 * The row has no item data to show.
		 */
		@Override
		public void bindItem(TradingPermissionItem item) {

		}
	}

	/**
	 * Row for a compact permission item (type 4), whose link opens the trading permission settings
	 * for the item's multiplier.
	 */
	public static class PermissionRowHolder extends BaseSearchHolder<TradingPermissionItem> {
		public final TextView permissionLink;

		public PermissionRowHolder(ViewGroup viewGroup, LayoutInflater inflater, ContractSearchAdapter adapter) {
			super(inflater.inflate(R.layout.query_contract_trading_permissons_row, viewGroup, false), adapter);
			final View permissionContainer = itemView.findViewById(R.id.trading_permission_row_container);
			permissionContainer.setPadding(0, permissionContainer.getPaddingTop(), 0, permissionContainer.getPaddingBottom());
			this.permissionLink = (TextView) itemView.findViewById(R.id.permission_request_link);
			// The link text is HTML from a string resource, with the theme accent colour inserted
			// as a hex value.
			this.permissionLink.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION, BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.colorAccent)))));
		}

		private void onPermissionClick(final TradingPermissionItem item, View ignored) {
			getSearchAdapter().openPermissionSettings(item.getMultiplier());
		}

		@Override
		public void bindItem(TradingPermissionItem item) {
			// The listener is replaced on every bind so a recycled holder uses the multiplier of
			// the item it shows now.
			this.permissionLink.setOnClickListener(v -> PermissionRowHolder.this.onPermissionClick(item, v));
		}
	}

	public final void openPermissionSettings(String multiplier) {
		activity.showTradingPermissionSettings(multiplier);
	}

	public static class SectionHolder extends BaseSearchHolder<SectionItem> {
		/**
		 * These initialisers run after the super constructor has set itemView, so the lookups find
		 * the inflated header views.
		 */
		public final TextView symbolText = itemView.findViewById(R.id.symbol);
		public final TextView companyNameText = itemView.findViewById(R.id.company_name);
		public final TextView exchangeText = itemView.findViewById(R.id.exchange);
		public final TextView hyphenText = itemView.findViewById(R.id.hyphen);
		public final TextView extPositionText = itemView.findViewById(R.id.ext_pos_holder);
		public final View expandableContainer = itemView.findViewById(R.id.expandable_item_container);
		public final ForegroundColorSpan matchColorSpan;
		public final StyleSpan boldSpan;

		public SectionHolder(ViewGroup viewGroup, LayoutInflater inflater, ContractSearchAdapter adapter) {
			super(inflater.inflate(R.layout.query_contract_type_ahead_header, viewGroup, false), adapter);
			// Only the chevron expands or collapses; a tap elsewhere on the row opens a contract
			// through onItemClickedInternal.
			itemView.findViewById(R.id.expand_chevron).setOnClickListener(this::onChevronClick);
			int highlightColor = BaseUIUtil.getThemeColor(viewGroup.getContext(), R.attr.primary_text);
			matchColorSpan = new ForegroundColorSpan(highlightColor);
			boldSpan = new StyleSpan(Typeface.BOLD);
		}

		private void onChevronClick(View ignored) {
			toggleExpanded();
		}

		@Override
		public void onItemClickedInternal() {
			// -1 is RecyclerView.NO_POSITION, returned while the holder has no adapter position;
			// the tap is ignored then.
			if (getAdapterPosition() != -1) {
				SectionItem item = (SectionItem) getSearchAdapter().getItem(getAdapterPosition());
				// Opens the section's first derivative, so a tapped section needs at least one
				// child.
				getSearchAdapter().onContractClicked(item.getResult(), item.getChildren().get(0).getContract(), ContractSelector.QuickAddToWatchlist.NONE);
			}
		}

		public final void toggleExpanded() {
			// Runs the base item-click handling that this class overrides for row taps, then saves
			// positions so the activity sees the new state.
			super.onItemClickedInternal();
			getSearchAdapter().saveExpandedPositions();
		}

		@Override
		public void bindItem(SectionItem item) {
			// The restricted background marks sections whose result is all spreads, because
			// isExpanded returns allSpreads.
			final boolean disabled = item.isExpanded();
			expandableContainer.setBackgroundResource(disabled ? restrictedRowBackground : enabledRowBackground);

			final Pattern pattern = item.getPattern();
			final String companyName = item.getCompanyName();
			// An empty company name or exchange hides its view; the hyphen is shown or hidden
			// together with the exchange.
			if (CommonUtils2.isNotEmpty(companyName)) {
				companyNameText.setVisibility(View.VISIBLE);
				AppUiUtil.setHighlightedText(companyNameText, companyName, pattern, matchColorSpan, boldSpan);
			} else {
				companyNameText.setVisibility(View.GONE);
			}
			final String exchange = item.getExchange();
			if (CommonUtils2.isNotEmpty(exchange)) {
				exchangeText.setText(exchange);
				exchangeText.setVisibility(View.VISIBLE);
				hyphenText.setVisibility(View.VISIBLE);
			} else {
				exchangeText.setVisibility(View.GONE);
				hyphenText.setVisibility(View.GONE);
			}

			BaseUIUtil.setTextIfChanged(extPositionText, item.getExtPositionText());
			// The symbol gets bidi handling first, and the search pattern is then highlighted in
			// it with the primary text colour and bold.
			AppUiUtil.setHighlightedText(symbolText, BaseUIUtil.applyBidi(item.getSymbol()).toString(), pattern, matchColorSpan, boldSpan);
		}
	}

	/**
	 * Row for a child contract (type 1); a row tap opens the contract and the heart button opens
	 * it with a request to add it to a watchlist.
	 */
	public static class DerivativeHolder extends BaseSearchHolder<DerivativeItem> {
		public final TextView nameText;
		public final View hearthButton;
		public final View clickableContainer;

		public DerivativeHolder(ViewGroup viewGroup, LayoutInflater inflater, ContractSearchAdapter adapter) {
			super(inflater.inflate(R.layout.query_contract_type_ahead_derivative, viewGroup, false), adapter);
			this.nameText = itemView.findViewById(R.id.derivative_name);
			this.hearthButton = itemView.findViewById(R.id.hearth_button);
			this.clickableContainer = itemView.findViewById(R.id.clickable_container);
		}

		private void onRowClick(View ignored) {
			// The item is looked up by position at click time rather than kept from bindItem.
			if (getAdapterPosition() != -1) {
				DerivativeItem item = (DerivativeItem) getSearchAdapter().getItem(getAdapterPosition());
				getSearchAdapter().onContractClicked(item.getResult(), item.getContract(), ContractSelector.QuickAddToWatchlist.NONE);
			}
		}

		private void onAddToWatchlistClick(View ignored) {
			if (getAdapterPosition() != -1) {
				DerivativeItem item = (DerivativeItem) getSearchAdapter().getItem(getAdapterPosition());
				getSearchAdapter().onContractClicked(item.getResult(), item.getContract(), ContractSelector.QuickAddToWatchlist.ADD);
			}
		}

		@Override
		public void bindItem(DerivativeItem item) {
			final String name = item.getName();
			nameText.setText(name);
			// isTradable returns the contract's include-non-tradable flag; true gives the
			// restricted background.
			final boolean isRestricted1 = item.isTradable();
			clickableContainer.setBackgroundResource(isRestricted1 ? restrictedRowBackground : enabledRowBackground);
			clickableContainer.setOnClickListener(this::onRowClick);
			// The heart shows only when enabled for the item and the symbol is in the favourite
			// types; otherwise it is hidden so a recycled row does not keep it.
			if (item.isHearthEnabled() && QueryContractAdapter.FAVORITE_TYPES.contains(item.getSymbol())) {
				hearthButton.setVisibility(View.VISIBLE);
				hearthButton.setOnClickListener(this::onAddToWatchlistClick);
			} else {
				hearthButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holder for the last child of a section (type 2), which adds card_offset of bottom padding as
	 * a gap before the next section.
	 */
	public static class SpacedDerivativeHolder extends DerivativeHolder {
		public final View itemContainer;

		public SpacedDerivativeHolder(ViewGroup viewGroup, LayoutInflater inflater, ContractSearchAdapter adapter) {
			super(viewGroup, inflater, adapter);
			final int bottomPadding = AndroidResources.getDimensionPixels(R.dimen.card_offset);
			itemContainer = itemView.findViewById(R.id.item_container);
			// Padding is taken from itemView, not from the container, and only the bottom grows.
			itemContainer.setPadding(itemView.getPaddingStart(), itemView.getPaddingTop(), itemView.getPaddingEnd(), itemView.getPaddingBottom() + bottomPadding);
		}

		@Override
		public void bindItem(DerivativeItem item) {
			super.bindItem(item);
			// Colours the outer container by whether the section result is all spreads, while the
			// super call colours the inner clickable area.
			itemContainer.setBackgroundResource(item.getResult().allSpreads() ? restrictedRowBackground : enabledRowBackground);
		}
	}
}
