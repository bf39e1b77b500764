/*
 * Subscription behind the underlying section of contract details; it tracks a single underlying
 * Record. requestRecord looks the record up by conid once. detachRecord subscribes the
 * positionFlags router to that record and requests market data when the subscribe call returns
 * true; releaseRecord unsubscribes the router. The router's source is the UnderlyingSection's
 * record listener, set when the activity binds and again when the section is expanded; its
 * listener is cleared on unbind.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSection;

import control.Control;
import control.Record;

import app.records.RecordRouter;
import utils.CommonUtils2;

public class ContractDetailsFragment2 extends ContractDetailsSectionSubscription {

    private Record currentRecord;
    /**
     * Sits between the record and the section's listener. Its source is swapped rather than a new
     * subscriber being created.
     */
    private RecordRouter positionFlags = new RecordRouter();

    public ContractDetailsFragment2(Activity a) {
        super(a, CdSection.underlying.getId());
    }

    public Record getCurrentRecord() {
        return currentRecord;
    }

    public final void releaseRecord(boolean isChangingConfig) {
        if (currentRecord != null) {
            currentRecord.unsubscribeWithFlag(positionFlags, true);
            // Market data is not requested during a configuration change.
            if (!isChangingConfig) {
                Control.getInstance().requestMarketData(currentRecord);
            }
        }
    }

    @Override public void onActivityBound(ContractDetailsActivity2 contractDetailsActivity2) {
        super.onActivityBound(contractDetailsActivity2);
        UnderlyingSection section = (UnderlyingSection) getSection();
        positionFlags.setSource(section.getRecordListener());
        if (currentRecord != null) {
            // Pushes a record that is already held to the new source, so the view fills without
            // waiting for a change.
            positionFlags.onRecordChanged(currentRecord);
        }
    }

    @Override public void addSectionIfVisible(BaseCdSectionWrapper section) {
        UnderlyingSection theSection = (UnderlyingSection) section;
        // Only an open section resubscribes, which lets the listener's getSettings switch to its
        // larger expanded field set.
        if (currentRecord != null && theSection.isExpanded()) {
            positionFlags.setSource(theSection.getRecordListener());
            detachRecord(false);
        }
    }

    @Override public void attachToRecord(boolean createNew) {
        super.attachToRecord(createNew);
        detachRecord(createNew);
    }

    @Override public void onActivityUnbound(ContractDetailsActivity2 contractDetailsActivity2) {
        super.onActivityUnbound(contractDetailsActivity2);
        positionFlags.setListener(null);
    }

    @Override public void detachFromRecord(boolean isChangingConfig) {
        super.detachFromRecord(isChangingConfig);
        releaseRecord(isChangingConfig);
    }

    public void requestRecord(String conId) {
        // Empty ids are ignored, and so are calls once a record is held, so the first underlying
        // conid seen stays in use.
        if (CommonUtils2.isNotEmpty(conId) && currentRecord == null) {
            currentRecord = Control.getInstance().findRecord(conId);
            detachRecord(false);
        }
    }

    public final void detachRecord(boolean isChangingConfig) {
        if (currentRecord != null) {
            if (currentRecord.subscribeWithFlag(positionFlags, true)) {
                if (!isChangingConfig) {
                    Control.getInstance().requestMarketData(currentRecord);
                }
            }
        }
    }
}
