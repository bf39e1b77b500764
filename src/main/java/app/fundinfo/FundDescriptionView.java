/*
 * Contract-details section that shows fund information in a web view. It gives the wrapper the
 * fund section's id and caption resource and the fund_description layout, and it asks for the
 * IServer web app type.
 */
package app.fundinfo;

import android.view.ViewGroup;

import atws.activity.contractdetails2.WebViewSectionWrapper;
import atws.activity.contractdetails2.SectionHost;
import atws.app.R;
import atws.shared.persistent.CdSection;

import app.contract3.ContractDescription2;

import melneno.WebAppType;

public class FundDescriptionView extends WebViewSectionWrapper {
    public FundDescriptionView(ViewGroup vg, SectionHost sh, ContractDescription2 ci) {
        super(CdSection.fund.getId(), vg, sh, ci, R.layout.fund_description, CdSection.fund.getCaptionResId());
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }
}
