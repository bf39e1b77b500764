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
  override fun isVisible(): Boolean {
    return !isHidden
  }

  override fun setVisible(visible: Boolean) {
    isHidden = !visible
  }

  /** The row's expanded state is its visible flag. */
  override fun isExpanded(): Boolean = isVisible()

  override fun setExpanded(value: Boolean) = setVisible(value)

  /** A tap toggles the row's selection, which is this flag: what the editor saves and its check box shows. */
  override fun isSelected(): Boolean = isVisible()

  override fun setSelected(selected: Boolean) = setVisible(selected)

  override fun isSelectable(): Boolean {
    return true
  }

  /** The editor's label shows the section's name. */
  override fun getsTitle(): String = m_name
}
