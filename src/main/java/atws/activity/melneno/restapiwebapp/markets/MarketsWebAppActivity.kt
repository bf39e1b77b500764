/*
 * Activity for the Markets web app. It hands its whole intent extras to
 * MarketsWebAppContainerFragment as arguments, opts into layout-change callbacks, and picks a
 * title bar with or without a back control depending on openInRoot.
 */
package atws.activity.melneno.restapiwebapp.markets

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware
import atws.app.R

class MarketsWebAppActivity : BaseLeafWebActivityAccountSelectorAware<MarketsWebAppContainerFragment>() {
    fun getStartIntent(context: Context): Intent = Intent(context, MarketsWebAppActivity::class.java)
    override fun allowOnLayoutChanged() = true
    override fun customTitleLayoutId() = if (openInRoot()) R.layout.window_title_default else R.layout.window_title_default_back
    override fun createFragment(): MarketsWebAppContainerFragment = MarketsWebAppContainerFragment().apply { arguments = intent.extras }
}
