/*
 * Contract-details section that shows the performance-details web view, taking its id and caption
 * from CdSection.performanceDetails, inflating R.layout.performance_details and reporting IServer
 * as its web-app type.
 */
package performance;

import android.view.ViewGroup;

import atws.activity.contractdetails2.WebViewSectionWrapper;
import atws.activity.contractdetails2.SectionHost;
import atws.app.R;

import atws.shared.persistent.CdSection;

import app.contract3.ContractDescription2;

import melneno.WebAppType;

public class PerformanceDetailsPanel extends WebViewSectionWrapper {
	public PerformanceDetailsPanel(ViewGroup parent, SectionHost activity, ContractDescription2 cd) {
		super(CdSection.performanceDetails.getId(), parent, activity, cd,
				R.layout.performance_details,
				CdSection.performanceDetails.getCaptionResId());
	}

	@Override
	public WebAppType getWebAppType() {
		return WebAppType.IServer;
	}
}
