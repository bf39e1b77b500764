/*
 * Section subscription of the related positions section, which forwards the section's life cycle
 * to a PositionsModel set from outside. Binding connects the model to the section's adapter.
 * Visibility and expansion decide when the model asks for data, and detaching clears the model's
 * records. Every model step is skipped while no model is set.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSection;
import atws.shared.ui.table.FixedColumnTableModelAdapter;

public class PositionsSectionSubscription extends ContractDetailsSectionSubscription {
    public PositionsModel positionsModel;

    public void setPositionsModel(PositionsModel positionsModel) {
        this.positionsModel = positionsModel;
    }

    public PositionsSectionSubscription(Activity activity) {
        super(activity, CdSection.relatedPositions.getId());
    }

    @Override
    public void onActivityBound(ContractDetailsActivity2 activity2) {
        super.onActivityBound(activity2);
        FixedColumnTableModelAdapter adapter = null;
        RelatedPositionsSectionWrapper positionsSection = (RelatedPositionsSectionWrapper) getSection();
        if (positionsSection != null) {
            adapter = positionsSection.getAdapter();
        }
        if (adapter != null && positionsModel != null) {
            // The model takes the adapter as its table callbacks, which also reloads its column
            // ids, before the table is redrawn.
            positionsModel.setTableModel(adapter);
            adapter.refreshTable();
        }
    }

    @Override
    public void addSectionIfVisible(BaseCdSectionWrapper sectionWrapper) {
        if (positionsModel != null) {
            // No super call here: the model subscribes on its own, and only if it is visible and
            // no update is pending.
            positionsModel.refreshIfVisible();
        }
    }

    @Override
    public void onVisibilityUpdate(boolean visible) {
        if (positionsModel != null) {
            positionsModel.setVisible(visible);
        }
    }

    @Override
    public void attachToRecord(boolean showLoading) {
        super.attachToRecord(showLoading);
        // Data is requested only when the section exists and is expanded.
        if (isWrapperReady() && positionsModel != null) {
            positionsModel.refreshData();
        }
    }

    public final boolean isWrapperReady() {
        BaseCdSectionWrapper section = getSection();
        return section != null && section.isExpanded();
    }

    @Override
    public void onActivityUnbound(ContractDetailsActivity2 activity2) {
        super.onActivityUnbound(activity2);
        // Progress is hidden on the related positions adapter that the activity holds.
        final FixedColumnTableModelAdapter adapter = activity2.getRelatedPositionsTableModelAdapter();
        if (adapter != null) {
            adapter.hideProgress();
        }
    }

    @Override
    public void detachFromRecord(boolean add) {
        super.detachFromRecord(add);
        if (positionsModel != null) {
            // setLoading(!add): with add false the rows unsubscribe and are dropped; with add true
            // they unlink but stay.
            positionsModel.setLoading(!add);
        }
    }

    public PositionsModel getPositionsModel() {
        return positionsModel;
    }
}
