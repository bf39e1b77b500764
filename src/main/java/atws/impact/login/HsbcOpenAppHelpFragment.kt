/*
 * Builds the open-app help page. Named arguments give the parent fragment a title, a primary
 * button label and a content layout. Once the view is created, the first-step label and the
 * explanation are each set with getJoinedString from a string resource and the literal
 * "${mobileTws}" argument, but only if that view exists in the layout.
 */
package atws.impact.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import atws.app.R

import app.resources.AndroidResources

/**
 * Impact login help page: open the app.
 */
internal class HsbcOpenAppHelpFragment : ImpactLoginHelpFragment() {

    init {
        // Only these three values are given; every other argument keeps the default that
        // createArguments declares.
        arguments = ImpactLoginHelpFragment.createArguments(
                title = R.string.HSMC_LOGIN_HELP_OPENAPP_TITLE,
                primaryActionButton = R.string.HSBC_LOGIN_HELP_OPENAPP_BUTTON,
                content = R.layout.hsbc_login_help_openapp
        )
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        view.findViewById<TextView>(R.id.step1LabelTextView)?.run {
            text = AndroidResources.getJoinedString(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_1_LABEL, "\${mobileTws}")
        }
        view.findViewById<TextView>(R.id.explanationTextView)?.run {
            text = AndroidResources.getJoinedString(R.string.HSBC_LOGIN_HELP_OPENAPP_EXPLANATION_2_, "\${mobileTws}")
        }
    }
}
