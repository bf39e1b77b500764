/*
 * Shows a currency keyboard and an optional wheel of choices inside the converter_keyboard
 * container, and forwards what the user picks to a RestWebAppSubscription. setOptions is the entry
 * point: it inflates or clears the keyboard, then replaces the option list from JSON and hands a
 * copy to OptionsAdapter. Tapping a row makes the adapter mark it selected and call back
 * onOptionSelected with its index, which sends that option's key. Typing a keyboard character
 * clears the wheel selection before the character is forwarded, so a choice and typed input are
 * not both highlighted.
 */
package atws.activity.melneno

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.app.R
import atws.shared.activity.orders.oe2.Oe2KeyboardView
import org.json.JSONArray
import org.json.JSONObject
import utils.inflate2

class ConverterKeyboard(
    rootView: View,
    private val subscription: RestWebAppSubscription,
) {
    val container: ViewGroup? = rootView.findViewById(R.id.converter_keyboard)
    var keyboardView: Oe2KeyboardView? = null
    var wheelGroup: Group? = null
    val options = mutableListOf<KeyboardOption>()
    val adapter = OptionsAdapter(this)

    /**
     * Inflates only when shown and the container is empty, so repeated calls with show true keep
     * the existing views. A null container makes both branches do nothing. The "positive" type
     * wraps the context in a different theme overlay.
     */
    fun updateKeyboard(show: Boolean, type: String?) {
        val container = container
        if (show && container?.childCount == 0) {
            val inflater = LayoutInflater.from(
                if (type == "positive") ContextThemeWrapper(container.context, R.style.ThemeOverlay_Impact_Carbon)
                else container.context
            )
            val inflatedView = inflater.inflate(R.layout.impact_currency_keyboard, container, false)
            // -1 is MATCH_PARENT, so the keyboard fills the container's height.
            inflatedView.layoutParams.height = -1
            keyboardView = inflatedView.findViewById<Oe2KeyboardView>(R.id.keyboard).apply {
                m_onCharacterClickedListener = object : Oe2KeyboardView.OnCharacterClickedListener {
                    override fun onCharacterClicked(clickedCharacter: Oe2KeyboardView.TextTransform) {
                        adapter.clearSelection()
                        subscription.onKeyboardInput(clickedCharacter)
                    }
                }
            }
            // Starts hidden. setOptions shows it again once the option list is non-empty.
            wheelGroup = inflatedView.findViewById<Group>(R.id.keyboard_wheel_group).apply {
                visibility = View.GONE
            }
            with(inflatedView.findViewById<RecyclerView>(R.id.layout_wheel_holder)) {
                visibility = View.GONE
                adapter = this@ConverterKeyboard.adapter
                (layoutManager as LinearLayoutManager).apply {
                    reverseLayout = false
                }
            }
            container.addView(inflatedView)
        } else if (!show) {
            container?.removeAllViews()
        }
    }

    /**
     * The index comes from the adapter, whose items are a copy of options taken in setOptions, so
     * the two lists line up.
     */
    fun onOptionSelected(index: Int) {
        val option = options[index]
        subscription.sendSelectedOption(option.key)
    }

    fun setOptions(show: Boolean, type: String?, options: JSONArray?) {
        updateKeyboard(show, type)
        container?.visibility = if (show) View.VISIBLE else View.GONE
        // A null or empty array leaves the previous options in place. For example, if show is
        // true, options is [] and three options remain from before, the wheel stays visible with
        // those three.
        if (options != null && options.length() != 0) {
            this.options.clear()
            for (i in 0 until options.length()) {
                this.options.add(KeyboardOption.parse(options.getJSONObject(i)))
            }
            adapter.setItems(this.options)
        }
        wheelGroup?.visibility = if (this.options.isNotEmpty()) View.VISIBLE else View.GONE
    }

    class KeyboardOption(
        m_text: String,
        m_key: String,
    ) {
        val text: String = m_text
        val key: String = m_key

        companion object {
            /**
             * optString returns an empty string for a missing key, so a malformed entry still
             * yields an option rather than throwing.
             */
            fun parse(unparsedOption: JSONObject): KeyboardOption {
                return KeyboardOption(
                    m_text = unparsedOption.optString("text"),
                    m_key = unparsedOption.optString("key"),
                )
            }
        }
    }

    class OptionsAdapter(
        private val m_keyboardLogic: ConverterKeyboard,
    ) : RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>() {
        /**
         * -1 means no row is selected. Both notifications in selectIndex and clearSelection rely
         * on it.
         */
        private var selectedIndex = -1
        private val items = mutableListOf<KeyboardOption>()

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.bind(items[position].text, selectedIndex == position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent, this)
        }

        fun selectIndex(index: Int) {
            val previousSelectedIndex = selectedIndex
            selectedIndex = index
            notifyItemChanged(previousSelectedIndex)
            notifyItemChanged(selectedIndex)
            // The subscription is notified on every tap, even when the same row is tapped again.
            m_keyboardLogic.onOptionSelected(index)
        }

        fun clearSelection() {
            val previousSelectedIndex = selectedIndex
            if (previousSelectedIndex != -1) {
                selectedIndex = -1
                notifyItemChanged(previousSelectedIndex)
            }
        }

        fun setItems(value: List<KeyboardOption>) {
            this.items.clear()
            this.items.addAll(value)
            // A new list always drops the old selection, because an old index may point to a
            // different option.
            selectedIndex = -1
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class OptionViewHolder(
            parent: ViewGroup,
            private val m_adapter: OptionsAdapter,
        ) : RecyclerView.ViewHolder(
            parent.inflate2(
                R.layout.order_entry_spinner_item_new
            )
        ) {
            val label = itemView.findViewById<TextView>(R.id.text1)
            private val selectedBackground = AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

            init {
                label.setOnClickListener {
                    // bindingAdapterPosition is NO_POSITION while the holder is being removed or
                    // rebound, and a click in that window is dropped.
                    val index = bindingAdapterPosition
                    if (index != RecyclerView.NO_POSITION) {
                        m_adapter.selectIndex(index)
                    }
                }
            }

            fun bind(amount: String, selected: Boolean) {
                // A new background Drawable is loaded for each holder and is shown only on the
                // selected row.
                label.background = if (selected) selectedBackground else null
                label.text = amount
            }
        }
    }
}
