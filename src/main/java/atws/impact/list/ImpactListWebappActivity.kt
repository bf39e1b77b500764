/*
 * Activity that hosts an ImpactListWebAppContainerFragment, giving it the launch intent's extras
 * as arguments, with its own title layout and "Popular Lists" as the screen name reported for
 * feedback.
 */
package atws.impact.list

import atws.app.R
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity

class ImpactListWebappActivity<Frag : ImpactContainerForWebAppWithAccountSelector<*>>
    : ImpactBaseWebAccountSelectorAwareActivity<Frag>()
{
    override fun createFragment() : Frag =
        ImpactListWebAppContainerFragment().apply {
            arguments = intent.extras
        } as Frag

    override fun customTitleLayoutId(): Int = R.layout.impact_window_title_notitle_back_feedback

    override fun screenNameForFeedback() = "Popular Lists"

    companion object ListWebappCompanion {
    }
}
