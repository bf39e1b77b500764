/*
 * Binds one FX-conversion row of a portfolio table and wires its two buttons. bindRow reads the
 * row's position and stores a currency string that both click handlers later pass on. It then sets
 * the convert button, the warning text and the close-balance button from the position's flags and
 * from whether the current account is an FX account. The convert button starts the converter
 * screen and the close-balance button opens a bottom sheet. Both use the currency from the most
 * recent bindRow, so a click before any bind passes null.
 */
package partitions;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import account.AllocationAccount;
import atws.activity.base.BaseActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.shared.ui.table.CellHolderInterface;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.util.BaseUIUtil;
import app.columns.PortfolioColumn;
import control.Control;
import app.model.BaseRow;
import portfolio.Position;
import portfoliodata.ItemInfo;
import app.resources.AndroidResources;
import app.text.CommonUtils2;

public class FxConversionViewHolder extends CellHolderInterface<BaseRow<ExpanderRowData, ItemInfo>, ExpanderRowData> {

    public final Button convertButton;
    public final Button closeBalanceButton;
    public final TextView cashPositionWarning;
    /**
     * Static, so the caption is read from resources once, when the class loads, and is shared by
     * every holder.
     */
    public static final String closeBalanceCaption = AndroidResources.getString(R.string.CLOSE_BALANCE);
    /**
     * Written on each bindRow and read by both click handlers, so a recycled holder acts on the
     * row it was last bound to.
     */
    public String currency;
    
    public FxConversionViewHolder(final Activity activity, View row) {
        super(row);
        convertButton = (Button) row.findViewById(R.id.convert_button);
        // The listener captures the activity, and openConverter casts it to BaseActivity, so this
        // holder must be built with a BaseActivity or the click throws ClassCastException.
        convertButton.setOnClickListener(v -> openConverter(activity, v));

        closeBalanceButton = (Button) row.findViewById(R.id.close_balance_button);
        closeBalanceButton.setOnClickListener(v -> openCloseBalance(activity, v));

        cashPositionWarning = (TextView) row.findViewById(R.id.cash_position_warning);
    }

    private void openConverter(Activity activity, View v) {
        ConverterActivity.startActivity((BaseActivity) activity, currency);
    }

    private void openCloseBalance(Activity activity, View v) {
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, currency, "cls1pch");
    }

    @Override
    public void bindRow(BaseRow<ExpanderRowData, ItemInfo> data) {
        Position portfolioPositionData = PortfolioColumn.getPortfolioRow(data);
        currency = portfolioPositionData.isSuspended();

        // Rows whose position reports hasFlagT are not touched at all, so their views keep
        // whatever state the previous bind of this holder left.
        if (!portfolioPositionData.hasFlagT()) {
            // Only the account type chooses between the active layout and the warning layout.
            if (AllocationAccount.isFxAccount(Control.getInstance().getAccount())) {
                convertButton.setEnabled(true);
                cashPositionWarning.setVisibility(View.GONE);
                String owner = portfolioPositionData.getOwner();
                // The close button appears only with a non-empty owner and a cancelled or disabled
                // position; blocked hides it, cancelled enables it, and disabled shows it greyed
                // out.
                if (CommonUtils2.isNotEmpty(owner) && (portfolioPositionData.isCancelled() || portfolioPositionData.isDisabled())) {
                    if (portfolioPositionData.isBlocked()) {
                        closeBalanceButton.setVisibility(View.GONE);
                    } else if (portfolioPositionData.isCancelled()) {
                        showCloseBalance(closeBalanceCaption, owner, true);
                    } else if (portfolioPositionData.isDisabled()) {
                        showCloseBalance(closeBalanceCaption, owner, false);
                    }
                } else {
                    closeBalanceButton.setVisibility(View.GONE);
                }
            } else {
                // For a non-FX account the warning is shown, conversion is disabled and the
                // close-balance button is hidden, whatever the position's flags.
                cashPositionWarning.setVisibility(View.VISIBLE);
                cashPositionWarning.setText(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING);
                convertButton.setEnabled(false);
                closeBalanceButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enabled takes the 100 attribute and disabled the 25 attribute; a negative value takes the
     * blue pair and any other the red pair. Example: isNegative=false and enabled=false resolve
     * R.attr.common_red_25 against this holder's context.
     */
    public final int resolveColor(boolean isNegative, boolean enabled) {
        int blueId = enabled ? R.attr.buy_blue_100 : R.attr.buy_blue_25;
        int redId = enabled ? R.attr.common_red_100 : R.attr.common_red_25;
        int themeAttrId = isNegative ? blueId : redId;
        return BaseUIUtil.getThemeColor(getContext(), themeAttrId);
    }

    public final void showCloseBalance(final String caption, final String owner, final boolean enabled) {
        // The colour comes from the sign of the owner string, and the enabled flag passed in also
        // chooses between the full and the faded shade.
        int color = resolveColor(BaseUIUtil.isNegative(owner), enabled);
        closeBalanceButton.setText(caption);
        closeBalanceButton.setTextColor(color);
        closeBalanceButton.setEnabled(enabled);
        closeBalanceButton.setVisibility(View.VISIBLE);
    }
}
