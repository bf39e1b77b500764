/*
 * Activity that shows an ImpactImpLensContainerFragment under a custom dashboard title layout; its
 * companion builds a plain launch intent for this class, with no extras.
 */
package atws.impact.lens.imp

import android.content.Context
import android.content.Intent
import atws.app.R
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

open class ImpactImpLensWebAppActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>> : ImpactBaseWebAccountSelectorAwareActivity<Frag>() {

    override fun createFragment(): Frag {
        // The intent extras become the container's arguments, which the container passes on when
        // it creates its child web app fragment.
        return ImpactImpLensContainerFragment().apply {
            arguments = intent.extras
        } as Frag
    }

    override fun customTitleLayoutId(): Int = R.layout.impact_window_title_impact_dashboard

    companion object ImpLensLauncher {
        fun createIntent(context: Context): Intent = Intent(context, ImpactImpLensWebAppActivity::class.java)
    }
}
