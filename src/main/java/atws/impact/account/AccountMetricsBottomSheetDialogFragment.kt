/*
 * Bottom sheet that lists account metrics. It inflates its layout in the guarded create hook, then
 * attaches a new ImpactMetricsAdapter to the account_metrics recycler view once the view exists.
 */
package atws.impact.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.impact2.ImpactMetricsAdapter

class AccountMetricsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        /**
         * JvmStatic lets Java callers call newInstance directly, and the new fragment is given no
         * arguments.
         */
        @JvmStatic
        fun newInstance(): AccountMetricsBottomSheetDialogFragment {
            val fragment = AccountMetricsBottomSheetDialogFragment()

            return fragment
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.impact_account_metrics_bottom_dialog_fragment, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.account_metrics)

        recyclerView.adapter = ImpactMetricsAdapter()
    }
}
