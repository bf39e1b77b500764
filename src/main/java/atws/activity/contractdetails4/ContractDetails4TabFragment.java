/*
 * Tab fragment that fills one contract details tab with section child fragments. onAttach reads
 * the tab descriptor from the arguments, and onCreateGuarded derives the candidate sections from
 * the contract details data and registers a local receiver for bottom-sheet height changes. Each
 * incoming record adds the sections that record allows, but only on the first record or when its
 * holding keys change. The current bottom-sheet height, and any later broadcast height, becomes
 * the bottom margin of the sections container. Back presses and dialog requests go to the child
 * fragments first, and onDestroy unregisters the receiver.
 */
package atws.activity.contractdetails4;

import account.AccountSelectionListener;
import account.AllocationAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.PortfolioUtils;

import control.MktDataChangeSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import app.resources.AndroidResources;

import subscriptions.AsxSubscription;

import app.text.CommonUtils2;

import app.ui.AppUiUtil;

import utils.PairData;

/**
 * Contract Details 4.0 / Tab fragment
 */
public class ContractDetails4TabFragment extends ContractDetails4BaseFragment<AsxSubscription> implements AccountSelectionListener {

    /**
     * List of sections to display.
     */
    private List<ContractDetails4SectionDescriptor> m_sections;

    /**
     * Holding keys of the record for which the sections were last updated.
     */
    private String m_allowedSections;

    /**
     * True once the sections were updated from a record.
     */
    private boolean m_sectionUpdated;

    /**
     * Resolves each configured section's tag to the child fragment added under that tag, keeping
     * only BaseActivityDelegate instances; sections not added yet, such as those the last record
     * disallowed or any before the first record, are skipped, so the list may be empty.
     */
    private List<BaseActivityDelegate> collectSectionFragments() {
        final List<BaseActivityDelegate> result = new ArrayList<>();
        final FragmentManager fm = getChildFragmentManager();
        if (m_sections != null) {
            result.addAll(m_sections.stream().map(ContractDetails4SectionDescriptor::fragmentTag)
                    .map(tag -> fm.findFragmentByTag(tag)).filter(f -> f instanceof BaseActivityDelegate)
                    .map(f -> (BaseActivityDelegate) f).collect(Collectors.toList()));
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        // visible child fragments may handle back button press
        for (RecordFragment f : RecordFragment.filterFragments(getChildFragmentManager(), Fragment::isVisible)) {
            if (f.onBackPressed()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity dialogWrapper) {
        // The first section fragment that returns a non-null dialog for this id wins; the base
        // implementation runs only when no section handles it.
        for (BaseActivityDelegate dlg : collectSectionFragments()) {
            Dialog result = dlg.onCreateDialog(id, args, dialogWrapper);
            if (result != null) {
                return result;
            }
        }
        return super.onCreateDialog(id, args, dialogWrapper);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Same order as onCreateDialog: the first section that prepares the dialog ends the
        // search, otherwise the base class decides.
        for (BaseActivityDelegate dlg : collectSectionFragments()) {
            if (dlg.onPrepareDialog(id, dialog, args)) {
                return true;
            }
        }
        return super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Handles "bottomSheetHeightChanged" local broadcasts; registered in onCreateGuarded and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver m_bottomSheetBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing intent or extras gives null, while extras without "heightValue" give 0
            // because Bundle.getInt defaults to 0.
            final Integer updatedBottomSheetHeightValue = intent != null && intent.getExtras() != null
                    ? Integer.valueOf(intent.getExtras().getInt("heightValue"))
                    : null;

            updateBottomMargin(updatedBottomSheetHeightValue);
        }
    };

    /**
     * Descriptor of this tab.
     */
    private ContractDetails4TabDescriptor m_tabDescriptor;

    /**
     * Layout inflated by onCreateViewGuarded; it must contain R.id.sections_container, because
     * section fragments are added there and dividers are set on it.
     */
    public int getLayout() {
        return R.layout.contract_details_4_tab;
    }

    /**
     * View id looked up by updateBottomMargin; its bottom margin follows the bottom-sheet height.
     */
    public int allSectionsContainerId() {
        return R.id.sections_container;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4TabFragment";
    }

    @Override
    public void onAttach(Context ctx) {
        // Set before super.onAttach, so the descriptor is ready for onCreateGuarded, subscription
        // key creation and record updates; requireArguments throws if the fragment has no
        // arguments.
        m_tabDescriptor = ContractDetails4TabDescriptor.valueOf(requireArguments().getString("tab_key"));
        super.onAttach(ctx);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Sections are computed once per creation, and the flag is reset so the first record after
        // creation always fills the tab.
        m_sections = m_tabDescriptor.getSections(fragmentLogic().getContractDetailsData());
        m_sectionUpdated = false;

        Context context = getContext();
        // Registration is skipped without a context; onDestroy unregisters under the same check.
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(m_bottomSheetBroadCastReceiver,
                            new IntentFilter("bottomSheetHeightChanged"));
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contract = inflater.inflate(getLayout(), container, false);

        // Subclasses may return false to leave the container undecorated; SHOW_DIVIDER_MIDDLE
        // draws only between sections, not before the first or after the last.
        if (showDividers()) {
            // dividers between the sections
            final LinearLayout sectionsContainer = contract.findViewById(R.id.sections_container);
            sectionsContainer.setDividerDrawable(AppCompatResources.getDrawable(
                    contract.getContext(), R.drawable.contract_details_4_sections_divider));
            sectionsContainer.setDividerPadding(AndroidResources.getDimensionPixels(R.dimen.contract_details_4_divider_padding));
            sectionsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        return contract;
    }

    @Override
    public AsxSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic,
                                                  ContractDetailsModel cdm, Object... args) {
        // The extra args are ignored; each subscription is bound to the tab container position.
        return new AsxSubscription(key, logic, cdm, ContractDetails4SectionDescriptor.TAB_CONTAINER);
    }


    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String feed, BaseSubscription.SubscriptionKey parentKey, int idx) {
        // Appends the tab code to the feed so each tab's subscription key is distinct: feed "F"
        // with code "C" becomes "F_C".
        return super.createSubscriptionKeyImpl(feed + "_" + m_tabDescriptor.code(), parentKey, idx);
    }

    @Override
    public void updateFromRecordUi(Record rec, MktDataChangeSet mktDataChangeSet) {
        final String holdingKeys = rec.getHoldingKeys();
        // Rebuilds on the first record, or when the holding keys differ from the last handled
        // record; a later record with the same holding keys does nothing.
        if (!isDestroyed() && (!m_sectionUpdated || !CommonUtils2.equalStrings(holdingKeys, m_allowedSections))) {
            m_sectionUpdated = true;
            m_allowedSections = holdingKeys;
            final FragmentManager fm = getChildFragmentManager();
            final FragmentTransaction transaction = fm.beginTransaction();
            // Sections whose tag is already present are not added twice, and sections the new
            // record no longer allows are not removed here.
            if (m_sections != null && m_tabDescriptor != null) {
                // fill current tab with all allowed sections
                m_sections.stream()
                        .filter(sectionDescriptor -> sectionDescriptor.sectionAllowed(rec, m_tabDescriptor))
                        .forEach(sectionDescriptor -> {
                            String tag = sectionDescriptor.fragmentTag();
                            if (fm.findFragmentByTag(tag) == null) {
                                Fragment fragment = sectionDescriptor.createFragment();
                                // Counter and carousel index fall back to Integer.MAX_VALUE when
                                // the tab's arguments lack them.
                                Bundle arguments = ContractDetails4SectionDescriptor.prepareFragmentBundle(sectionDescriptor, rec,
                                        fragmentLogic().getContractDetailsData(), ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                                        requireArguments().getInt("atws.intent.counter", Integer.MAX_VALUE),
                                        requireArguments().getInt("atws.activity.contractdetails4.carousel_idx", Integer.MAX_VALUE));
                                fragment.setArguments(arguments);
                                transaction.add(R.id.sections_container, fragment, tag);
                            }
                        });
            }

            // commitNow adds the fragments synchronously, so later findFragmentByTag lookups,
            // including in collectSectionFragments, find them; an empty transaction is not
            // committed.
            if (!transaction.isEmpty()) {
                transaction.commitNow();
            }
        }
    }

    /**
     * Show dividers between sections.
     */
    public boolean showDividers() {
        return true;
    }

    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // Applies the current height once the view exists, since the container cannot be found
        // before this point.
        updateBottomMargin(bottomSheetHeight());
    }

    @Override
    public void onDestroyViewGuarded() {
        // Clearing the cached container makes updateBottomMargin look it up again in the next view
        // rather than keep the destroyed one.
        this.m_allSectionsContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(m_bottomSheetBroadCastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Child container which holds all sections container.
     * Lazy initialized in {@link #updateBottomMargin(Integer)}.
     */
    private ViewGroup m_allSectionsContainer;

    /**
     * Finds the container lazily by allSectionsContainerId; if no ViewGroup is found yet, the call
     * does nothing. Only the bottom margin gets a value and the other positions are null, and a
     * new layout is requested only when applyMargins reports true.
     */
    private void updateBottomMargin(Integer bottomSheetHeightValue) {
        if (m_allSectionsContainer == null) {
            View view = findViewById(allSectionsContainerId());
            if (view instanceof ViewGroup) {
                m_allSectionsContainer = (ViewGroup) view;
            }
        }

        if (m_allSectionsContainer != null) {
            if (PortfolioUtils.applyMargins(m_allSectionsContainer, new PairData<>(null, null), new PairData<>(null, bottomSheetHeightValue))) {
                m_allSectionsContainer.requestLayout();
            }
        }
    }

    @Override
    public void accountSelected(AllocationAccount account) {
        // Forwards the selected account to this tab's child fragments.
        AppUiUtil.notifyAccountSelected(getChildFragmentManager(), account);
    }
}
