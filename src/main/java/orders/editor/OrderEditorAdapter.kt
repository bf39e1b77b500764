package orders.editor

import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.shared.activity.orders.oe2.Oe2EditorType

/**
 * Pages of the order editor sheet, one per editor type that the order fields offer and that is not
 * disabled. Quantity and price pages host the fields' own inputs; the other pages show the current
 * value. The done action of an input closes the sheet through onDone.
 */
class OrderEditorAdapter(private val m_editorModifiedListener: OrderEditorFields, private val m_onDone: () -> Unit) :
    RecyclerView.Adapter<OrderEditorAdapter.EditorViewHolder>() {

    private val m_disabledEditors = mutableSetOf<Oe2EditorType>()

    val visibleEditors: List<Oe2EditorType>
        get() = m_editorModifiedListener.editorTypes.orEmpty().filter { it !in m_disabledEditors }

    fun setEditorEnabled(enable: Boolean, editorType: Oe2EditorType) {
        val changed = if (enable) m_disabledEditors.remove(editorType) else m_disabledEditors.add(editorType)
        if (changed) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = visibleEditors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        // ViewPager2 pages must fill the pager.
        val page = FrameLayout(parent.context)
        page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return EditorViewHolder(page)
    }

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int) {
        holder.bind(visibleEditors[position])
    }

    private fun inputFor(editorType: Oe2EditorType): EditText? = when (editorType) {
        Oe2EditorType.QUANTITY, Oe2EditorType.AMOUNT -> m_editorModifiedListener.quantityField
        Oe2EditorType.LIMIT_PRICE -> m_editorModifiedListener.priceField
        Oe2EditorType.STOP_PRICE -> m_editorModifiedListener.stopField
        else -> null
    }

    private fun valueText(editorType: Oe2EditorType): CharSequence? = when (editorType) {
        Oe2EditorType.ORDER_TYPE -> m_editorModifiedListener.orderType?.token?.label
        Oe2EditorType.ACCOUNT -> m_editorModifiedListener.accountId
        Oe2EditorType.MARKET_HOURS -> m_editorModifiedListener.marketHours?.displayName
        else -> m_editorModifiedListener.description
    }

    open inner class EditorViewHolder(private val m_page: FrameLayout) : RecyclerView.ViewHolder(m_page) {
        fun bind(editorType: Oe2EditorType) {
            m_page.removeAllViews()
            val input = inputFor(editorType)
            if (input != null) {
                (input.parent as? ViewGroup)?.removeView(input)
                m_page.addView(input)
                input.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        m_onDone()
                        true
                    } else {
                        false
                    }
                }
            } else {
                m_page.addView(TextView(m_page.context).apply { text = valueText(editorType) })
            }
        }
    }

    /**
     * Page of a price that a price wheel (RulePriceWheelAdapter) edits: the wheel reads the order's
     * current rules from the adapter's editor fields. Nothing builds such a page yet.
     */
    inner class PriceViewHolder(page: FrameLayout) : EditorViewHolder(page) {
        val m_editorModifiedListener: OrderEditorFields get() = this@OrderEditorAdapter.m_editorModifiedListener
    }
}
