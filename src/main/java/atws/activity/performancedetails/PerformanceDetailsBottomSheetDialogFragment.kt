/*
 * Bottom sheet that shows performance details for one contract id string by hosting a
 * PerformanceDetailsWebAppFragment in a child container. show() stores the id in the arguments and
 * displays the sheet under TAG. onViewCreated reads the id back and adds the child web fragment
 * with a 0.8 height ratio; if the id is missing, the sheet stays empty.
 */
package atws.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class PerformanceDetailsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {

        const val TAG = "PERFORMANCE_DETAILS_BOTTOM_SHEET"
        /**
         * Passed to the child so its web view is 80% of the screen height, for example 1600 px on
         * a 2000 px screen.
         */
        const val HEIGHT_RATIO = 0.8f

        @JvmStatic
        fun show(conidExStr: String, fragmentManager: FragmentManager) {
            val bundle = Bundle().apply {
                putString(PerformanceDetailsWebAppFragment.CONID, conidExStr)
            }

            val dialog = PerformanceDetailsBottomSheetDialogFragment().apply {
                arguments = bundle
            }
            dialog.show(fragmentManager, TAG)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs only on first creation, because after a restore the child fragment manager
        // brings back the existing child and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Load initial content when the fragment is created
            val conidExStr = arguments?.getString(PerformanceDetailsWebAppFragment.CONID)
            conidExStr?.let { requiredNotEmptyString ->
                val fragment = PerformanceDetailsWebAppFragment.create(requiredNotEmptyString, HEIGHT_RATIO)

                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_holder, fragment, "PERFORMANCE_DETAILS_BOTTOM_SHEET_DIALOG_WEB_APP_FRAGMENT_TAG")
                    .commit()
            }
        }
    }
}
