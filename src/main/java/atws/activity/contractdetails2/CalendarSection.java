package atws.activity.contractdetails2;

import android.view.ViewGroup;

import app.contract3.ContractDescription2;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.shared.persistent.CdSection;

/**
 * The calendar section of the contract details, the web app section under the "calendar" id.
 */
public class CalendarSection extends RestWebAppSectionView<RestWebAppSectionSubscription> {

    public CalendarSection(CdSection appData, ViewGroup parent, SectionHost host, ContractDescription2 contractDescription, int layoutId) {
        super(appData, parent, host, contractDescription, layoutId);
    }
}
