/*
 * Builds the launch intent for the Discover screen and creates its fragment from arguments carried
 * in that intent. The intent carries title-only request params and a bundle holding the container
 * ID. createFragment reads that bundle back under the same private key.
 */
package atws.activity.melneno.restapiwebapp.discover

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.web.WebRequestParams

class DiscoverActivity : RestWebAppActivity<DiscoverFragment>() {
    companion object {
        private const val FRAGMENT_ARGS = "DiscoverActivity.fragmentArgs"

        @JvmStatic
        fun getStartIntent(context: Context, containerId: String?): Intent =
            Intent(context, DiscoverActivity::class.java).apply {
                putExtra("no_collapse", "true")
                putExtra("atws.activity.webapp.url.data", WebRequestParams().setTitle(context.getString(R.string.NAVMENU_DISCOVER)))
                putExtra(FRAGMENT_ARGS, DiscoverFragment.createArguments(containerId))
            }
    }

    /**
     * Arguments are null unless the activity was started through getStartIntent, and
     * DiscoverFragment.newSubscriptionInstance calls requireArguments on them.
     */
    override fun createFragment(): DiscoverFragment = DiscoverFragment().apply { arguments = intent.getBundleExtra(FRAGMENT_ARGS) }
}
