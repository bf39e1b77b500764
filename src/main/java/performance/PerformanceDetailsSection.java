/*
 * Section header badge for performance details whose count is hidden right after base
 * initialization, so only the header remains.
 */
package performance;

import android.view.View;

import atws.shared.ui.CountBadge;

public class PerformanceDetailsSection extends CountBadge {

	public PerformanceDetailsSection(View container, int sectionId, int headerTitleId, String helpUrl,
			boolean isHideable) {
		super(container, sectionId, headerTitleId, helpUrl, isHideable);
	}

	@Override
	public void initialize() {
		super.initialize();
		hideCount();
	}
}
