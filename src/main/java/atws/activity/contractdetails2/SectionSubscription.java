/*
 * Subscription for the market data section, keyed by that section's id. It can subscribe only once
 * a section is attached and the extra data holds a known security type. Subscribing points the
 * section holder at that section and attaches to the record. When bound to an activity, it looks
 * up its section and finishes the activity if none exists.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSection;

import app.contract3.SecType;

import utils.CommonUtils2;

public class SectionSubscription extends ContractDetailsSectionSubscription {
    public SectionSubscription(Activity activity) {
        super(activity, CdSection.mktData.getId());
    }

    @Override
    public boolean canSubscribe() {
        return getSection() != null && !SecType.isNullOrUnknown(getExtraData());
    }

    @Override
    public void onSubscribe() {
        getSectionHolder().setSource(getSection());
        super.attachToRecord(false);
    }

    @Override
    public void onActivityBound(ContractDetailsActivity2 activity2) {
        BaseCdSectionWrapper s = findSection(activity2);
        if (s == null) {
            // no section wrapper: close the screen and log the error
            activity2.finish();
            CommonUtils2.logErrorMessage("No section wrapper for section subscription, id=" + getSectionKey());
        }
        // This runs even when no section was found, so a missing section is stored as null.
        setSection(s);
    }
}
