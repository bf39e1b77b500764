/*
 * Defines what the contract-details screen needs from each section it hosts: its config, its name,
 * its page container and its subscription. Optional hooks for account changes, market-data
 * records, underlying records and web messages default to no-ops or null, so a section overrides
 * only those it uses. Two static helpers share layout handling across sections. One inflates an
 * optional wrapper that draws a bottom separator, and the other applies the margins from the
 * section config.
 */
package atws.impact.contractdetails3.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import control.Record;

import app.columnids.FlagSet;

import utils.PairData;

import v3.SectionPage;

import account.AllocationAccount;

public interface ContractDetailsSection {
    /**
     * Inflates the section wrapper when the section needs a bottom separator, otherwise returns null.
     */
    static ViewGroup createWrapper(SectionConfig config, LayoutInflater inflater, ViewGroup parent) {
        // A null config yields no wrapper, so callers fall back to placing the section view
        // directly in its parent.
        if (config == null) {
            return null;
        }
        ViewGroup wrapperView = null;
        // The wrapper is inflated only for separator sections, so a section without one gets null
        // and no extra view level.
        if (config.isNeedBottomSeparator()) {
            wrapperView = (ViewGroup) inflater.inflate(R.layout.contract_details_3_section_wrapper, parent, false);
            BaseUIUtil.setVisible(wrapperView.findViewById(R.id.bottom_divider), config.isNeedBottomSeparator());
        }
        return wrapperView;
    }

    SectionConfig sectionData();

    String sectionName();

    void setContainer(SectionPage page);

    /**
     * ContractDetailsSection is ready to be visible to the user.
     */
    default boolean canBeVisible() {
        // Sections that depend on record data override this to hide themselves until that data
        // arrives.
        return true;
    }

    default void onAccountChanged(AllocationAccount account) {
    }

    BaseSubscription getSubscription();

    default Record record() {
        return null;
    }

    default void updateUiFromRecord(Record rec) {
    }

    default void updateFromUnderlyingRecordUi(Record rec) {
    }

    /**
     * Null by default; a section that needs market fields, such as news, returns its own flag set
     * here.
     */
    default FlagSet mktDataFlags() {
        return null;
    }

    default FlagSet underlyingMktDataFlags() {
        return null;
    }

    default void sendMessageToWebApp(String data) {

    }

    static void applyMargins(View child, SectionConfig config) {
        if (config != null) {
            // Only the side and top margins come from the config; the second pair element is
            // passed as -1.
            PortfolioUtils.applyMargins(child, config.getSideMargins(), new PairData<>(config.getTopMargin(), -1));
        }
    }
}
