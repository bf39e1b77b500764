/*
 * Shows a bottom sheet saying that a contract, or a cash symbol, cannot be traded here. The static
 * showDialog overloads turn a Record or Position into a Contract, or use a symbol, and put it in
 * the fragment's arguments. A static flag stops a second sheet from opening until onDismiss clears
 * it. onCreateViewGuarded reads the arguments into fields before the base class inflates the
 * layout, and the base onViewCreated then fills the texts from title, subTitle and message. An
 * optional button opens the other app and closes the sheet.
 */
package atws.impact.app.unsupported;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import app.contract3.SecType;
import control.AllowedFeatures;
import control.Record;
import app.orders.Contract;
import portfolio.Position;
import contract.item.QuotePersistentItem;
import app.resources.AndroidResources;
import utils.CommonUtils2;

/**
 * Bottom sheet dialog shown for a contract that is not eligible for trading in this app.
 */
public class UnsupportedContractBottomSheetDialog extends ImpactBaseUnsupportedBottomSheetDialog {

  public static final String TAG = "UNSUPPORTED_CONTRACT_DIALOG";
  /**
   * Static, so it is shared by all instances. It is set when a sheet is shown and cleared only in
   * onDismiss, and any showDialog call made while it is true does nothing.
   */
  private static boolean s_dialogOpen;
  /**
   * Caches the text built by title(), which rebuilds it while the cache is empty.
   */
  private String m_title;
  /**
   * At least one of this and the cash symbol is set once onCreateViewGuarded has passed its
   * checks.
   */
  private Contract m_contract;
  private String m_cashSymbol;

  public static void showDialog(FragmentActivity activity, Record r) {
    // Copies the record's description fields into a Contract, with the conidEx wrapped in a
    // ComboContract.
    showDialog(activity, new Contract(new QuotePersistentItem.Builder(new ComboContract(r.getConidEx()))
        .setUnderlying(r.getUnderlyingSymbol())
        .setCompanyName(r.getCompanyName())
        .setSecType(r.getSecType())
        .setTradingClass(r.getTradingClass())
        .setDescriptions(r.getDescription1(),
            r.getDescription2(),
            r.getDescription3(),
            r.getDescription4())
        .setExpiryText(r.getExpiryText())
        .setTag(r.getPaxosLabel())
        .setCached(r.isCached()).build()));
  }

  public static void showDialog(FragmentActivity activity, Position position) {
    // Cancelled, blocked or disabled positions pass getContractData() instead of a Contract built
    // by Contract.fromPosition.
    if (position.isCancelled() || position.isBlocked() || position.isDisabled()) {
      showDialog(activity, position.getContractData());
    } else {
      showDialog(activity, Contract.fromPosition(position));
    }
  }

  private static void showDialog(FragmentActivity context, Contract contract) {
    if (s_dialogOpen) {
      return;
    }
    s_dialogOpen = true;
    ImpactBaseUnsupportedBottomSheetDialog fragment = new UnsupportedContractBottomSheetDialog();
    Bundle args = new Bundle();
    args.putParcelable("atws.contractdetails.data", contract);
    fragment.setArguments(args);
    // Shown under TAG with the contract put under the "atws.contractdetails.data" argument key.
    fragment.show(context.getSupportFragmentManager(), TAG);
  }

  private static void showDialog(FragmentActivity context, String symbol) {
    if (s_dialogOpen) {
      return;
    }
    s_dialogOpen = true;
    ImpactBaseUnsupportedBottomSheetDialog fragment = new UnsupportedContractBottomSheetDialog();
    Bundle args = new Bundle();
    // The symbol is read back under this same key in onCreateViewGuarded.
    args.putString("atws.activity.symbol", symbol);
    fragment.setArguments(args);
    fragment.show(context.getSupportFragmentManager(), TAG);
  }

  private boolean isIndexContract() {
    return m_contract != null && SecType.fromCode(m_contract.getSecTypeCode()) == SecType.INDEX;
  }

  @Override
  public String message() {
    // Checked in this order: the global-trader-only text first, then the index text, and otherwise
    // the general text with the title filled in.
    if (AllowedFeatures.isGlobalTraderOnly()) {
      return AndroidResources.getJoinedString(R.string.HSBC_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, "${mobileTws}");
    } else if (isIndexContract()) {
      return AndroidResources.getString(R.string.IMPACT_INDEX_NOT_ELIGIBLE_FOR_TRADE);
    } else {
      return AndroidResources.getFormattedString(R.string.IMPACT_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, title());
    }
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args == null) {
      // Missing arguments, or arguments with neither a contract nor a non-empty symbol, fail here
      // before any view is inflated.
      throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have arguments!");
    }
    m_contract = Contract.fromBundle(args);
    m_cashSymbol = args.getString("atws.activity.symbol");
    if (m_contract == null && CommonUtils2.isEmptyText(m_cashSymbol)) {
      throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have one of mandatory arguments: "
          + "atws.contractdetails.data or atws.activity.symbol");
    }
    return super.onCreateViewGuarded(inflater, container, savedInstanceState);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Clears the flag after the base dismiss so a later showDialog can open a new sheet.
    s_dialogOpen = false;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Button openATWS = view.findViewById(R.id.openATWS);
    if (openATWS != null) {
      openATWS.setText(openATWSText());
      // The button stays in the layout but its visibility follows hasParentATWSPackage.
      openATWS.setVisibility(hasParentATWSPackage() ? View.VISIBLE : View.GONE);
      openATWS.setOnClickListener(v -> {
        openATWSorGooglePlay(getActivity());
        // Dismissing right after the launch also resets the open flag through onDismiss.
        dismiss();
      });
    }
  }

  @Override
  public String subTitle() {
    String subTitle = null;

    if (m_contract != null) {
      SecType secType = SecType.fromCode(m_contract.getContractDescription().getSecType());
      // Combo contracts (SecType.BAG) get the combo label, and any other type gets its alternate
      // name. With only a cash symbol the cash label is used, and with neither the result is null,
      // so the layout's subtitle is kept.
      if (secType == SecType.BAG) {
        subTitle = AndroidResources.getString(R.string.IMPACT_COMBO_CONTRACT);
      } else {
        subTitle = secType.getAltName();
      }
    } else if (CommonUtils2.isNotBlank(m_cashSymbol)) {
      subTitle = AndroidResources.getString(R.string.PORTFOLIO_CASH_ROW_CASH);
    }

    return subTitle;
  }

  @Override
  public String title() {
    // Builds the description from the contract when there is one, or else uses the cash symbol;
    // with neither it returns null.
    if (CommonUtils2.isEmptyText(m_title)) {
      if (m_contract != null) {
        m_title = ContractDescription2.buildDescriptionSimple(m_contract.getContractDescription().getContract(),
            m_contract.getContractDescription().getSecType(),
            m_contract.getContractDescription().getSymbol(),
            m_contract.getContractDescription().getDescriptionPart2(),
            m_contract.getContractDescription().getDescriptionPart3(),
            m_contract.getContractDescription().getDescriptionPart5(),
            m_contract.getContractDescription().isEventTrader()).toString();
      } else if (CommonUtils2.isNotBlank(m_cashSymbol)) {
        m_title = m_cashSymbol;
      }
    }
    return m_title;
  }

  @Override
  public int layoutResId() {
    return R.layout.impact_not_supported_contract;
  }

  public static FlagSet requiredMktData() {
    // Builds a new FlagSet of the five MarketField flags W, S, T, U and Z on each call.
    return new FlagSet(MarketField.FIELD_W, MarketField.FIELD_S, MarketField.FIELD_T, MarketField.FIELD_U, MarketField.FIELD_Z);
  }

}
