/*
 * Shows a series of tooltip steps in a full-screen panel window laid over the activity. For the
 * current step it finds the target view, draws it into a bitmap, places that image at the view's
 * window position inside the container, and passes an anchor frame plus the image to Tooltip.show.
 * show() adds the container window and draws intros[currentIntro]; nextIntro moves one step
 * forward, and dismiss clears the views, removes the window and notifies the listener. saveState
 * and restoreState carry the step index, a showing flag and the subclass's savedId through a
 * Bundle, and restoreState reopens the window after the next layout. If contentView is detached
 * while showing, the window is dismissed.
 */
package atws.shared.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.ids.ColorIds
import app.ids.DrawableIds
import app.ids.ResourceIds
import app.resources.AndroidResources
import atws.shared.ui.tooltip.ActionTooltip
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2

/**
 * Base class for tooltip windows
 *
 * - Attaches a [TooltipContainer] to the window manager in order to display tooltip over the entire screen.
 *   on detach check was added to contentView to dismiss [BaseTooltipWindow] if it's active
 *
 * - a snapshot of the target view is added to [container] as an imageView, next to the tooltip
 *
 * - when [isDismissibleOnBack] is true, [container] is clickable and has [onContainerTouch] attached to it,
 *   so touching it or pressing back dismisses the window
 *
 */
abstract class BaseTooltipWindow constructor(
    protected val activity: Activity,
    contentView: View
) {

    /**
     * Called at the end of every dismiss(), after the container has been removed from the window
     * manager.
     */
    private var dismissListener: DismissListener? = null

    //dismiss if any view other than tooltip is touch if this set to be true
    protected open fun isDismissibleOnBack() = false

    /**
     * Full-screen overlay that holds the target snapshot and the tooltip anchor; its key handling
     * can close the window on back.
     */
    private val container: TooltipContainer = TooltipContainer(activity)
    private val layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()

    private var currentTooltip: ActionTooltip? = null
    /**
     * Index into intros of the step on screen; saved and restored through the Bundle.
     */
    private var currentIntro: Int = 0

    /**
     * Set true in show() and false in dismiss(); restoreState and the detach listener check it so
     * they neither add the container twice nor remove it when it is not attached.
     */
    protected var showing: Boolean = false

    /**
     * Side in pixels of the area kept from the target snapshot when a step is highlighted.
     */
    protected val highlightPadding: Int = AndroidResources.getDimensionPixels(ResourceIds.tooltip_highlight_size)

    /**
     * Steps in display order; currentIntro indexes this list directly.
     */
    protected abstract val intros: List<ToolTipData>

    /**
     * Written to the Bundle so isShowingForId can tell which window type was showing.
     */
    protected abstract val savedId: Int

    init {
        layoutParams.apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            format = PixelFormat.TRANSLUCENT
            // isDismissibleOnBack() runs here during base construction, so an override must return
            // its value without reading subclass properties, which are not yet initialized.
            flags = if (isDismissibleOnBack())
                WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR
            else WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR or
                    // A non-focusable window gets no key events, so back reaches the activity; the
                    // dismissible variant stays focusable so TooltipContainer.dispatchKeyEvent can
                    // see KEYCODE_BACK.
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        container.setBackgroundColor(ContextCompat.getColor(activity, ColorIds.tooltip_background))
        if (isDismissibleOnBack()) {
            container.isClickable = true
            // Clickable makes the container consume touches that no tooltip child takes, so
            // onContainerTouch sees the whole gesture.
            container.setOnTouchListener { v, event -> onContainerTouch(this, v, event) }
        }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // The listener removes itself, so this runs at most once per window.
                if (showing) dismiss()
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    fun show() {
        showing = true
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Adding the same container a second time fails, which is why show() must only run while
        // not showing.
        windowManager.addView(container, layoutParams)
        showCurrentIntro()
    }

    fun dismiss() {
        showing = false
        clearContainer()
        // The container's context is the activity passed to TooltipContainer.
        val windowManager = container.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.removeView(container)
        dismissListener?.onDismiss()
    }

    fun restoreState(savedInstanceState: Bundle, view: View) {
        // A missing key restores step 0.
        currentIntro = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_INTRO, 0)
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Deferred to the first global layout so target views have a nonzero size when the
                // snapshot is taken.
                if (!showing) show()
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun saveState(outState: Bundle) {
        // Nothing is written while hidden, so isShowingForId returns false for this Bundle.
        if (showing) {
            outState.apply {
                putInt(SAVED_INSTANCE_CURRENT_INTRO, currentIntro)
                putBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, showing)
                putInt(SAVE_INSTANCE_ID, savedId)
            }
        }
    }

    /**
     * Returns false and logs when the target is missing or not laid out; showCurrentIntro then
     * ends the whole tour.
     */
    private fun isTargetViewValid(tooltipName: String, targetView: View?): Boolean {
        return when {
            targetView == null -> {
                CommonUtils2.logErrorMessage("BaseTooltipWindow tooltip ($tooltipName) cannot be displayed as targetView is not found")
                false
            }

            targetView.width <= 0 || targetView.height <= 0 -> {
                CommonUtils2.logErrorMessage("BaseTooltipWindow tooltip ($tooltipName) cannot be displayed because targetView has " +
                        "zero dimension (width = ${targetView.width}, height = ${targetView.height}).")
                false
            }

            else -> true
        }
    }

    fun nextIntro() {
        // intros[currentIntro] is read without a bounds check, so a following step must exist.
        currentIntro++
        showCurrentIntro()
    }

    private fun showCurrentIntro() {
        // Removes the previous step's views before this step's views are added.
        clearContainer()
        val toolTipData = intros[currentIntro]
        val targetView = activity.findViewById<View>(toolTipData.targetViewId)
        if (!isTargetViewValid(toolTipData.debugName, targetView)) {
            dismiss()
            return
        }
        //capture the target view into a bitmap
        val targetBitmap = Bitmap.createBitmap(targetView.width, targetView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(targetBitmap)
        // The bitmap matches the target's size, so its drawing is copied one to one.
        targetView.draw(canvas)
        val location = IntArray(2)

        // Window coordinates; insets are subtracted further down.
        targetView.getLocationInWindow(location)

        val layerDrawable: LayerDrawable = if (toolTipData.highlighted) {
            val maskDrawable = AppCompatResources.getDrawable(activity, DrawableIds.tooltip_highlight_mask)
            val padding = highlightPadding
            val height = targetBitmap.height
            val width = targetBitmap.width
            val top = if (height > padding) (height - padding) / 2 else 0
            val left = if (width > padding) (width - padding) / 2 else 0
            location[1] += (height - padding) / 2
            location[0] += (width - padding) / 2
            // Example: width 200, height 100, padding 40 gives top 30 and left 80, a 40x40 crop
            // from (80,30), and the location moves by (80,30) so the crop sits over the target's
            // center.
            val croppedBitmap = Bitmap.createBitmap(targetBitmap, left, top, width - left * 2, height - top * 2)
            LayerDrawable(arrayOf(maskDrawable, BitmapDrawable(activity.resources, croppedBitmap))).apply {
                // Layer 1 is the cropped snapshot, centered over the mask at layer 0.
                setLayerGravity(1, Gravity.CENTER)
            }
        } else {
            LayerDrawable(arrayOf(BitmapDrawable(activity.resources, targetBitmap)))
        }

        // rootWindowInsets is null when the view is not attached, and then the location is left
        // unchanged.
        targetView.rootWindowInsets?.run {
            location[0] = location[0].minus(systemWindowInsetLeft)
            location[1] = location[1].minus(systemWindowInsetTop)
        }

        val imageLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = location[0]
            // The margins put the image's top-left corner at the computed position of the target
            // or its center crop.
            topMargin = location[1]
            gravity = Gravity.LEFT
        }
        val imageView = ImageView(activity).apply {
            setImageDrawable(layerDrawable)
        }

        // Animates the snapshot's appearance.
        TransitionManager.beginDelayedTransition(container)
        container.addView(imageView, imageLayoutParams)
        val tooltipAnchor = FrameLayout(activity).apply {
            // Full-size anchor with 8dp start and end margins; Tooltip.show positions the tooltip
            // inside it relative to imageView.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                val dpMargin = BaseUIUtil.dpToPx(8)
                marginStart = dpMargin
                marginEnd = dpMargin
            }
        }
        container.addView(tooltipAnchor)
        Tooltip.show(tooltipAnchor, createTooltip(toolTipData), imageView)
    }

    /**
     * Subclasses override this to supply a different Tooltip for the same step data.
     */
    protected open fun createTooltip(toolTipData: ToolTipData): Tooltip {
        return ActionTooltip(activity, toolTipData)
    }

    protected fun clearContainer() {
        // Also used by dismiss(), so the window is emptied before it is removed.
        TransitionManager.beginDelayedTransition(container)
        currentTooltip?.dismiss()
        container.removeAllViews()
    }

    /**
     * ImpactTooltipDialog calls this on its context when that context implements it.
     */
    interface ImpactTooltipListener {
        fun showImpactTooltip()
    }

    interface DismissListener {
        fun onDismiss()
    }

    inner class TooltipContainer(context: Activity) : FrameLayout(context) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Back is handled only in the dismissible mode, which is also the only mode where the
            // window is focusable.
            return if (isDismissibleOnBack() && event.keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else super.dispatchKeyEvent(event)
        }
    }

    fun setDismissListener(listener: DismissListener?) {
        dismissListener = listener
    }

    companion object {
        private const val SAVED_INSTANCE_CURRENT_INTRO = "SAVED_INSTANCE_CURRENT_INTRO"
        private const val SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS = "SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS"
        private const val SAVE_INSTANCE_ID = "SAVE_INSTANCE_ID"

        /**
         * Returns false for other actions so the clickable container's own handling consumes
         * ACTION_DOWN, which keeps the later ACTION_UP coming here.
         */
        private fun onContainerTouch(close: BaseTooltipWindow, v: View, event: MotionEvent): Boolean {
            return if (event.action == MotionEvent.ACTION_UP) {
                close.dismiss()
                true
            } else false
        }

        /**
         * True only for a Bundle written by saveState while showing whose saved id equals id; a
         * missing id reads as -1.
         */
        fun isShowingForId(savedInstanceState: Bundle, id: Int) =
            savedInstanceState.getBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, false) &&
                    savedInstanceState.getInt(SAVE_INSTANCE_ID, -1) == id
    }
}
