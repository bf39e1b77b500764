/*
 * Shows each column's value for a single record as a row of cells, each sized to a quarter of the
 * usable screen width. updateColumns wraps every column with the shared record into a ColumnValue,
 * and refresh then redraws the list. updateColumns does not notify the adapter itself, so refresh
 * has to follow it. The view type is the position, which lets onCreateViewHolder find the column
 * for that position. Each holder is built for one column and is marked non-recyclable.
 */
package app.columnvalues

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import app.resources.AndroidResources
import atws.app.R
import atws.shared.columnchooser.WebAppColumn
import atws.shared.util.BaseUIUtil
import control.Record
import utils.inflate2

class MarketDataAdapter(context: Context, private val m_record: Record, private val m_clickRunnable: Runnable) : RecyclerView.Adapter<MarketDataAdapter.MarketDataViewHolder>() {
  private val m_mktDataList: MutableList<ColumnValue> = mutableListOf<ColumnValue>()
  private val itemWidth: Int

  /**
   * Example: a screen width of 1080 and a nav_gap of 24 give (1080 - 48) / 4 = 258 pixels; integer
   * division drops any remainder.
   */
  init {
    // Each item takes a quarter of the screen width without the side gaps
    itemWidth = (BaseUIUtil.getScreenWidthOrDefault(context) - AndroidResources.getDimensionPixels(R.dimen.nav_gap) * 2) / 4
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketDataViewHolder {
    // viewType equals the position (see getItemViewType), so this is the column at the position
    // being created, and the new holder is tied to that column for its whole life.
    val columnValue: ColumnValue = m_mktDataList[viewType]
    return MarketDataViewHolder(parent, columnValue.column, m_clickRunnable)
  }

  override fun onBindViewHolder(holder: MarketDataViewHolder, position: Int) {
    holder.bind(m_mktDataList[position], itemWidth)
    // A holder is built around one column's formatter, so it is kept out of the recycle pool
    // rather than being reused for a different column.
    holder.setIsRecyclable(false)
  }

  override fun getItemViewType(position: Int): Int {
    // Giving every position its own type stops the RecyclerView from sharing a holder between
    // columns.
    return position
  }

  /**
   * Replaces the whole list without notifying the adapter, so call refresh afterwards; an empty
   * input leaves the adapter with no items.
   */
  fun updateColumns(mktDataList: List<WebAppColumn<*>>) {
    m_mktDataList.clear()
    m_mktDataList.addAll(mktDataList.map<WebAppColumn<*>, ColumnValue>({ column -> ColumnValue(column, m_record) }).toList())
  }

  fun refresh() {
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return m_mktDataList.size
  }

  class MarketDataViewHolder(parentView: ViewGroup, m_webAppColumn: WebAppColumn<*>, m_clickRunnable: Runnable) : RecyclerView.ViewHolder(parentView.inflate2(R.layout.market_data_item)) {
    private val myLabel: TextView = itemView.findViewById(R.id.market_data_label)
    private val myValueHolder: MarketDataValueViewHolder
    private val m_webAppColumn: WebAppColumn<*>
    private val m_clickRunnable: Runnable

    init {
      this.m_webAppColumn = m_webAppColumn
      this.m_clickRunnable = m_clickRunnable
      myValueHolder = MarketDataValueViewHolder(this.m_webAppColumn, itemView)
      // Every cell runs the same runnable, and the runnable is not told which cell was clicked.
      itemView.setOnClickListener(View.OnClickListener { view -> this.m_clickRunnable.run() })
    }

    fun bind(expanderRow: ColumnValue, itemWidth: Int) {
      val layoutParams: ViewGroup.LayoutParams = myLabel.getLayoutParams()
      // The label gets the cell width minus the end padding, e.g. 258 - 12 = 246 pixels.
      layoutParams.width = itemWidth - itemView.getPaddingEnd()
      myLabel.setLayoutParams(layoutParams)

      m_webAppColumn.applyLabel(myLabel)
      myValueHolder.bind(getBindingAdapterPosition(), expanderRow)

      myLabel.setGravity(GravityCompat.START)

      // The item view is set to the full cell width, while the label above stays narrower by the
      // padding.
      val itemLayoutParams: ViewGroup.LayoutParams = itemView.getLayoutParams()
      itemLayoutParams.width = itemWidth
      itemView.setLayoutParams(itemLayoutParams)
    }
  }
}
