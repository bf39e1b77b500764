/*
 * Keeps the state of one contract-details section across activity rebinds: the section key, the
 * record it reads, and a RecordRouter that forwards record updates to the current section wrapper.
 * Subscribing attaches the router to the record and unsubscribing detaches it. Binding an activity
 * looks up the section by key and makes it the router's source, and unbinding clears the router's
 * listener and the section reference. Extra market data requests are made only when the record's
 * subscription state changes outside screen opening or closing.
 */
package atws.activity.contractdetails2;

import utils.CommonUtils2;
import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

import app.contract3.SecType;

import control.Record;
import control.Control;

import app.records.RecordRouter;


/**
 * Contract Details section wrapper state holder.
 */
public class ContractDetailsSectionSubscription extends BaseSubscription<ContractDetailsActivity2> {

    /** section key */
    public final String sectionKey;
    /** record which data are requested */
    public Record record;
    public SecType extraData;
    /** wraps a section */
    public RecordRouter sectionHolder = new RecordRouter();

    public BaseCdSectionWrapper section;

    public ContractDetailsSectionSubscription(Activity activity, String key) {
        super(activity);
        // Requires the activity to be a ContractDetailsActivity2. The record is taken once and
        // kept for the life of this subscription.
        this.record = ((ContractDetailsActivity2) activity).record();
        this.sectionKey = key;
    }

    public RecordRouter getSectionHolder() {
        return sectionHolder;
    }

    @Override
    public void onSubscribe() {
        attachToRecord(true);
    }

    @Override
    public void onUnsubscribe() {
        detachFromRecord(true);
    }

    public void onVisibilityUpdate(boolean isVisible) {
    }

    @Override
    public void onActivityBound(ContractDetailsActivity2 activity) {
        // A missing section finishes the activity and logs the key. The null is still stored as
        // the section and as the router source.
        BaseCdSectionWrapper cdSectionWrapper = findSection(activity);
        if (cdSectionWrapper == null) {
            activity.finish();
            CommonUtils2.logErrorMessage("No section wrapper for section subscription, id=" + getSectionKey());
        }
        setSection(cdSectionWrapper);
        sectionHolder.setSource(cdSectionWrapper);
    }

    public BaseCdSectionWrapper findSection(ContractDetailsActivity2 activity) {
        return activity.getSection(getSectionKey());
    }

    public final String getSectionKey() {
        return sectionKey;
    }

    /**
     * Invisible sections are ignored. A visible one becomes the router source and is attached with
     * the opening-screen flag off, so market data can be requested at once.
     */
    public void addSectionIfVisible(BaseCdSectionWrapper section) {
        if (section.isRootVisible()) {
            sectionHolder.setSource(section);
            attachToRecord(false);
        }
    }

    public SecType getExtraData() {
        return extraData;
    }

    public void setExtraData(SecType o) {
        extraData = o;
    }

    public BaseCdSectionWrapper getSection() {
        return section;
    }

    public void setSection(BaseCdSectionWrapper section) {
        this.section = section;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getSectionKey();
    }

    /**
     * The result of subscribeWithFlag gates the request. A false result, or a call made while the
     * screen opens, sends no extra market data request. detachFromRecord mirrors this for closing.
     */
    public void attachToRecord(boolean isOpeningScreen) {
        if (record.subscribeWithFlag(sectionHolder, true) && !isOpeningScreen) {
            Control.getInstance().requestMarketData(record);
        }
    }

    @Override
    public void onActivityUnbound(ContractDetailsActivity2 activity) {
        sectionHolder.setListener(null);
        section = null;
    }

    public void detachFromRecord(boolean isClosingScreen) {
        if (record.unsubscribeWithFlag(sectionHolder, true) && !isClosingScreen) {
            Control.getInstance().requestMarketData(record);
        }
    }
}
