package atws.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.LinksUtils
import atws.shared.web.WebRequestParams

/**
 * Bottom sheet that hosts the promotion web app, opened with the app start parameters as arguments.
 */
internal class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //promotion page request built from the push type and campaign params of the arguments
        val params = WebRequestParams().apply {
            setBaseUrl(LinksUtils.getPromoUrl())
            relUrl = requireArguments().getString("push_type")
            setUriQuery(
                    mapOf("campaign_params" to requireArguments().getString("campaign_params"))
            )
            // SSO authentication is skipped for the promotion page.
            setSkipSsoAuthentication(true)
        }
        val newFrag = PromotionWebAppFragment().apply {
            arguments = Bundle().apply {
                // The request parameters are handed to the child web fragment under this key.
                putParcelable("atws.activity.webapp.url.data", params)
            }
        }
        // Added only when no child is hosted yet. The child fragment manager is tied to this dialog, so the
        // child goes away with it.
        if (childFragmentManager.findFragmentById(R.id.fragment_holder) == null) {
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_holder, newFrag)
                    .commit()
        }
    }

    companion object {
        private const val PROMOTION_TAG = "promotion"

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val bundle = Bundle()
            val openParams: Map<String, String> = AppStartupParamsMgr.instance().appOpenParams()
            for ((key, value) in openParams) {
                bundle.putString(key, value)
            }
            val fragment = PromotionBottomSheetDialogFragment()
            fragment.arguments = bundle
            // The fixed tag lets the fragment manager find this sheet later.
            fragment.show(fragmentManager, PROMOTION_TAG)
        }
    }
}
