/*
 * Shows a sequence of order-entry editors, one page at a time, in a ViewPager2 inside a bottom
 * sheet, and removes itself when the user moves past the last page or hides the sheet. Static
 * helpers find the instance by its fragment tag and pass update and enable requests to it; each of
 * these does nothing if no such fragment exists or its adapter is not yet built. The adapter is
 * built only once both the pager view and the OrderEditorFields listener exist, whichever arrives
 * first. The editor on screen is saved as an EditorInitializerData so that a recreated fragment
 * reopens on the same editor.
 */
package atws.shared.activity.orders.oe2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import atws.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import orders.editor.EditorInitializerData
import orders.editor.OrderEditorAdapter
import orders.editor.OrderEditorFields

class Oe2EditorBottomSheetDialog : Fragment() {
    private lateinit var m_editorInitializerData :EditorInitializerData
    /**
     * Public to read but private to set: it is assigned through modifiedValueListener(), which
     * also tries to build the pager.
     */
    var m_modifiedValueListener :OrderEditorFields? = null
        private set
    private lateinit var m_viewPager :ViewPager2
    private lateinit var m_editorAdapter :OrderEditorAdapter

    companion object {
        const val FRAGMENT_TAG = "OrderEntryEditorBottomSheetDialog"

        @JvmStatic
        fun dismissEditor(fragmentActivity: FragmentActivity):Boolean {
            val fm = fragmentActivity.supportFragmentManager
            val fragment = fm.findFragmentByTag(FRAGMENT_TAG)

            if (fragment is Oe2EditorBottomSheetDialog) {
                fragment.dismiss();
                return true;
            }
            return false;
        }

        @JvmStatic
        fun enableEditor(activity :FragmentActivity?, enable :Boolean, editorToEnable: Oe2EditorType) {
            val fragment = findDialog(activity)
            fragment?.enableEditor(enable, editorToEnable)
        }

        @JvmStatic
        fun valueChangedByField(activity : FragmentActivity?, editorType :Oe2EditorType) {
            val fragment = findDialog(activity)
            // The string is handed to notifyItemChanged as the payload, so only the matching
            // visible page is rebound with it.
            fragment?.update(editorType, "SPINNER_SELECTION_CHANGED")
        }

        @JvmStatic
        fun updateFromRecord(activity : FragmentActivity?) {
            val fragment = findDialog(activity)
            fragment?.updateFromRecord()
        }

        @JvmStatic
        fun updateEditor(activity : FragmentActivity?, editorType :Oe2EditorType) {
            val fragment = findDialog(activity)
            fragment?.update(editorType)
        }

        @JvmStatic
        fun updateEstimateLabel(activity : FragmentActivity?) {
            val fragment = findDialog(activity)
            fragment?.let {
                // The same payload goes to both pages, but update() skips whichever type is not
                // currently visible.
                it.update(Oe2EditorType.AMOUNT, "ESTIMATED_AMOUNT_CHANGE")
                it.update(Oe2EditorType.QUANTITY, "ESTIMATED_AMOUNT_CHANGE")
            }
        }

        /**
         * Returns null when the activity is null, no fragment has the tag, or the tag belongs to a
         * different fragment type.
         */
        fun findDialog(activity : FragmentActivity?): Oe2EditorBottomSheetDialog? {
            val fm = activity?.supportFragmentManager
            val dialogFragment = fm?.findFragmentByTag(FRAGMENT_TAG)
            return if (dialogFragment is Oe2EditorBottomSheetDialog) dialogFragment else null
        }

        @JvmStatic
        fun newInstance(initialConfiguration :EditorInitializerData):Oe2EditorBottomSheetDialog {
            // The data travels in the arguments Bundle, so it survives recreation; onCreate reads
            // it back under the same key.
            return Oe2EditorBottomSheetDialog().apply {
                val bundle = Bundle()
                bundle.putParcelable("ARG_INITIALIZER_DATA", initialConfiguration)
                arguments = bundle
            }
        }
    }

    fun modifiedValueListener(listener :OrderEditorFields?) {
        m_modifiedValueListener = listener
        // The listener may arrive before or after onViewCreated, so both paths call
        // initializeViewPager, which builds the adapter only once.
        initializeViewPager()
    }

    private fun displayNextEditor() {
        val nextItem = m_viewPager.currentItem + 1
        // With 3 visible editors, position 1 moves to 2; at position 2 nextItem is 3, which is not
        // below 3, so the fields are cleared and the sheet closes.
        if (nextItem < m_editorAdapter.itemCount) {
            m_viewPager.currentItem = nextItem
        } else {
            m_modifiedValueListener?.clearFields()
            dismiss()
        }
    }

    fun requestNextEditor() {
        displayNextEditor()
    }

    fun update(editorType: Oe2EditorType, notifyPayload :String? = null) {
        // Calls made before the adapter exists are dropped without effect.
        if (::m_editorAdapter.isInitialized) {
            val position = m_editorAdapter.visibleEditors.indexOf(editorType)
            if (position != -1) {
                m_editorAdapter.notifyItemChanged(position, notifyPayload)
            }
        }
    }

    fun updateEditorType(editorType: Oe2EditorType) {
        // Both lateinit fields must already be set, otherwise Kotlin throws
        // UninitializedPropertyAccessException.
        m_viewPager.setCurrentItem(m_editorAdapter.visibleEditors.indexOf(editorType), false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The pager pages over visibleEditors, so the pager position indexes that list. Before the
        // adapter is built, or with no editor at that position, the initializer's type is kept.
        val currentEditorType = (if (::m_editorAdapter.isInitialized) m_editorAdapter.visibleEditors.getOrNull(m_viewPager.currentItem) else null) ?: m_editorInitializerData.editorType
        // Only the editor type is kept; onCreate restores it under this key in place of the
        // arguments.
        outState.putParcelable("SAVED_STATE_INITIALIZER_DATA", EditorInitializerData(currentEditorType))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A first creation reads the arguments, while a restored instance reads the saved type, so
        // it reopens on the last editor shown rather than the first.
        if (savedInstanceState == null) {
            arguments?.let {
                m_editorInitializerData = it.getParcelable<EditorInitializerData>("ARG_INITIALIZER_DATA")
                        ?: throw IllegalArgumentException("Initial configuration should be provided")
            }
        } else {
            m_editorInitializerData = savedInstanceState.getParcelable<EditorInitializerData>("SAVED_STATE_INITIALIZER_DATA")
                    ?: throw IllegalArgumentException("Initial configuration should be provided")
        }
    }

    private fun updateFromRecord() {
        // A record change reaches only the QUANTITY page.
        update(Oe2EditorType.QUANTITY, "PERCENT_INPUT_CHANGED")
    }

    fun enableEditor(enable :Boolean, editorToEnable :Oe2EditorType) {
        if (::m_editorAdapter.isInitialized) {
            m_editorAdapter.setEditorEnabled(enable, editorToEnable)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.oe2_editor_bottom_sheet_dialog, container, false)

    private fun initializeViewPager() {
        // All three checks must pass: the view exists, a listener is set, and no adapter has been
        // built yet.
        if (::m_viewPager.isInitialized && m_modifiedValueListener != null && !::m_editorAdapter.isInitialized) {
            m_viewPager.let { viewPager ->
                m_editorAdapter = OrderEditorAdapter(m_modifiedValueListener!!) { dismiss() }
                viewPager.apply {
                    adapter = m_editorAdapter
                    offscreenPageLimit = 1
                    setPageTransformer { _, _ -> }
                    // With swiping off, pages change only through requestNextEditor,
                    // updateEditorType or the initial position.
                    isUserInputEnabled = false
                }
                val pageCallback = object : ViewPager2.OnPageChangeCallback() {
                    // Every selection rebinds the page and tells the listener which editor is now
                    // active.
                    override fun onPageSelected(position: Int) {
                        m_editorAdapter.notifyItemChanged(position)
                        val selectedEditorType = m_editorAdapter.visibleEditors[position]
                        m_modifiedValueListener?.setEditorType(selectedEditorType)
                    }
                }
                viewPager.setCurrentItem(m_editorAdapter.visibleEditors.indexOf(m_editorInitializerData.editorType), false)
                // The callback is registered after the first setCurrentItem, so it is invoked by
                // hand once to report the starting page.
                pageCallback.onPageSelected(viewPager.currentItem)
                viewPager.registerOnPageChangeCallback(pageCallback)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // BottomSheetBehavior.from throws IllegalArgumentException unless this view's layout
        // params carry a BottomSheetBehavior.
        BottomSheetBehavior.from(view).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            peekHeight = 0
            // Because the collapsed state is skipped and the peek height is 0, dragging the sheet
            // down goes straight to hidden, which triggers dismiss below.
            skipCollapsed = true
            isHideable = true
            addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    //ignore
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss()
                    }
                }
            })
        }

        m_viewPager = view.findViewById(R.id.view_pager)
        initializeViewPager()
        // Sends a focus event so that accessibility services move to the newly shown sheet.
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    fun dismiss() {
        // The listener is refreshed before removal; the fragment is removed through a transaction
        // because it is a plain Fragment, not a DialogFragment.
        m_modifiedValueListener?.refresh()

        val transaction = parentFragmentManager.beginTransaction()
        transaction.remove(this)
        transaction.commit()
    }
}
