/*
 * Fills the value part of a market data cell. It first lets the shared column binding run, then
 * replaces blank text with "-" in the theme's primary color with no background. When the cell has
 * an image view, it shows either the icon or the text.
 */
package app.columnvalues

import android.view.View
import android.widget.ImageView
import atws.app.R
import atws.shared.columnchooser.WebAppBasedViewHolder
import atws.shared.columnchooser.WebAppColumn
import atws.shared.util.BaseUIUtil
import app.model.BaseRow

class MarketDataValueViewHolder(column: WebAppColumn<out BaseRow<*, *>>, parent: View) : WebAppBasedViewHolder(column, parent, R.id.market_data_value, 0, false) {
  private val myPrimaryTextColor: Int

  init {
    // The color is looked up once from the parent view's theme and reused on every bind.
    myPrimaryTextColor = BaseUIUtil.getThemeColorForView(parent, R.attr.fg_primary)
  }

  override fun bind(position: Int, row: BaseRow<*, *>?) {
    super.bind(position, row)

    // Bidi marks are stripped first, so text made only of direction marks counts as empty.
    val currentText: CharSequence = BaseUIUtil.stripBidiMarks(textView.getText().toString())
    if (currentText.isEmpty()) {
      textView.setText("-")
      textView.setTextColor(myPrimaryTextColor)
      textView.setBackground(null)
    }

    val imgView: ImageView? = m_imageView
    if (imgView != null) {
      // Show either the icon or the text value, not both
      val hasImage: Boolean = imgView.getDrawable() != null
      imgView.setVisibility(if (hasImage) View.VISIBLE else View.GONE)
      textView.setVisibility(if (hasImage) View.GONE else View.VISIBLE)
    }
  }
}
