package atws.activity.contractdetails4

import android.view.View
import android.view.ViewGroup
import app.text.Logger
import atws.app.R
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
/**
 * A class that manages the expandable bottom sheet. Header view with minimum content is always visible plus some body that can be expanded.
 * The header of the bottom sheet is placed into [headerContainer] child view. [bottomSheet] ViewGroup should have
 * [BottomSheetBehavior] applied to make it bottom sheet, and it should have [headerContainer] view inside.
 * [headerContainer] is a child view of [bottomSheet] that is used for making header section visible even if bottom sheet is
 * collapsed to some usually small height.
 */
abstract class ExpandableBottomSheet(val bottomSheet: ViewGroup) {

  interface HeightListener {
    fun onHeightChanged(newHeight: Int)
  }

  interface HeaderView {
    /**
     * A method to inform the header view that it is used in the expandable bottom sheet
     * and the bottom sheet state is changed. The header view should adjust its UI according to the new state.
     * @param state the new state of the bottom sheet, can be:
     *
     * [BottomSheetBehavior.STATE_EXPANDED]
     * [BottomSheetBehavior.STATE_COLLAPSED]
     * [BottomSheetBehavior.STATE_HIDDEN]
     * [BottomSheetBehavior.STATE_DRAGGING]
     * [BottomSheetBehavior.STATE_SETTLING]
     * [BottomSheetBehavior.STATE_HALF_EXPANDED]
     */
    fun onStateChanged2(state: Int)

    /**
     * A method to create the view for the header.
     * Note that it is not part of [ViewHolder] pattern, because header is always visible and should be removed on another header
     * is requested by the [ExpandableBottomSheet].
     * @param parent the parent view group for the view to be used in [LayoutInflater.inflate] if needed.
     * @return the view for the header.
     */
    fun createView(parent: ViewGroup): View

    /**
     * A method to set a post layout action that will be called when the header view is laid out and has a size.
     * This method will be called immediately, but the actual action will be performed after some UI transformation like header text update.
     * @param listener the action to be performed.
     */
    fun setPostLayoutAction(listener: Runnable)

    /**
     * A method to check if the title is visible in the header.
     */
    fun isTitleVisible(): Boolean
  }

  private var header: HeaderView? = null
  private val headerContainer: ViewGroup = bottomSheet.findViewById(R.id.bottom_sheet_header_container)
  val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(this.bottomSheet)
  /**
   * The hash code tells apart logs from several sheets with the same logger name.
   */
  val logger: Logger = utils.Logger("${loggerName}@${hashCode()}")

  /**
   * This is called during construction, so any override must not rely on subclass fields that are
   * not yet set.
   */
  var heightListener: HeightListener? = createHeightListener()

  protected open fun createHeightListener(): HeightListener? = null

  abstract val loggerName: String

  init {
    headerContainer.setOnClickListener {
      header?.let { header ->
        if (header.isTitleVisible()) {
          var newState = BottomSheetBehavior.STATE_EXPANDED
          if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            newState = BottomSheetBehavior.STATE_COLLAPSED
          }
          header.onStateChanged2(newState)
          // scroll the sheet content back to the top before changing the state
          bottomSheet.scrollTo(0, 0)
          behavior.state = newState
        }
      }
    }
    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
      override fun onStateChanged(view: View, i: Int) {
        header?.let {
          // A header with no visible title must not stay expanded, so any expansion (such as a
          // drag) is pushed back to collapsed.
          if (!it.isTitleVisible() && i == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
          }
        }
        header?.onStateChanged2(i)
      }

      override fun onSlide(view: View, v: Float) {
      }
    })
  }

  val state: Int
    get() = behavior.state

  val headerHeight: Int
    get() = headerContainer.height

  fun notifyHeaderState() {
    header?.onStateChanged2(behavior.state)
  }

  /**
   * Order matters: the new header gets the current state first, so its expander rotation is right
   * before its view exists. The post-layout action is registered before inflation and runs once at
   * once, while the old header is still laid out.
   */
  fun setHeader(header: HeaderView) {
    header.onStateChanged2(behavior.state)
    header.setPostLayoutAction(Runnable {
      updatePeekHeight()
    })
    // Only one header view lives in the container; a previous header's view is dropped before the
    // new one is added.
    headerContainer.removeAllViews()
    header.createView(headerContainer).apply {
      layoutParams = ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
      headerContainer.addView(this)
    }
    this.header = header
  }

  fun setVisible(isVisible: Boolean) {
    BaseUIUtil.setVisible(bottomSheet, isVisible)
    bottomSheet.post {
      updatePeekHeightVisible(isVisible)
    }
  }

  private fun updatePeekHeight() {
    behavior.peekHeight = headerContainer.height
    // A hidden sheet reports zero height to the listener, yet the peek height still tracks the
    // container's measured height.
    heightListener?.onHeightChanged(if (bottomSheet.visibility == View.VISIBLE) headerContainer.height else 0)
  }

  /**
   * The visibility is passed in because this runs after a post, when the view's own visibility
   * could have changed again.
   */
  private fun updatePeekHeightVisible(isVisible: Boolean) {
    behavior.peekHeight = headerContainer.height
    heightListener?.onHeightChanged(if (isVisible) headerContainer.height else 0)
  }
}
