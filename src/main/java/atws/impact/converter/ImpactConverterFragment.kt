/*
 * Runs a two-field currency converter: typing in the "from" or "to" amount stores it on the host
 * activity's subscription and writes the converted value into the other field. Each field's text
 * watcher is attached only between onStart and onStop, and is detached while the other field is
 * written, so one edit never echoes back. A custom keyboard and a horizontal amount wheel (percent
 * items, then steps of 100) both type into whichever field has focus, through an InputConnection
 * that AmountFocusListener hands out. The subscription and both currencies are taken in
 * onAttachGuarded and must be set before onViewCreatedGuarded fills the labels, flags and rate.
 */
package atws.impact.converter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.oe2.Oe2KeyboardView
import atws.shared.ui.SimpleTextWatcher
import atws.shared.util.BaseUIUtil
import app.currency.CashBalance
import app.currency.ExchangeRateCache
import flags.CurrencyFlagUtils
import java.text.NumberFormat
import java.text.ParseException
import ixrivik.IxriVik
import app.resources.AndroidResources
import utils.StringUtils
import subscription2.ImpactCurrencyConverterSubscription
import utils.CommonUtils2
import utils.NumberUtils
import utils.inflate2

class ImpactConverterFragment : ImpactConverterBaseFragment() {
    private lateinit var m_fromAvailableAmount: TextView
    private lateinit var m_fromInput: EditText
    private lateinit var m_toCurrencyCode: TextView
    private lateinit var m_fromCurrencyCode: TextView
    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    private lateinit var m_exchangeRate: TextView
    private lateinit var m_keyBoard: Oe2KeyboardView
    private lateinit var m_previewConversion: Button
    private lateinit var m_keyboardSlider: RecyclerView
    private lateinit var m_toInput: EditText
    private var m_subscription: ImpactCurrencyConverterSubscription? = null
    private var m_fromCurrency: CashBalance? = null
    private var m_toCurrency: CashBalance? = null
    private lateinit var m_amountSelectorAdapter: AmountSelectorAdapter
    private lateinit var m_fromDeleteAmount: View
    private lateinit var m_toDeleteAmount: View
    private lateinit var m_validFromInputColor: ColorStateList
    private var m_invalidFromInputColor = 0
    /**
     * Fires when a flag image download completes and reloads both flags, so flags that were not
     * cached when the view was built still appear.
     */
    private val m_imageDownloadCallback: IxriVik.FileLoadListener = IxriVik.FileLoadListener { _, _ -> setFlags() }

    /**
     * Called from either field's watcher with the parsed amount. It writes the amount to
     * baseAmount or counterAmount according to which field sent it, then formats the converted
     * amount into the opposite field.
     */
    private fun calculateOtherCurrency(et: EditText, v: Double) {
        // Has no effect until onResumeGuarded sets the adapter active, or while applySelection is
        // writing into a field.
        m_amountSelectorAdapter.updateSelectionForAmount(v)
        if (et == m_fromInput) {
            m_subscription?.baseAmount = v
            // The other watcher is removed around setText; otherwise writing the result would call
            // this method again for the other field and convert back and forth.
            m_toInput.removeTextChangedListener(m_toInputTextWatcher)
            m_toInput.setText(currencyFormatter().format(m_subscription?.activePair?.convert(v, m_fromCurrency)).toString())
            m_toInput.addTextChangedListener(m_toInputTextWatcher)
        } else {
            if (et == m_toInput) {
                m_subscription?.counterAmount = v
                m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
                m_fromInput.setText(currencyFormatter().format(m_subscription?.activePair?.convert(v, m_toCurrency)).toString())
                m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
            }
        }
        decoratePreviewButton()
        decorateFromInput()
    }

    private lateinit var m_fromInputTextWatcher: TextWatcher

    private lateinit var m_toInputTextWatcher: TextWatcher

    /**
     * Recolours the from amount and the available-balance label in the negative theme colour when
     * the entered amount exceeds the from balance. The parsed amount is truncated to Int first:
     * with a balance of 1000.5, an entry of 1000.9 gives 1000 and stays in the valid colour.
     */
    private fun decorateFromInput() {
        val value: Int = if (m_fromInput.text.isNotEmpty()) currencyFormatter().parse(m_fromInput.text.toString()).toInt() else 0
        if (m_fromCurrency != null && value > m_fromCurrency!!.balance) {
            m_fromAvailableAmount.setTextColor(m_invalidFromInputColor)
            m_fromInput.setTextColor(m_invalidFromInputColor)
        } else {
            m_fromAvailableAmount.setTextColor(m_validFromInputColor)
            m_fromInput.setTextColor(m_validFromInputColor)
        }
    }

    /**
     * Enables preview when either stored amount passes CommonUtils2.isNullOrSpecialDouble; with no
     * subscription the button keeps its current state.
     */
    private fun decoratePreviewButton() {
        if (m_subscription != null) {
            m_previewConversion.isEnabled = !CommonUtils2.isNullOrSpecialDouble(m_subscription!!.baseAmount) || !CommonUtils2.isNullOrSpecialDouble(m_subscription!!.counterAmount)
        }
    }

    /**
     * No subscription of its own; the converter subscription is the host activity's, read in
     * onAttachGuarded.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    /**
     * Only an ImpactCurrencyConverterActivity host supplies data; under any other host the
     * subscription and currencies stay null and the labels render blank.
     */
    override fun onAttachGuarded(context: Context?) {
        if (baseActivity is ImpactCurrencyConverterActivity) {
            val activity = baseActivity as ImpactCurrencyConverterActivity
            m_subscription = activity.subscription
            m_fromCurrency = m_subscription?.baseInstrument
            m_toCurrency = m_subscription?.validCounterInstrument
            activity.setTitle("")
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_fragment, container, false)
    }

    override fun onDestroyViewGuarded() {
        // Undoes the addListener in onViewCreatedGuarded so downloads finishing later do not touch
        // destroyed views.
        CurrencyFlagUtils.getInstance().removeListener(m_imageDownloadCallback)
        super.onDestroyViewGuarded()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared after detach; the preview click handler returns early on null.
        m_subscription = null
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Turns on wheel tracking, so from now on edits in either field move the wheel highlight.
        m_amountSelectorAdapter.active = true
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Restored into the adapter in onViewStateRestored.
        outState.putInt(SAVED_STATE_SELECTED_POSITION, m_amountSelectorAdapter.selectedPosition)
    }

    override fun onStart() {
        super.onStart()
        // Watchers are attached here rather than in onViewCreatedGuarded, so the initial "0" texts
        // and the EditText state restore, which both happen before onStart, trigger no conversion.
        m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
        m_toInput.addTextChangedListener(m_toInputTextWatcher)
    }

    override fun onStop() {
        super.onStop()
        // Detached so that no conversion runs on the subscription while the fragment is stopped.
        m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
        m_toInput.removeTextChangedListener(m_toInputTextWatcher)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        m_fromCurrencyCode = view.findViewById(R.id.from_currency_code)
        m_fromInput = view.findViewById(R.id.from_input)
        m_fromAvailableAmount = view.findViewById(R.id.from_available_amount)
        m_fromDeleteAmount = view.findViewById(R.id.delete_from)
        m_exchangeRate = view.findViewById(R.id.exchange_rate)
        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        m_toCurrencyCode = view.findViewById(R.id.to_currency_code)
        m_toInput = view.findViewById(R.id.to_input)
        m_toDeleteAmount = view.findViewById(R.id.delete_to)
        m_keyBoard = view.findViewById(R.id.keyboard)
        // Restricts the custom keyboard to number input; the system keyboard is suppressed on both
        // fields further down.
        m_keyBoard.setInputType(android.text.InputType.TYPE_CLASS_NUMBER)
        m_amountSelectorAdapter = AmountSelectorAdapter()
        m_keyboardSlider = view.findViewById(R.id.layout_wheel_holder)
        m_keyboardSlider.adapter = m_amountSelectorAdapter
        m_previewConversion = view.findViewById(R.id.preview_conversion)
        m_previewConversion.setOnClickListener(View.OnClickListener {
            val subscription = m_subscription
            if (subscription == null) {
                return@OnClickListener
            }
            // Both amounts are parsed as displayed, an empty field as 0; an unparseable field
            // throws here because the click handler has no catch.
            subscription.amountFrom = if (m_fromInput.text.isEmpty()) 0.0 else currencyFormatter().parse(m_fromInput.text.toString()).toDouble()
            subscription.amountTo = if (m_toInput.text.isEmpty()) 0.0 else currencyFormatter().parse(m_toInput.text.toString()).toDouble()
            // A null preview key shows the conversion preview sheet; any returned key shows the
            // alert sheet instead.
            if (subscription.updatePreviewKey() == null) {
                ImpactConverterPreviewBottomSheetDialog.newInstance().show(childFragmentManager, "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog")
            } else {
                ImpactCurrencyConverterAlertBottomSheetDialog.newInstance().show(childFragmentManager, "")
            }
        })
        // Clearing writes "0" rather than an empty string; with watchers attached this converts 0
        // into the other field as well.
        m_fromDeleteAmount.setOnClickListener(View.OnClickListener {
            m_amountSelectorAdapter.resetSelection()
            m_fromInput.setText("0")
        })
        m_toDeleteAmount.setOnClickListener(View.OnClickListener {
            m_amountSelectorAdapter.resetSelection()
            m_toInput.setText("0")
        })
        m_validFromInputColor = AppCompatResources.getColorStateList(m_fromInput.context, R.color.impact_fg_strong_selector)
        m_invalidFromInputColor = BaseUIUtil.getThemeColor(m_fromInput.context, R.attr.impact_negative)
        // The system soft keyboard is suppressed; typing goes through Oe2KeyboardView, which
        // receives this field's InputConnection when the field gains focus. Select-all makes the
        // next key replace the whole amount.
        m_fromInput.showSoftInputOnFocus = false
        m_fromInput.setSelectAllOnFocus(true)
        m_fromInput.onFocusChangeListener = AmountFocusListener(m_keyBoard, m_fromDeleteAmount, m_amountSelectorAdapter)
        m_fromInputTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                try {
                    calculateOtherCurrency(m_fromInput, if (editable.isEmpty()) 0.0 else currencyFormatter().parse(editable.toString()).toDouble())
                } catch (e: Exception) {
                    CommonUtils2.logException(e)
                }
            }
        }
        m_toInput.showSoftInputOnFocus = false
        m_toInput.setSelectAllOnFocus(true)
        m_toInput.onFocusChangeListener = AmountFocusListener(m_keyBoard, m_toDeleteAmount, m_amountSelectorAdapter)
        m_toInputTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                try {
                    calculateOtherCurrency(m_toInput, if (editable.isEmpty()) 0.0 else currencyFormatter().parse(editable.toString()).toDouble())
                } catch (e: Exception) {
                    CommonUtils2.logException(e)
                }
            }
        }
        // Only on first creation; on recreation the EditTexts restore their own text and focus.
        if (savedInstanceState == null) {
            m_fromInput.setText("0")
            m_toInput.setText("0")
            m_fromInput.requestFocus()
        }
        m_fromCurrencyCode.text = m_fromCurrency?.name
        // Shows "~<balance> <currency>" through the AVAILABLE_CURRENCY_ template; with no balance
        // only "~ " and the name remain.
        m_fromAvailableAmount.text = AndroidResources.getFormattedString(R.string.AVAILABLE_CURRENCY_, BaseUIUtil.applyBidi("~" + (m_fromCurrency?.balance?.let { currencyFormatter().format(it) } ?: "") + " " + m_fromCurrency?.name))
        m_toCurrencyCode.text = m_toCurrency?.name
        val previewButtonTemplate = AndroidResources.getFormattedString(R.string.CONVERSION_PREVIEW_2, m_fromCurrency?.name, m_toCurrency?.name)
        m_previewConversion.text = previewButtonTemplate
        refreshData()
        // Sets the wheel length: in percent mode getItemCount derives its count from this balance.
        m_amountSelectorAdapter.availableAmount = m_fromCurrency?.balance ?: 0.0
        decoratePreviewButton()
        CurrencyFlagUtils.getInstance().addListener(m_imageDownloadCallback)
        // Requests downloads of both flags; setFlags below shows whatever is available now, and
        // m_imageDownloadCallback repeats it when a download finishes.
        m_fromCurrency?.name?.let { CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(it)) }
        m_toCurrency?.name?.let { CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(it)) }
        setFlags()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            m_amountSelectorAdapter.selectedPosition = it.getInt(SAVED_STATE_SELECTED_POSITION)
        }
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        decorateFromInput()
    }

    override fun type() = ImpactConverterBaseFragment.Type.CONVERT
    override fun toolbarBehavior() = BaseFragmentActivity.ToolbarBehavior.NONE
    override fun title() = ""
    /**
     * Posted to the UI thread because it may be called from a non-UI thread. It renders "1 FROM =
     * rate TO" with four decimals from ExchangeRateCache, and does nothing when the fragment has
     * no activity or the subscription has no active pair.
     */
    override fun refreshData() {
        activity?.runOnUiThread {
            m_subscription?.activePair?.let { activePair ->
                val rate: Double = ExchangeRateCache.INSTANCE.getRate(activePair, m_fromCurrency)
                val exchangeRateTemplate: StringBuilder = StringBuilder().append("1 ").append(m_fromCurrency?.name).append(" = ")
                m_exchangeRate.text = BaseUIUtil.applyBidi(exchangeRateTemplate.append(NumberUtils.fourDecimalFormat.format(rate)).append(' ').append(m_toCurrency?.name).toString())
            }
        }
    }

    private fun setFlags() {
        m_fromCurrency?.name?.let {
            // The view's hashCode is passed alongside the flag key in each loadImage call, so each
            // ImageView makes its own request.
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(it), m_fromCurrencyFlag.hashCode()) { bitmap ->
                m_fromCurrencyFlag.setImageBitmap(bitmap)
            }
        }
        m_toCurrency?.name?.let {
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(it), m_toCurrencyFlag.hashCode()) { bitmap ->
                m_toCurrencyFlag.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Backs the amount wheel. In percent mode, positions 0 to 3 are 100%, 75%, 50% and 25% of
     * availableAmount, and position p ≥ 4 means (p − 4) × 100; otherwise position p means p × 100.
     * With a balance of 1250 there are 1250/100 + 4 + 1 = 17 items: four percent items and then 0
     * to 1200. selectedPosition starts at 4, the 0 item.
     */
    class AmountSelectorAdapter : RecyclerView.Adapter<AmountSelectorAdapter.AmountViewHolder>() {
        var availableAmount: Double = 0.0
        var active = false
        var selectedPosition: Int = PERCENT_OFFSET
        /**
         * Set by AmountFocusListener to the keyboard's connection to the focused field; null while
         * neither field has focus.
         */
        var inputConnection: InputConnection? = null
        private var percentMode: Boolean = true

        abstract class AmountViewHolder(parent: ViewGroup, m_adapter: AmountSelectorAdapter) : RecyclerView.ViewHolder(
                parent.inflate2(R.layout.order_entry_spinner_item_new)) {
            private val adapter: AmountSelectorAdapter = m_adapter
            val textView: TextView = itemView.findViewById(R.id.text1)
            val selectedBackground: Drawable? = AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

            init {
                // A NO_POSITION click, on an item no longer bound to the adapter, is ignored.
                textView.setOnClickListener(View.OnClickListener {
                    val bindingAdapterPosition = bindingAdapterPosition
                    if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                        return@OnClickListener
                    }
                    adapter.applySelection(bindingAdapterPosition)
                })
            }

            open fun bind(position: Int, selected: Boolean) = textView.setBackground(if (selected) selectedBackground else null)
        }

        /**
         * Gets the raw position 0 to 3 from onBindViewHolder and shows the matching percent label.
         */
        class PercentViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : AmountViewHolder(parent, adapter) {
            override fun bind(position: Int, selected: Boolean) {
                super.bind(position, selected)
                val percent = when (position) {
                    0 -> "100%"
                    1 -> "75%"
                    2 -> "50%"
                    3 -> "25%"
                    else -> throw IllegalArgumentException()
                }
                textView.text = percent
            }
        }

        /**
         * Gets the amount already computed by onBindViewHolder, not the adapter position.
         */
        class NumberViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : AmountViewHolder(parent, adapter) {
            override fun bind(position: Int, selected: Boolean) {
                super.bind(position, selected)
                textView.text = currencyFormatter().format(position)
            }
        }

        /**
         * Converts the adapter position into what the holder displays; the selected check still
         * compares adapter positions.
         */
        override fun onBindViewHolder(holder: AmountViewHolder, position: Int) {
            val number = if (percentMode) {
                if (position >= 0 && position < PERCENT_MAX) {
                    position
                } else {
                    (position - PERCENT_OFFSET) * 100
                }
            } else {
                position * 100
            }
            holder.bind(number, position == selectedPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AmountViewHolder {
            return when (viewType) {
                TYPE_NUMBER -> NumberViewHolder(parent, this)
                TYPE_PERCENT -> PercentViewHolder(parent, this)
                else -> throw IllegalArgumentException("View type $viewType does not exist.")
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (percentMode && position >= 0 && position < PERCENT_MAX) {
                TYPE_PERCENT
            } else {
                TYPE_NUMBER
            }
        }

        override fun getItemCount(): Int {
            return if (percentMode) {
                (availableAmount / 100).toInt() + PERCENT_OFFSET + 1
            } else {
                Integer.MAX_VALUE
            }
        }

        /**
         * Moves the highlight to the item matching an amount typed into a field. Only whole
         * hundreds match: 300 selects position 7 in percent mode or 3 otherwise, while 250 clears
         * the selection. Percent items are never chosen here, and 300.5 truncates to 300 and still
         * matches.
         */
        fun updateSelectionForAmount(value: Double) {
            if (active) {
                val old = selectedPosition
                selectedPosition = if ((value.toInt()) % 100 == 0) {
                    value.toInt() / 100 + if (percentMode) PERCENT_OFFSET else 0
                } else {
                    RecyclerView.NO_POSITION
                }
                if (old != RecyclerView.NO_POSITION) {
                    notifyItemChanged(old)
                }
                if (selectedPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(selectedPosition)
                }
            }
        }

        /**
         * Handles a wheel click. Percent items take a share of the balance truncated to Int: 75%
         * of 1250 is 937.5, giving 937. The field's whole text is then replaced through the
         * keyboard's connection.
         */
        fun applySelection(position: Int) {
            val value = if (percentMode) {
                if (position >= 0 && position < PERCENT_MAX) {
                    when (position) {
                        0 -> availableAmount
                        1 -> availableAmount * 0.75
                        2 -> availableAmount * 0.5
                        3 -> availableAmount * 0.25
                        else -> throw IllegalArgumentException()
                    }.toInt()
                } else {
                    (position - PERCENT_OFFSET) * 100
                }
            } else {
                position * 100
            }
            // The commit below fires the field's watcher and calculateOtherCurrency; with active
            // false its updateSelectionForAmount call does nothing, so the clicked item, for
            // example a percent item, stays highlighted.
            active = false
            val ic = inputConnection
            ic?.let {
                val content = it.getExtractedText(ExtractedTextRequest(), 0)
                // Deleting the full length on both sides of the cursor removes the whole text
                // wherever the cursor sits.
                it.deleteSurroundingText(content.text.length, content.text.length)
                it.commitText(currencyFormatter().format(value), 1)
            }
            active = true
            val oldSelected = selectedPosition
            selectedPosition = position
            if (oldSelected != RecyclerView.NO_POSITION) {
                notifyItemChanged(oldSelected)
            }
            notifyItemChanged(selectedPosition)
        }

        /**
         * Selects the 0 item: position 4 in percent mode, position 0 otherwise.
         */
        fun resetSelection() {
            val old = selectedPosition
            selectedPosition = if (percentMode) PERCENT_OFFSET else 0
            notifyItemChanged(selectedPosition)
            if (old != RecyclerView.NO_POSITION) {
                notifyItemChanged(old)
            }
        }

        /**
         * Adds or removes the four percent items at the front. While active, the selection shifts
         * by four so it keeps pointing at the same amount: 300 at position 3 becomes position 7.
         */
        fun setPercentMode(enable: Boolean) {
            if (percentMode == enable) {
                return
            }
            percentMode = enable
            if (percentMode) {
                if (active) {
                    val oldSelected = selectedPosition
                    selectedPosition = if (oldSelected == RecyclerView.NO_POSITION) {
                        RecyclerView.NO_POSITION
                    } else {
                        oldSelected + PERCENT_OFFSET
                    }
                }
                notifyItemRangeInserted(0, PERCENT_OFFSET)
            } else {
                if (active) {
                    val oldSelected = selectedPosition
                    selectedPosition = if (oldSelected == RecyclerView.NO_POSITION) {
                        RecyclerView.NO_POSITION
                    } else {
                        oldSelected - PERCENT_OFFSET
                    }
                }
                notifyItemRangeRemoved(0, PERCENT_OFFSET)
            }
        }

        companion object {
            /**
             * Number of percent items in front of the hundreds; PERCENT_MAX bounds the same range
             * in the view-type and bind checks.
             */
            private const val PERCENT_OFFSET = 4
            private const val PERCENT_MAX = 4
            private const val TYPE_PERCENT = 1
            private const val TYPE_NUMBER = 0
        }
    }

    /**
     * Attached to both amount fields. On focus gain it shows that field's clear button, uses
     * percent items only for the from field, binds the keyboard and the wheel to the field's
     * InputConnection and highlights the field's current amount. On focus loss it hides the clear
     * button and disconnects the keyboard.
     */
    class AmountFocusListener(private val m_keyBoard: Oe2KeyboardView, private val m_deleteInput: View, private val m_wheelViewController: AmountSelectorAdapter) : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            m_deleteInput.visibility = if (hasFocus) View.VISIBLE else View.GONE
            m_wheelViewController.setPercentMode(hasFocus && view.id == R.id.from_input)
            // Rebinds every item because labels and highlight may change with the focused field
            // even when the mode does not.
            m_wheelViewController.notifyDataSetChanged()
            val et = view as EditText
            val numString = et.text.toString().trim()
            // An empty field is refilled with "0"; numString keeps the empty text, so the parse
            // below fails and the wheel is synced to 0.
            if (StringUtils.isEmptyText(numString)) {
                et.setText("0")
            }
            if (hasFocus) {
                m_keyBoard.inputConnection = et.onCreateInputConnection(EditorInfo())
                var value: Number = 0
                try {
                    value = currencyFormatter().parse(numString)
                } catch (ignored: ParseException) {
                    CommonUtils2.logErrorMessage("Impact converter focus change - number is unparseable, select 0")
                }
                m_wheelViewController.updateSelectionForAmount(value.toDouble())
            } else {
                m_keyBoard.inputConnection = null
            }
            // The wheel shares the keyboard's connection, so wheel clicks type into the same
            // focused field, or nowhere after focus is lost.
            m_wheelViewController.inputConnection = m_keyBoard.inputConnection
        }
    }

    companion object {
        private const val SAVED_STATE_SELECTED_POSITION = "SAVED_STATE_SELECTED_POSITION"

        /**
         * A single formatter both formats and parses the amounts, so text written into a field
         * parses back with the same rules.
         */
        fun currencyFormatter(): NumberFormat = NumberUtils.defaultFormat
    }
}
