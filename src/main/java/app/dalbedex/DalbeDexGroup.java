/*
 * Holds a group of rows in a settings tab and the last value it accepted. bindTo sets the owning
 * tab and the container and adds each row's view. Until it runs, m_bound is false and selection
 * changes skip the tab. applyValue and selectMatchingRow choose a row through updateRowSelection,
 * which has the tab reset sections, activates the row and then refreshes all rows. restoreValues
 * puts saved values back onto the rows.
 */
package app.dalbedex;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;

import utils.CommonUtils2;

public class DalbeDexGroup {
	public final DalbeDexRow[] m_rows;
	/**
	 * Last value accepted by applyValue; findMatchingRow uses it to pick a row again, and
	 * resetSection may clear it.
	 */
	public String m_selectedValue;
	public final int m_titleRes;
	public final String m_key;
	public final boolean m_optional;
	public final int m_contRes;
	/**
	 * Set by bindTo; while false, updateRowSelection skips the tab and no focus is requested.
	 */
	public boolean m_bound;
	public DalbeDexTab m_listener;
	public ViewGroup m_container;
	public final Activity m_activity;

	public DalbeDexGroup(Activity activity, String key, boolean optional, DalbeDexRow... rows) {
		this(activity, key, optional, Integer.MAX_VALUE, Integer.MAX_VALUE, rows);
	}

	/**
	 * @param activity     context activity
	 * @param key          group identifier
	 * @param optional     whether the group is optional
	 * @param title        optional group title resource, Integer.MAX_VALUE for none
	 * @param container    id of the container view for all group rows, Integer.MAX_VALUE to use the given parent
	 * @param rows         list of group rows
	 */
	public DalbeDexGroup(Activity activity, String key, boolean optional, int title, int container, DalbeDexRow... rows) {
		m_key = key;
		m_titleRes = title;
		m_contRes = container;
		m_rows = rows;
		m_activity = activity;
		m_optional = optional;
	}

	public void commitEditedValue() {
		// The row found is the first enabled one, and its edited text is committed only if it is
		// also active.
		DalbeDexRow activeRow = findActiveRow();
		if (activeRow != null && activeRow.isActive()) {
			// value filled
			applyValue(activeRow, activeRow.getValueEditor().getText().toString());
		}
	}

	public void clearSelectedValue() {
		m_selectedValue = null;
	}

	public void deselectAll() {
		for (DalbeDexRow row : m_rows) {
			row.setActive(false);
		}
	}

	/**
	 * Looks at isEnabled, while findFilledRow and isValid look at isActive.
	 */
	public DalbeDexRow findActiveRow() {
		for (DalbeDexRow row : m_rows) {
			if (row.isEnabled()) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Without a row whose value equals the selected value, the last enabled row is returned.
	 * Example: rows A (enabled), B, C (enabled): a value matching none gives C, and B's value
	 * gives B. An empty or null selection returns null.
	 */
	public final DalbeDexRow findMatchingRow() {
		if (CommonUtils2.isEmptyText(m_selectedValue)) {
			return null;
		}
		DalbeDexRow activeRow = null;
		for (DalbeDexRow row : m_rows) {
			if (row.isEnabled()) {
				activeRow = row;
			}
			if (CommonUtils2.equalStrings(row.getValue(), m_selectedValue)) {
				return row;
			}
		}
		return activeRow;
	}

	public DalbeDexRow findFilledRow() {
		for (DalbeDexRow row : m_rows) {
			if (row.isActive()) {
				return row;
			}
		}
		return null;
	}

	public String getFilledValue() {
		DalbeDexRow filledRow = findFilledRow();
		// Null when no row is active or the active row's value fails isValueValid.
		return filledRow != null && filledRow.isValueValid() ? filledRow.getValue() : null;
	}

	public String getKey() {
		return m_key;
	}

	public void bindTo(ViewGroup container, final DalbeDexTab listener) {
		m_listener = listener;
		// Integer.MAX_VALUE means the rows go straight into the given container.
		m_container = m_contRes != Integer.MAX_VALUE ? (ViewGroup) container.findViewById(m_contRes) : container;
		TextView title = (TextView) m_container.findViewById(R.id.title);
		if (title != null && m_titleRes != Integer.MAX_VALUE) {
			title.setText(m_titleRes);
		}
		// The container needs a LinearLayout with id rows, and each row builds its view with this
		// group as owner.
		final LinearLayout rowsHolder = (LinearLayout) m_container.findViewById(R.id.rows);
		for (DalbeDexRow row : m_rows) {
			rowsHolder.addView(row.createView(m_activity, DalbeDexGroup.this));
		}
		m_bound = true;
	}

	/**
	 * Only the first active row decides; with no active row the group counts as valid.
	 */
	public boolean isValid() {
		for (DalbeDexRow row : m_rows) {
			if (row.isActive()) {
				// row is selected, it MUST be filled correctly
				return CommonUtils2.isNotEmpty(row.getValue()) && row.isValueValid();
			}
		}
		return true;
	}

	public void applyValue(DalbeDexRow row, String value) {
		// The row keeps the value even when it is rejected.
		row.setValue(value);
		if (CommonUtils2.isNotEmpty(value) && row.isValid(value)) {
			updateRowSelection(row, true);
			m_selectedValue = value;
			if (m_bound && !row.isEnabled()) {
				row.getFocusRequester().requestFocus();
			}
		} else {
			// An empty or invalid value makes the tab pick a row again from the previous
			// m_selectedValue; m_listener is used here without the m_bound check, so this path
			// needs bindTo to have run.
			m_listener.focusSection(DalbeDexGroup.this);
		}
	}

	public boolean selectMatchingRow() {
		DalbeDexRow row = findMatchingRow();
		if (row != null) {
			// The matched row takes the remembered value, which in the enabled-row fallback
			// overwrites what that row held.
			row.setValue(m_selectedValue);
			updateRowSelection(row, true);
			if (m_bound && !row.isEnabled()) {
				row.getFocusRequester().requestFocus();
			}
			return true;
		}
		return false;
	}

	public void updateRowSelection(DalbeDexRow newRow, boolean keepValue) {
		// Resetting comes first, because deselectAll would otherwise undo the activation made
		// below.
		if (m_bound) {
			m_listener.resetSection(DalbeDexGroup.this, keepValue);
		}

		if (newRow.isCheckbox()) {
			// A checkbox row is active only when its value parses as true, in any letter case.
			newRow.setActive(Boolean.parseBoolean(newRow.getValue()));
		} else {
			newRow.setActive(true);
		}

		if (m_bound) {
			// Refreshes every row in the tab so the views show the new state.
			m_listener.clearRows();
		}
	}

	public void restoreValues(String value, String btVal) {
		// value is matched against row values and btVal goes to the enabled row. Example: value
		// equals row B's value and row E is enabled: B gets the value and is selected, then E's
		// value is set to btVal. If no row matches, the value goes to the last enabled row and
		// then to the last checkbox row. With value empty, btVal is set on the first enabled row.
		if (CommonUtils2.isNotEmpty(value)) {
			boolean filled = false;
			DalbeDexRow active = null;
			DalbeDexRow livePrices = null;
			for (DalbeDexRow row : m_rows) {
				if (row.isEnabled()) {
					active = row;
				}
				if (row.isCheckbox()) {
					livePrices = row;
				}
				if (CommonUtils2.equalStrings(value, row.getValue())) {
					filled = true;
					applyValue(row, value);
				}
			}
			if (active != null) {
				if (filled) {
					active.setValue(btVal);
				} else {
					applyValue(active, value);
				}
			}
			if (livePrices != null && !filled) {
				applyValue(livePrices, value);
			}
		} else if (CommonUtils2.isNotEmpty(btVal)) {
			DalbeDexRow active = findActiveRow();
			if (active != null) {
				active.setValue(btVal);
			}
		}
	}

	public boolean isOptional() {
		return m_optional;
	}

	public void resetRows() {
		for (DalbeDexRow row : m_rows) {
			row.refresh();
		}
	}
}
