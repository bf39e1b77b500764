/*
 * A switch preference that keeps its parent's title and summary styling but shows its switch
 * widget disabled.
 */
package atws.shared.activity.config

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import app.ids.ViewIds

class SSLSwitchPreference(context: Context, attributeSet: AttributeSet?) : TwsSwitchPreference(context, attributeSet) {
    internal constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Runs after the parent bind, so the disabled state is set last.
        holder.findViewById(ViewIds.switch_widget).isEnabled = false
    }
}
