/*
 * A base bottom sheet that reads a reasons text from its arguments in onCreate and puts it into a
 * text view of a layout each subclass picks through layoutResource(). The fragment lifecycle runs
 * onCreate before onViewCreated, so the lateinit field is set before it is read.
 */
package atws.activity.contractdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ids.ViewIds
import atws.shared.ui.TwsBottomSheetDialogFragment

abstract class BaseTradingRestrictedBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private lateinit var m_tradingIneligibilityReasons: CharSequence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no arguments or no CharSequence under this key, so whoever
        // creates the sheet must supply one.
        m_tradingIneligibilityReasons = requireArguments().getCharSequence(
            "TRADING_INELIGIBILITY_REASONS"
        )!!
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(layoutResource(), container, false)
    }

    /**
     * The layout must hold a TextView with id ViewIds.hl, or onViewCreated fails on a null view.
     */
    abstract fun layoutResource(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val headLine = view.findViewById<TextView>(ViewIds.hl)
        headLine.text = m_tradingIneligibilityReasons
    }

}
