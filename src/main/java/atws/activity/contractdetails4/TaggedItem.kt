package atws.activity.contractdetails4

import app.model.SimpleRow
import app.tablekeys.KeyedRow

class TaggedItem(val m_name: String, private val m_tag: String, private var isHidden: Boolean) : SimpleRow(), KeyedRow {
  override fun getKey(): String {
    return m_tag
  }

  /**
   * Stored as a hidden flag, so a new item is visible when it is built with false.
   */
  override fun isExpanded(): Boolean {
    return !isHidden
  }

  override fun setExpanded(visible: Boolean) {
    isHidden = !visible
  }

  /** A tap toggles the row's selection, which is this flag: what the editor saves and its check box shows. */
  override fun isSelected(): Boolean = isExpanded()

  override fun setSelected(selected: Boolean) = setExpanded(selected)

  fun isSelectable(): Boolean {
    return true
  }
}
