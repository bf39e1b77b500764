/*
 * Shows the localization settings: the base currency with its flag, an optional FAQ link, and a
 * choice between two tick color schemes for rising prices. After the preference resource is
 * loaded, onViewCreated asks AvailableCurrenciesDataManager for the base currency pairs and fills
 * in the label and flag when they arrive. A flag download listener, registered here and removed in
 * onDestroyView, redraws the flag whenever an image finishes loading. Tick color clicks write the
 * schema to TwsPersistentSettings and restyle the two option rows in place, without recreating the
 * activity.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.currency.AvailableCurrenciesDataManager
import app.currency.CurrencyPair
import app.links.ServerRequestCommand
import app.resources.AndroidResources
import atws.app.R
import atws.shared.persistent.TicksColorSchema
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.LinksUtils
import atws.shared.util.QuoteFormatUtil
import control.AllowedFeatures
import control.Control
import flags.CurrencyFlagUtils
import ixrivik.IxriVik

class ImpactLocalizationSettingFragment : BaseImpactSettingFragment() {

    companion object

    private val m_imageDownloadCallback: IxriVik.FileLoadListener = IxriVik.FileLoadListener { _, _ -> setFlag() }
    /**
     * This is evaluated once per fragment instance and gates both registering and removing the
     * listener, so the two calls stay paired.
     */
    private val m_isFlagVisible: Boolean = !AllowedFeatures.isPartnerBrandedOnly()

    override fun layoutResId(): Int = R.layout.impact_localization_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_localization)
        m_logic.initLocalizationPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBaseCurrency(view)
        setupTickColorsChanging(view)
        if (m_isFlagVisible) {
            CurrencyFlagUtils.getInstance().addListener(m_imageDownloadCallback)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (m_isFlagVisible) {
            CurrencyFlagUtils.getInstance().removeListener(m_imageDownloadCallback)
        }
    }

    private fun setupBaseCurrency(view: View) {
        // onSuccess ignores the pairs list and rereads the base currency from the manager. onError
        // does nothing, so on failure the label keeps the text from its layout.
        AvailableCurrenciesDataManager.instance.requestBaseCurrencyPairs(object : AvailableCurrenciesDataManager.PairsCallback() {
            override fun onSuccess(pairs: List<CurrencyPair>) {
                setBaseCurrency(view)
            }

            override fun onError(errorMsg: String) {}
        })
    }

    private fun setBaseCurrency(view: View) {
        val currency: String? = AvailableCurrenciesDataManager.instance.getBaseCurrency()
        // Requests the flag download, then posts setFlag right away; the registered listener calls
        // setFlag again whenever a download finishes.
        if (m_isFlagVisible && currency != null) {
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(currency))
            activity?.runOnUiThread { setFlag() }
        }
        // View work is posted to the main thread whichever thread delivers onSuccess, and a null
        // activity drops the update. A null currency is still passed into the formatted string.
        activity?.runOnUiThread {
            (view.findViewById<View>(R.id.base_currency) as TextView).text = AndroidResources.getFormattedString(R.string.IMPACT_BASE_CURRENCY, currency)
            // The learn-more link is shown only for restricted accounts, and only when FAQ links
            // are enabled; otherwise its visibility stays as the layout sets it.
            if (Control.getInstance().getAllowedFeatures().isFaqLinkEnabled()) {
                view.findViewById<TextView>(R.id.base_currency_learn_more).apply {
                    visibility = if (!QuoteFormatUtil.isRestrictedAccount()) View.GONE else View.VISIBLE
                    setOnClickListener {
                        LinksUtils.openFaqPageWithIcon(ServerRequestCommand.getFxconvServer(), R.string.IMPACT_BASE_CURRENCY_FAQ_HEADER)
                    }
                }
            }
        }
    }

    private fun setFlag() {
        // view is null once the fragment's view is destroyed, so a late listener callback does
        // nothing.
        view?.findViewById<ImageView>(R.id.base_currency_image)?.let { imageView ->
            imageView.visibility = if (m_isFlagVisible) View.VISIBLE else View.GONE
            AvailableCurrenciesDataManager.instance.getBaseCurrency()?.let { currency ->
                CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(currency), imageView.hashCode()
                ) { img -> imageView.setImageBitmap(img) }
            }
        }
    }

    private fun setupTickColorsChanging(view: View) {
        val riseGreenButton: RadioButton = view.findViewById(R.id.rise_green_button)
        val riseRedButton: RadioButton = view.findViewById(R.id.rise_red_button)

        val riseGreenImage: ImageView = view.findViewById(R.id.rise_green)
        val riseRedImage: ImageView = view.findViewById(R.id.rise_red)

        val riseGreenContainer: ConstraintLayout = view.findViewById(R.id.rise_green_container)
        val riseRedContainer: ConstraintLayout = view.findViewById(R.id.rise_red_container)

        // REGULAR makes the rise-green row active and INVERSE makes the rise-red row active. One
        // helper serves both cases by swapping which trio of views is passed as active.
        when (TwsPersistentSettings.instance.getTicksColorSchema()) {
            TicksColorSchema.REGULAR -> setupColorSwitch(riseGreenButton, riseGreenImage, riseGreenContainer, riseRedButton, riseRedImage, riseRedContainer)
            TicksColorSchema.INVERSE -> setupColorSwitch(riseRedButton, riseRedImage, riseRedContainer, riseGreenButton, riseGreenImage, riseGreenContainer)
        }

        // Each row writes the schema only when that changes it, so tapping the already selected
        // row does nothing.
        riseGreenContainer.setOnClickListener {
            if (TwsPersistentSettings.instance.getTicksColorSchema() == TicksColorSchema.INVERSE) {
                TwsPersistentSettings.instance.setTicksColorSchema(TicksColorSchema.REGULAR)

                setupColorSwitch(riseGreenButton, riseGreenImage, riseGreenContainer, riseRedButton, riseRedImage, riseRedContainer)
            }
        }

        riseRedContainer.setOnClickListener {
            if (TwsPersistentSettings.instance.getTicksColorSchema() == TicksColorSchema.REGULAR) {
                TwsPersistentSettings.instance.setTicksColorSchema(TicksColorSchema.INVERSE)

                setupColorSwitch(riseRedButton, riseRedImage, riseRedContainer, riseGreenButton, riseGreenImage, riseGreenContainer)
            }
        }
    }

    /**
     * Styles both rows in one call so that exactly one radio is checked, one preview is at full
     * opacity and one container is activated, whichever row was tapped.
     */
    private fun setupColorSwitch(activeButton: RadioButton, activeImage: ImageView, activeContainer: ConstraintLayout, inactiveButton: RadioButton, inactiveImage: ImageView, inactiveContainer: ConstraintLayout) {
        activeButton.isChecked = true
        activeImage.imageAlpha = 255 //100%
        activeContainer.isActivated = true

        inactiveButton.isChecked = false
        inactiveImage.imageAlpha = 102 // 40%
        inactiveContainer.isActivated = false
    }
}
