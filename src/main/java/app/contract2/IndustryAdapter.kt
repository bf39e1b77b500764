/*
 * A RecyclerView adapter that shows industries, each as a name and an icon. The list is replaced
 * as a whole through setIndustries. Selection is handled by SelectableAdapter, which receives the
 * caller's selectionLimit. selectIndustry finds an industry by id and passes it to
 * setSelectedItem. Industry equality depends only on id, so indexOfItem and selection match
 * industries by id even after the list has been replaced with new objects.
 */
package app.contract2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.ui.SelectableAdapter

class IndustryAdapter(context: Context, selectionLimit: Int) : SelectableAdapter<IndustryAdapter.IndustryViewHolder, IndustryAdapter.Industry>(selectionLimit, 1) {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * setIndustries assigns the caller's list by reference, so the adapter reads whatever that
     * list holds at bind time.
     */
    private var industries = arrayListOf<Industry>()

    override fun getItemCount(): Int {
        return industries.size
    }

    override fun getItem(position: Int): Industry {
        return industries[position]
    }

    override fun indexOfItem(item: Industry): Int {
        return industries.indexOf(item)
    }

    override fun onBindViewHolder(holder: IndustryViewHolder, position: Int) {
        // The base class binds first, and then the name and icon for this position are applied.
        super.onBindViewHolder(holder, position)
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndustryViewHolder {
        val view = inflater.inflate(R.layout.industry_recycler_view_item, parent, false)
        return IndustryViewHolder(view, this)
    }

    class Industry(val id: String, val name: String, val icon: String) {
        /**
         * Two Industry objects with the same id but a different name or icon count as the same
         * item for indexOf and selection, and hashCode matches this rule.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return if (other is Industry) id == other.id else false
        }

        override fun hashCode(): Int = id.hashCode()
    }

    /**
     * Selects the first industry whose id equals code. If nothing matches, or setIndustries has
     * not been called yet, nothing is selected.
     */
    fun selectIndustry(code: String) {
        for (industry in industries) {
            if (industry.id == code) {
                setSelectedItem(industry)
                break
            }
        }
    }

    fun setIndustries(industries: ArrayList<Industry>) {
        this.industries = industries
        // A full refresh, because the new list may differ in every position.
        notifyDataSetChanged()
    }

    class IndustryViewHolder(val contentView: View, adapter: SelectableAdapter<*, *>) : SelectableAdapter.SelectableViewHolder(contentView, adapter) {
        val textView: TextView = contentView.findViewById(R.id.text)
        val imageView: ImageView = contentView.findViewById(R.id.image)

        fun bind(ind: Industry) {
            textView.text = ind.name
            imageView.setImageResource(getIconResource(ind.icon))
        }

        /**
         * Maps an icon code from the data to a drawable. An unknown code gives 0, which is not a
         * valid drawable id.
         */
        fun getIconResource(code: String) =
                when(code) {
                    "ind_Telecom" -> R.drawable.ic_ind_telecom
                    "ind_Energy" -> R.drawable.ic_ind_energy
                    "ind_Infrastructure" -> R.drawable.ic_ind_infrastructure
                    "ind_Utilities" -> R.drawable.ic_ind_utilities
                    "ind_ConsumerServices" -> R.drawable.ic_ind_consumerservices
                    "ind_BasicMaterials" -> R.drawable.ic_ind_basicmaterials
                    "ind_similar" -> R.drawable.ic_ind_similar
                    "real_estate" -> R.drawable.ic_ind_real_estate
                    "ind_Tech" -> R.drawable.ic_ind_tech
                    "ind_ConsumerGoods" -> R.drawable.ic_ind_consumergoods
                    "ind_Healthcare" -> R.drawable.ic_ind_healthcare
                    "ind_ConsumerStaples" -> R.drawable.ic_ind_consumerstaples
                    "ind_Industrials" -> R.drawable.ic_ind_industrials
                    "ind_Financials" -> R.drawable.ic_ind_financials
                    else -> 0
                }
    }
}
