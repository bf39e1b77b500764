/*
 * Shows a bottom sheet with two actions, converting currencies or closing balances, and guards it
 * behind trading permission checks. convertCurrencyOrShowDialog is the entry point. It either
 * reports a permission error, opens the converter directly for some positions, or requests the
 * base currency pairs and shows the sheet only once they arrive. newInstance writes the symbol and
 * close origin into the arguments bundle, and onCreateViewGuarded reads them back to wire up the
 * two action rows. Each row hands off to a private helper that launches the next screen, then
 * dismisses the sheet.
 */
package atws.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.activity.converter.CloseCurrenciesActivity
import atws.activity.converter.ConverterActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import portfolio.Position
import app.resources.AndroidResources
import app.currency.AvailableCurrenciesDataManager
import app.currency.CurrencyPair
import utils.CommonUtils2
import utils.FinancialPermissions
import utils.LinkUtils

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {

    /**
     * Adds the two action rows to the container. When context is null, no rows are added and an
     * empty sheet view is returned.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        // These keys must match the ones written in newInstance. The symbol is null when no
        // position was given, and that later selects the full close-currencies screen over the
        // single-currency sheet.
        val symbol = arguments?.getString("atws.activity.symbol")
        val origin = arguments?.getString(CLOSE_ORIGIN)
        val linearLayout = view.findViewById<ViewGroup>(R.id.container)
        context?.let { context ->
            val linkUtils = LinkUtils
            linearLayout.addView(linkUtils.createActionView(
                context,
                R.drawable.ic_convert_currency_alt,
                AndroidResources.getString(R.string.CONVERT_CURRENCIES),
                AndroidResources.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                true
            ) {
                openConverter(requireActivity(), symbol)
                // Dismissing with state loss allowed lets the sheet close even if the activity
                // state was already saved during the launch.
                dismissAllowingStateLoss()
            })
            linearLayout.addView(linkUtils.createActionView(
                context,
                R.drawable.ic_close_currency,
                AndroidResources.getString(R.string.CLOSE_BALANCES),
                AndroidResources.getFormattedString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()),
                true
            ) {
                openCloseCurrency(requireActivity(), symbol, origin!!)
                dismissAllowingStateLoss()
            })
        }
        return view
    }

    /**
     * Chooses the dark or light dialog style from the current dark-mode setting each time the
     * theme is read.
     */
    override fun getTheme(): Int {
        return if (ThemeUtils.isDarkMode(requireContext())) R.style.TwsConvertDepositDialogDark else R.style.TwsConvertDepositDialog
    }

    companion object {
        const val TAG = "ConvertOrCloseCurrencyBottomSheetFragment"
        private const val CLOSE_ORIGIN = "CLOSE_ORIGIN"

        @JvmStatic
        @JvmOverloads
        fun convertCurrencyOrShowDialog(
            fragmentManager: FragmentManager,
            activity: Activity,
            closeOrigin: String,
            position: Position? = null
        ) {
            // Checks run in order: disabled trading takes precedence over a missing account
            // selection. Null means the caller may proceed.
            val errorMessage = when {
                !FinancialPermissions.isTradingEnabled() -> {
                    AndroidResources.getFormattedString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, AndroidResources.getString(R.string.CONVERT))
                }
                !FinancialPermissions.isTradingWithoutAccount() -> {
                    AndroidResources.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)
                }
                else -> null
            }
            if (errorMessage == null) {
                // If a position is given and any one of the four flags holds, the converter opens
                // at once without the sheet, passing position.isSuspended as the symbol. Otherwise
                // the pairs are fetched asynchronously and the sheet is shown from the callback.
                if (position != null && (CommonUtils2.isEmptyText(position.owner) || position.isBlocked || !position.isCancelled || position.isDisabled)) {
                    openConverter(activity, position.isSuspended)
                } else {
                    AvailableCurrenciesDataManager.INSTANCE.requestBaseCurrencyPairs(
                        CurrencyBaseCallback(position, closeOrigin, fragmentManager, activity)
                    )
                }
            } else if (activity is BaseActivity<*>) {
                activity.showSnackBar(errorMessage, null, null)
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Holds everything needed to show the sheet after the asynchronous request, keeping the
         * activity and fragment manager referenced until a callback fires.
         */
        private class CurrencyBaseCallback(private val position: Position?,
            private val closeOrigin: String,
            private val fragmentManager: FragmentManager,
            private val activity: Activity) : AvailableCurrenciesDataManager.PairsCallback() {
            /**
             * The pairs themselves are not used; success only signals that the sheet can be shown.
             */
            override fun onSuccess(pairs: MutableList<CurrencyPair>) {
                newInstance(position, closeOrigin).show(fragmentManager, TAG)
            }

            /**
             * The user sees a fixed message, while the reason goes only to the log.
             */
            override fun onError(reason: String?) {
                val errorMessage = AndroidResources.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED)
                if (activity is BaseActivity<*>) {
                    activity.showSnackBar(errorMessage, null, null)
                } else {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                }
                CommonUtils2.logErrorMessage("$TAG.convertCurrencyOrShowDialog: failed to get base currency. Reason: $reason")
            }
        }

        @JvmStatic
        fun newInstance(position: Position?, closeOrigin: String): ConvertOrCloseCurrencyBottomSheetFragment {
            val bottomSheetFragment = ConvertOrCloseCurrencyBottomSheetFragment()
            bottomSheetFragment.arguments = Bundle().apply {
                // The value of position?.isSuspended is stored as the symbol, so a null position
                // stores a null symbol.
                putString("atws.activity.symbol", position?.isSuspended)
                putString(CLOSE_ORIGIN, closeOrigin)
            }
            return bottomSheetFragment
        }

        private fun openConverter(activity: Activity, symbol: String?) {
            // The cast requires a BaseActivity; any other Activity throws ClassCastException here.
            ConverterActivity.startActivity(activity as BaseActivity< *>, symbol)
        }

        private fun openCloseCurrency(activity: Activity, symbol: String?, closeOrigin: String) {
            // With a symbol, a bottom sheet opens for that currency; without one, the full
            // close-currencies screen opens.
            if (symbol != null) {
                BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, symbol, closeOrigin)
            } else {
                CloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, closeOrigin)
            }
        }
    }
}
