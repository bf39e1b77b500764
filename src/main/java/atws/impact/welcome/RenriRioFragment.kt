/*
 * Builds the welcome screen view: sign-up and log-in buttons, brand-dependent logo and spacing, an
 * optional key-app link, and a swipeable carousel. Button clicks go to the WelcomeListener in
 * fragmentListener, which the host sets; while it is null, clicks do nothing. A CarouselController
 * is created with each view and handed the bundle on save and on restore, so the carousel state
 * survives recreation. The key-app TextView is held in a field only from view creation to view
 * destruction, so updateLorvaViaButton can fill it with an icon span.
 */
package atws.impact.welcome

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import atws.activity.lorvavia.LorvaViaBaseFragment
import atws.app.R
import atws.shared.activity.login.DemoEmailLoginPanel
import atws.shared.app.Analytics
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import app.locale.LocalizedStrings
import control.AllowedFeatures
import control.Control
import renririo.CarouselAdapter
import renririo.CarouselController

class RenriRioFragment : LorvaViaBaseFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_welcome_fragment, container, false)
        val isGlobalTrader = AllowedFeatures.isGlobalTrader()
        val isWhiteLabelApp = Control.isWhiteLabelApp()
        val isCnBuild = AllowedFeatures.isCnBuild()
        val button: Button = view.findViewById(R.id.sign_up)
        // for variants email+pwd login disabled, let's hide the button
        if (DemoEmailLoginPanel.isEmailOnlyLoginAllowed(isCnBuild, isWhiteLabelApp)) {
            button.visibility = View.VISIBLE
            // The button's current text is passed on to the listener with the click.
            button.setOnClickListener {
                fragmentListener?.onSignUpTextClicked(button.text)
            }
        } else {
            button.visibility = View.GONE
        }
        val logIn = view.findViewById<View>(R.id.log_in_button)
        logIn.visibility = View.VISIBLE
        logIn.setOnClickListener {
            fragmentListener?.onLoginClicked()
        }
        // The logo and spacers are looked up as nullable, so a layout lacking any of them is
        // tolerated.
        val logo: ImageView? = view.findViewById(R.id.logo)
        // Global trader only: white label apps swap the standard logo for wl_logo, and other apps
        // show ib_logo at a width taken from dimens.
        if (isGlobalTrader) {
            val whiteLabelLogo: View? = view.findViewById(R.id.wl_logo)
            if (Control.isWhiteLabelApp()) {
                logo?.visibility = View.GONE
                whiteLabelLogo?.visibility = View.VISIBLE
            } else {
                logo?.visibility = View.VISIBLE
                logo?.setImageResource(R.drawable.ib_logo)
                val layoutParams = logo?.layoutParams
                // The params are edited in place on a view that was inflated without attaching,
                // before it is laid out.
                layoutParams?.width = AndroidResources.getDimensionPixels(R.dimen.globalTrader_welcome_logo_width)
                whiteLabelLogo?.visibility = View.GONE
            }

            // Both title spacers are removed for global trader, and the title sits wherever the
            // remaining layout puts it.
            val title_top_weighted: Space? = view.findViewById(R.id.title_top_weighted)
            title_top_weighted?.visibility = View.GONE

            val title_top_fix: Space? = view.findViewById(R.id.title_top_fix)
            title_top_fix?.visibility = View.GONE
        }
        val lorvaVia = view.findViewById<TextView>(R.id.ib_key)
        if (AllowedFeatures.isLorvaViaEnabled()) {
            lorvaVia.setOnClickListener {
                fragmentListener?.onLorvaViaClicked()
            }
            // The view is kept so updateLorvaViaButton can fill it; it is cleared in
            // onDestroyViewGuarded to avoid holding a destroyed view.
            lorvaViaTextView = lorvaVia
            updateLorvaViaButton()
        } else {
            // Without the feature, the link is hidden and lorvaViaTextView stays null, so
            // updateLorvaViaButton has nothing to fill.
            BaseUIUtil.setVisible(lorvaVia, false)
        }
        // Fires on every view creation, including recreation after rotation.
        Analytics.processEvent(Analytics.Event.WELCOME_SCREEN_OPEN)
        val viewPager = view.findViewById<ViewPager2>(R.id.indicator)
        // The page listener only reports drags; page position state is handled by the controller,
        // which gets the saved bundle.
        viewPager.adapter = CarouselAdapter(context, view)
        viewPager.registerOnPageChangeCallback(CarouselPageListener())
        carouselController = CarouselController(view, viewPager, savedInstanceState)

        return view
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        lorvaViaTextView = null
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Null before the first view creation, in which case nothing is saved.
        carouselController?.saveState(outState)
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        carouselController?.restoreState(savedInstanceState)
    }

    /**
     * Only delegates to the base implementation.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateLorvaViaButton() {
        lorvaViaTextView?.let { view ->
            val textWithIcon = SpannableString(LocalizedStrings.applyBrandSubstitutions("_ \${keyApp}"))
            val drawableId =
                if (AllowedFeatures.isGlobalTrader()) {
                    R.drawable.ib_key_icon
                } else {
                    R.drawable.ic_impact_ib_key
                }

            AppCompatResources.getDrawable(view.context, drawableId)?.let {
                // The icon is square at 1.2 times the text size; for example, 40px text gives a
                // 48px icon.
                val size = (view.textSize * 1.2f).toInt()
                it.setBounds(0, 0, size, size)
                val span = ImageSpan(it, ImageSpan.ALIGN_BOTTOM)
                // The span covers only index 0, the placeholder; if the drawable cannot be loaded,
                // the plain text is shown as is.
                textWithIcon.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            view.text = textWithIcon
        }
    }

    var lorvaViaTextView: TextView? = null
    /**
     * Replaced on each view creation and not cleared when the view is destroyed.
     */
    var carouselController: CarouselController? = null
    /**
     * Set by the host; all three click handlers read it at click time, not at creation.
     */
    var fragmentListener: WelcomeListener? = null

    /**
     * Callbacks the host implements to react to the welcome screen's log-in, sign-up and key-app
     * links.
     */
    interface WelcomeListener {
        fun onLoginClicked()
        fun onSignUpTextClicked(text: CharSequence)
        fun onLorvaViaClicked()
    }
}
