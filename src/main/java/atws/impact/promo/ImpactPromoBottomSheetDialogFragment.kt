/*
 * Shows a bottom sheet whose only content is an ImpactPromoWebAppFragment placed in the fragment
 * holder. create stores the promo type in the sheet's arguments, and onViewCreated passes those
 * same arguments to the child.
 */
package atws.impact.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

class ImpactPromoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val t = ImpactPromoWebAppFragment()
        t.arguments = arguments
        // When the sheet is recreated and the manager has restored the child, no second child is
        // added and the new instance is dropped.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null) {
            childFragmentManager.beginTransaction().add(R.id.fragment_holder, t).commit()
        }
    }

    companion object {
        const val TAG = "promo"

        fun create(promoType: ImpactPromoWebAppType): ImpactPromoBottomSheetDialogFragment {
            val t = ImpactPromoBottomSheetDialogFragment()
            val bundle = Bundle()
            // The key belongs to the child fragment, so the value can be read there after the
            // arguments are forwarded.
            bundle.putSerializable(ImpactPromoWebAppFragment.PROMO_TYPE, promoType)
            t.arguments = bundle
            return t
        }

        /**
         * Static entry point for Java callers; it has the same result as create.
         */
        @JvmStatic fun newInstance(promoType: ImpactPromoWebAppType): ImpactPromoBottomSheetDialogFragment {
            val dialogs = create(promoType)
            return dialogs
        }
    }
}
