/*
 * Localization settings screen that, besides the preferences set up through m_logic, shows the
 * base currency with its flag and lets the user choose whether rising ticks are green or red. The
 * base currency arrives by an async request and is written on the UI thread. The flag is loaded by
 * setFlag both straight away and again from a download listener that is registered from
 * onViewCreated to onDestroyView. The tick colour choice is stored in PersistentSettings and
 * mirrored by two radio options, whose look setupColorSwitch sets.
 */
package atws.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flags.CurrencyFlagUtils
import app.currency.AvailableCurrenciesDataManager
import app.currency.CurrencyPair
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.persistent.PersistentSettings
import atws.shared.persistent.TicksColorSchema
import ixrivik.IxriVik

class LocalizationSettingFragment : BaseSettingFragment() {
    /**
     * Ignores which file finished loading and simply retries the flag for the current base
     * currency.
     */
    private val m_imageDownloadCallback: IxriVik.FileLoadListener = IxriVik.FileLoadListener { fileUrl, flag ->
        setFlag()
    }
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        super.onCreatePreferences(bundle, s)
        m_logic.p()
        m_logic.setupNewsLanguagePref()
        m_logic.m0()
    }

    override fun onDestroy() {
        super.onDestroy()
        m_logic.i()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the addListener in onViewCreated, so each created view registers the
        // listener once.
        CurrencyFlagUtils.getInstance().removeListener(m_imageDownloadCallback)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        CurrencyFlagUtils.getInstance().addListener(m_imageDownloadCallback)
        setupBaseCurrency(view)
        setupTickColorsChanging(view)
    }

    override fun layoutResId(): Int = R.layout.localization_setting_fragment

    private fun setupBaseCurrency(view: View) {
        // The returned pairs are not used: success only triggers a read of the base currency, and
        // an error leaves the field as the layout set it.
        AvailableCurrenciesDataManager.INSTANCE.requestBaseCurrencyPairs(object :
            AvailableCurrenciesDataManager.PairsCallback() {
            override fun onSuccess(currencyPairs: List<CurrencyPair>) {
                setBaseCurrency(view)
            }

            override fun onError(error: String) { }
        })
    }

    private fun setBaseCurrency(view: View) {
        // View work is posted to the UI thread; with no attached activity the update is dropped.
        activity?.runOnUiThread {
            val currency = AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()
            if (currency != null) {
                val flagKey = CurrencyFlagUtils.flagKey(currency)
                CurrencyFlagUtils.getInstance().requestImage(flagKey)
                view.findViewById<TextView>(R.id.base_currency).setText(currency)
                CurrencyFlagUtils.getInstance().requestImage(currency)
                // Tries the flag at once; the download listener repeats this after every file
                // load.
                setFlag()
            }
        }
    }

    private fun setFlag() {
        // Returns without effect when the view, its image view or the base currency is missing.
        val view = view
        if (view != null) {
            val imageView = view.findViewById<ImageView>(R.id.base_currency_image)
            if (imageView != null) {
                val currency = AvailableCurrenciesDataManager.INSTANCE.getBaseCurrency()
                if (currency != null) {
                    // The image view's hash code is passed as the id of this load.
                    val flagId = imageView.hashCode()
                    CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(currency), flagId) { bitmap ->
                        imageView.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.LOCALIZATION

    private fun setupTickColorsChanging(view: View) {
        val riseGreenButton = view.findViewById<RadioButton>(R.id.rise_green_button)
        val riseRedButton = view.findViewById<RadioButton>(R.id.rise_red_button)
        val riseGreenImage = view.findViewById<ImageView>(R.id.rise_green)
        val riseRedImage = view.findViewById<ImageView>(R.id.rise_red)
        val riseGreenContainer = view.findViewById<ConstraintLayout>(R.id.rise_green_container)
        val riseRedContainer = view.findViewById<ConstraintLayout>(R.id.rise_red_container)

        // Any schema other than REGULAR or INVERSE leaves both options as the layout defines them.
        val persistedColorSchema = PersistentSettings.instance.getTicksColorSchema()
        if (persistedColorSchema == TicksColorSchema.REGULAR) {
            setupColorSwitch(
                riseGreenButton,
                riseGreenImage,
                riseGreenContainer,
                riseRedButton,
                riseRedImage,
                riseRedContainer,
            )
        } else if (persistedColorSchema == TicksColorSchema.INVERSE) {
            setupColorSwitch(
                riseRedButton,
                riseRedImage,
                riseRedContainer,
                riseGreenButton,
                riseGreenImage,
                riseGreenContainer,
            )
        }

        // Clicks re-read the stored schema, so tapping the option already chosen does nothing;
        // only a change is persisted and repainted.
        riseGreenContainer.setOnClickListener {
            if (PersistentSettings.instance.getTicksColorSchema() == TicksColorSchema.INVERSE) {
                PersistentSettings.instance.setTicksColorSchema(TicksColorSchema.REGULAR)
                setupColorSwitch(
                    riseGreenButton,
                    riseGreenImage,
                    riseGreenContainer,
                    riseRedButton,
                    riseRedImage,
                    riseRedContainer,
                )
            }
        }

        riseRedContainer.setOnClickListener {
            if (PersistentSettings.instance.getTicksColorSchema() == TicksColorSchema.REGULAR) {
                PersistentSettings.instance.setTicksColorSchema(TicksColorSchema.INVERSE)
                setupColorSwitch(
                    riseRedButton,
                    riseRedImage,
                    riseRedContainer,
                    riseGreenButton,
                    riseGreenImage,
                    riseGreenContainer,
                )
            }
        }
    }

    private fun setupColorSwitch(
        optionSelectedButton: RadioButton,
        optionSelectedImage: ImageView,
        optionSelectedContainer: ConstraintLayout,
        optionUnselectedButton: RadioButton,
        optionUnselectedImage: ImageView,
        optionUnselectedContainer: ConstraintLayout,
    ) {
        optionSelectedButton.isChecked = true
        // 255 is fully opaque; the other option is dimmed to 102, which is 40% of 255.
        optionSelectedImage.imageAlpha = 255
        optionSelectedContainer.isActivated = true

        optionUnselectedButton.isChecked = false
        optionUnselectedImage.imageAlpha = 102
        optionUnselectedContainer.isActivated = false
    }
}
