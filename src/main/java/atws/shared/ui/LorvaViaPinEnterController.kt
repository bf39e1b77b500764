/*
 * Sets up the PIN fields inside a view, one per PinInstruction, as masked numeric or alphabetic
 * input. Each field can have an end icon that switches between the two types and a help view that
 * opens a tooltip. inputLayouts keeps the fields in the same order as pinInstructions, and
 * restoreState relies on that index match to look up each field's toggleable flag. saveState
 * records each field's current keyboard type by view id, and restoreState applies it again.
 * Toggling also saves whether numeric input was chosen in persistent settings.
 */
package atws.shared.ui

import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import androidx.annotation.DrawableRes
import app.ids.DrawableIds
import app.ids.StringIds
import app.resources.AndroidResources
import app.text.CommonUtils2
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout

class LorvaViaPinEnterController(
    private val contentView: View,
    private val pinInstructions: List<PinInstruction>
) {

    private val inputLayouts: MutableList<TextInputLayout> = mutableListOf()

    init {
        for (pinInstruction in pinInstructions) {
            // The cast throws if the id is not found or names a view that is not a
            // TextInputLayout.
            val inputLayout = contentView.findViewById<View>(pinInstruction.layoutId) as TextInputLayout
            inputLayouts += inputLayout
            applyPinType(inputLayout, pinInstruction.pinType, pinInstruction.toggleable)
            if (pinInstruction.toggleable) {
                // The click changes the type of this field only.
                inputLayout.setEndIconOnClickListener { toggleInputType(inputLayout, this, pinInstruction, it) }
            }
            // Help views are optional; a field whose help view is not found gets no listener.
            val helpView = contentView.findViewById<View>(pinInstruction.helpId)
            if (helpView != null) {
                helpView.setOnClickListener(::showPinHelp)
            }
        }
    }

    fun pinTypeForInputType(type: Int): PinType {
        // Any input type that is not exactly one of the two enum values maps to NUMERIC, for
        // example a text class without the password variation.
        return PinType.values().find { pinType -> CommonUtils2.equalObjects(pinType.inputType, type) } ?: PinType.NUMERIC
    }

    fun pinTypeForId(id: String?): PinType {
        // A null or unknown id also gives NUMERIC.
        return PinType.values().find { pinType -> CommonUtils2.equalStrings(pinType.id, id) } ?: PinType.NUMERIC
    }

    fun saveState(bundle: Bundle?) {
        val bundleInternal = Bundle()
        for (layout in inputLayouts) {
            layout.editText?.let {
                // A layout with no EditText is left out of the saved state.
                bundleInternal.putString(layout.id.toString(), pinTypeForInputType(it.inputType).id)
            }
        }
        // With a null bundle nothing is written, although the inner bundle is still built.
        bundle?.putBundle(TEXT_INPUT_LAYOUT_STATE, bundleInternal)
    }

    fun restoreState(bundle: Bundle?) {
        bundle?.apply {
            getBundle(TEXT_INPUT_LAYOUT_STATE)?.let {
                inputLayouts.forEachIndexed { i, layout ->
                    applyPinType(layout, pinTypeForId(it.getString(layout.id.toString())), pinInstructions[i].toggleable)
                }
            }
        }
    }

    class PinInstruction(
        val layoutId: Int,
        val helpId: Int,
        val pinType: PinType,
        val toggleable: Boolean
    ) {
        /**
         * helpId 0 is used when a field has no help view.
         */
        constructor(layoutId: Int, pinType: PinType, toggleable: Boolean) : this(layoutId, 0, pinType, toggleable)
    }

    /**
     * toggleable controls only the end icon; the input type is set in every case.
     */
    fun applyPinType(textInputLayout: TextInputLayout, pinType: PinType, toggleable: Boolean) {
        textInputLayout.editText?.inputType = pinType.inputType
        if (toggleable) {
            textInputLayout.setEndIconDrawable(pinType.resId)
        }
    }

    enum class PinType(val id: String, val inputType: Int, @DrawableRes val resId: Int) {
        /**
         * Both types use a password variation, so the PIN stays masked whichever keyboard is
         * shown.
         */
        ALPHABETIC("alpha", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, DrawableIds.ALPHABETIC_KEYBOARD_ICON),
        NUMERIC("num", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, DrawableIds.NUMERIC_KEYBOARD_ICON)
    }

    companion object {

        private const val TEXT_INPUT_LAYOUT_STATE = "text_input_layout_state"

        fun toggleInputType(textInputLayout: TextInputLayout, controller: LorvaViaPinEnterController, pinInstruction: PinInstruction, view: View) {
            textInputLayout.editText?.let { editText ->
                val pinType = if (editText.inputType == PinType.ALPHABETIC.inputType) PinType.NUMERIC else PinType.ALPHABETIC
                controller.applyPinType(textInputLayout, pinType, pinInstruction.toggleable)
                // This one setting is shared by all fields, so the last toggle on any field
                // decides the stored value.
                TwsPersistentSettings.instance.setKeyPinNumbersOnly(pinType == PinType.NUMERIC)
            }
        }

        fun showPinHelp(view: View) {
            // Flag 0 is legacy mode, which renders the help string's HTML markup as styled text
            // for the tooltip.
            BaseUIUtil.showTooltip(view, Html.fromHtml(AndroidResources.getString(StringIds.PIN_ENTER_HELP), 0))
        }

    }

}
