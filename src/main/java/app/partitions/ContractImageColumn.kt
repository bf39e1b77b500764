/*
 * Shows a currency flag image and a description in an account summary column. For non-total rows
 * with images enabled, the holder registers a file listener with CurrencyFlagUtils, requests the
 * flag and loads it at once. A later file-ready event loads it again. After each load the bitmap
 * goes into the flag view and the listener is removed. The description of the total row comes from
 * an async request for base currency pairs, while other rows use the currency display name.
 */
package app.partitions

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import app.currency.AvailableCurrenciesDataManager
import app.currency.CurrencyPair
import flags.CurrencyFlagUtils
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.PortfolioUtils
import contract.Currency
import portfolio.AccountSummary
import ixrivik.IxriVik

internal class ContractImageColumn(name: String, index: Int, private val imageEnabled: Boolean) : ImpactSymbolRow(name, index) {
    val isImageEnabled: Boolean
        get() = imageEnabled

    override fun createHolder(view: View): ColumnHolder<*, *> {
        return ContractImageCellHolder(view)
    }

    inner class ContractImageCellHolder(view: View) : ImpactSymbolRow.ImpactSymbolHolder(view) {
        /**
         * host is not used; the file name is handed to loadImage.
         */
        private fun onFileNameReady(host: String, fileName: String) {
            loadImage(fileName)
        }

        /**
         * A null bitmap clears the flag. Once the listener is removed, later file events are
         * ignored until updateIcons adds it again.
         */
        private fun onBitmapLoaded(bitmap: Bitmap?) {
            currencyFlag?.setImageBitmap(bitmap)

            CurrencyFlagUtils.getInstance().removeListener(imageCallback)
        }

        override fun updateIcons(pRow: AccountSummary) {
            val currency = pRow.getCode()
            iconLayout?.let {
                BaseUIUtil.setVisible(iconLayout, true)
            }
            BaseUIUtil.setVisible(currencyFlag, false)
            val isTotal = Currency.isTotalValue(currency)

            // This runs after the earlier call, so the icon layout ends up hidden for every row.
            iconLayout?.let {
                BaseUIUtil.setVisible(iconLayout, false)
            }

            val v = isImageEnabled
            // Total rows never show a flag, even when images are enabled.
            val flagVisible = !isTotal && v
            BaseUIUtil.setVisible(currencyFlag, flagVisible)

            if (flagVisible) {
                // The listener is added before the request, so a file that becomes ready right
                // away still reaches onFileNameReady.
                CurrencyFlagUtils.getInstance().addListener(imageCallback)
                CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(currency))
                loadImage(currency)
            } else {
                // This keeps the view from showing an image from an earlier bind of the holder.
                currencyFlag?.setImageDrawable(null)
            }
        }

        fun loadImage(currency: String) {
            // The flag view's hash code identifies the request, with 0 when there is no flag view.
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(currency), currencyFlag?.hashCode() ?: 0) { bitmap -> onBitmapLoaded(bitmap) }
        }

        override fun getTitleText(pRow: AccountSummary): CharSequence {
            // The parent's title goes through the totals-label formatting.
            return BaseUIUtil.getTotalsLabel(super.getTitleText(pRow).toString())
        }

        override fun bindDescription(pRow: AccountSummary, descriptionTf: TextView) {
            val currency = pRow.getCode()
            // The total row's description waits for the base currency pairs; if that fails the
            // text is cleared.
            if (Currency.isTotalValue(currency)) {
                AvailableCurrenciesDataManager.INSTANCE.requestBaseCurrencyPairs(object : AvailableCurrenciesDataManager.PairsCallback() {
                    override fun onSuccess(pairs: List<CurrencyPair>) {
                        runDescriptionOnUi(AndroidResources.getFormattedString(R.string.IMPACT_BASE_CURRENCY_PORTFOLIO, AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()), descriptionTf, true)
                    }

                    override fun onError(reason: String?) {
                        runDescriptionOnUi("", descriptionTf, true)
                    }
                })
            } else {
                runDescriptionOnUi(PortfolioUtils.getCurrencyDisplayName(currency), descriptionTf, true)
            }
        }

        /**
         * Each holder keeps one listener instance, so removeListener gets the same object that
         * addListener registered.
         */
        private val imageCallback = IxriVik.FileLoadListener { host, fileName -> onFileNameReady(host, fileName) }
    }
}
