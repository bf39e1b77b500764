/*
 * A list preference that can show one extra text value in its row.
 */
package atws.impact.setting

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import atws.app.R

// Shows currentValue, when set, in the current_value text view of the layout
class ImpactColorListPreference(context: Context, attrs: AttributeSet) :
	ListPreference(context, attrs) {

	/**
	 * Null leaves the current_value view untouched, so it keeps whatever text the layout gave it.
	 */
	var currentValue: String? = null

	override fun onBindViewHolder(holder: PreferenceViewHolder) {
		super.onBindViewHolder(holder)
		// The row layout must contain a TextView with id current_value, or the cast fails when a
		// value is set.
		currentValue?.let { value ->
			val view = holder.findViewById(R.id.current_value)
			(view as TextView).text = value
		}

	}
}
