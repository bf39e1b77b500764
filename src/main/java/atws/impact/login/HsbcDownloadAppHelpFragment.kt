/*
 * Builds the download-app help page. The init block gives the parent fragment its button labels,
 * title and content layout. Once the view exists, the explanation text is built with
 * getJoinedString from a string resource and the literal "${mobileTws}" argument, then rendered as
 * compact HTML.
 */
package atws.impact.login

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import atws.app.R

import app.resources.AndroidResources

/**
 * Impact login help page: download the app.
 */
internal class HsbcDownloadAppHelpFragment : ImpactLoginHelpFragment() {

    init {
        arguments = ImpactLoginHelpFragment.createArguments(
                0,
                R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_,
                R.string.HSBC_LOGIN,
                R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DEMO_BUTTON_,
                R.layout.hsbc_login_help_downloadapp
        )
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // If the layout has no explanation view, the page keeps the layout's own text.
        view.findViewById<TextView?>(R.id.explanationTextView)?.let { tv ->
            val concat = AndroidResources.getJoinedString(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_EXPLANATION_2_, "\${mobileTws}")
            tv.text = Html.fromHtml(concat, Html.FROM_HTML_MODE_COMPACT)
        }
    }
}
