/*
 * Keeps the expiry tabs, the page swiper and the exchange spinner of the option-chain host in step
 * with one another. setupTabs builds one custom tab per expiry and records each label in
 * tabKeyToExpiry. Picking a tab maps its label back to an expiry and asks the host to select that
 * page, and the exchange spinner stays disabled until the swipe settles. In the other direction,
 * update and selectTabOnUi read the page tracker's current index and select the matching tab on
 * the UI thread. The fail dialog is built here and shown only while the object is not marked
 * destroyed. Several methods dereference exchangeSpinner, swiper and the subscription directly, so
 * those must be set before tabs are used.
 */
package app.optionchain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.app.R;
import atws.shared.activity.combo.OptionChainSubscriptionLogic;
import atws.shared.activity.combo.OptionChainView;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.PageFlipper;
import atws.shared.util.BaseUIUtil;

import chaindata.OptionContract;

import com.google.android.material.tabs.TabLayout;

import app.contract3.OptionRight;

import control.Control;

import app.events.OptionChainHost;
import app.events.OptionChainPageTracker;
import app.events.SymbolHeaderHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.records.RecordUpdater;

import utils.CommonUtils2;
import utils.StringList;
import utils.VectorList;

/**
 * Handles page tracking and accompanying UI based tasks for the option chain host.
 *
 * Tab selections call into {@link OptionChainHost#selectPage(String)}
 * to cause pages in the swiper to be changed instead of directly
 *
 */
public class OptionChainTabs {

    /** Contains UI elements that were laying about inside fragment */
    public Spinner exchangeSpinner;
    public TabLayout tabLayout;

    /**
     * All views, the activity and the subscription are reached through this host.
     */
    public final OptionChainHost fragment;

    /**
     * Maps the text shown on a tab to its expiry, because tab selection only has the label to work
     * from. A repeated label keeps the expiry put last.
     */
    public Map<String, String> tabKeyToExpiry = new HashMap<>();
    /**
     * Set only by markDestroyed and never cleared here. Fail dialogs and leg-details requests are
     * skipped once it is true.
     */
    public boolean destroyed;
    public PageFlipper swiper;
    /**
     * Only stored and returned. Tab selection asks swiper.isInAnimation instead.
     */
    public boolean animating;
    public SymbolHeaderHolder pageTracker;

    /**
     * Creates tab handler for specified layout and tab set
     */
    public OptionChainTabs(OptionChainHost fragment, int tabId) {
        this.fragment = fragment;
        // The id must name a TabLayout in the host's view tree, or the cast fails.
        tabLayout = (TabLayout) fragment.findViewById(tabId);
    }

    public void setSwiper(PageFlipper swiper) {
        this.swiper = swiper;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setPageTracker(SymbolHeaderHolder pageTracker) {
        this.pageTracker = pageTracker;
    }

    /**
     * Called back when swiper has finished animation and is settled
     * between pages
     */
    public void onSwipeAnimationEnded() {
        // Re-enables the spinner that onTabSelected disabled, then lets the settled page show its
        // tables.
        exchangeSpinner.setEnabled(true);
        OptionChainTableAdapter page = getCurrentPage();
        if (page != null) {
            page.showTables();
        } else {
            CommonUtils2.logWarning("Unable to report swipeAnimationEnded due to missing adaptor");
        }
    }
    
    public PageFlipper getSwiper() {
        return swiper;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Makes the tab row show the current page of the chain, as after a swipe to another page. */
    public void update() {
        OptionChainPageTracker tracker = getCurrentTracker();
        if (tracker != null) {
            selectTabOnUi(tracker);
        }
    }

    /** Selects the tab of the tracker's current index on the UI thread */
    public final void selectTabOnUi(final OptionChainPageTracker tracker) {

        final Activity activity = fragment.getActivity();
        if (activity != null) {  // in case UI has been detached
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The index is read when the runnable runs, not when it was posted, so it
                    // reflects the tracker at that moment.
                    int selectedIndex = tracker.getCurrentIndex();
                    // The tracker can point past the tabs that exist, for example before setupTabs
                    // has added them. Such updates are only logged.
                    if (tabLayout.getTabCount() > selectedIndex) {
                        TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
                        // Only an unselected tab is selected, so a tab already in place does not
                        // trigger onTabSelected and a second selectPage.
                        if (!tab.isSelected()) {
                            tab.select(); // this turns into a call back into onTabSelected
                            
                            
                            // exchange spinner can stay disabled after tab has been changed.
                            exchangeSpinner.setEnabled(true);
                        }
                    } else {
                        CommonUtils2.logWarning("tabs update ignored: selectedIndex=" + selectedIndex + "; tabCount=" + tabLayout.getTabCount());
                    }
                }
            });
        }
    }
    
    public Activity getActivity5() {
        return fragment.getActivity();
    }

    /**
     * Returns adapters for each page in swiper
     */
    public ArrayList<OptionChainTableAdapter> getSwipePages() {
        ArrayList<OptionChainTableAdapter> ret = new ArrayList<>();
        // Each page view must be a SyncEventRelativeLayout. The adapters come back in the swiper's
        // page order.
        for (View page: swiper.getPages()) {
            ret.add(OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) page));
        }
        return ret;
    }
    
    public OptionChainTableAdapter getCurrentPage() {
        // Null when the swiper holds no pages; onSwipeAnimationEnded checks for this.
        View current = swiper.getCurrentPage();
        if (current == null) {
            CommonUtils2.logErrorMessage("NO views in swiper - returning NULL");
            return null;
        }
        return OptionChainTableAdapter.fromLayout((SyncEventRelativeLayout) current);
    }
    
    public OptionChainView getSubscription() {
        
        return fragment.getSubscription();
    }
    
    public RecordUpdater getTracker() {
        return pageTracker;
    }

    /** Initialize spinner with passed displayText values */
    public void setupExchangeSpinner(Spinner spinner, Context context, StringList exchanges) {
        // With fewer than two exchanges the spinner is hidden and gets no adapter or listener. The
        // field is still set, so later setEnabled calls have a spinner to act on.
        List<String> exchangesTemp = Arrays.asList(exchanges.toStringArray());
        exchangeSpinner = spinner;

        if (exchangesTemp.size() < 2) {
            exchangeSpinner.setVisibility(View.GONE);
            return;
        }

        // create an ArrayAdapter for the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.combo_exch_select_spinner_item, exchangesTemp);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        exchangeSpinner.setAdapter(adapter);
        exchangeSpinner.setVisibility(View.VISIBLE);

        // let us set a listener for exchange changes
        exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The item is read from the spinner rather than from pos. The host's answer on
                // whether anything changed is only logged.
                String selectedItem = (String) exchangeSpinner.getSelectedItem();
                boolean appliedChanges = fragment.onExchangeChanged(selectedItem);
                CommonUtils2.logMessageWithFlag("exchange Changed to " + selectedItem + "; actuallyChanged=" + appliedChanges, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /* Initializes and then populates available tabsets */
    public void setupTabs(StringList expiries, StringList tabTexts, StringList primaryHighlightText, StringList secondaryTabTexts) {

        // Rebuilding starts from no tabs and an empty label map, so a repeated call does not
        // duplicate tabs or keep stale labels.
        clearTabs();

        final OptionChainView subscription = getSubscription();
        // Secondary tab text needs both the tab-details feature and a subscription that is an
        // OptionChainPage in combo mode. It is worked out once for all tabs.
        final boolean isShowSecondary = Control.getInstance().getAllowedFeatures().isTabDetailsEnabled() && subscription instanceof OptionChainPage && ((OptionChainPage) subscription).isComboMode();

        // The number of expiries sets the tab count. Any non-null text list must have at least
        // that many entries, and secondaryTabTexts is read only when secondary text is shown.
        for (int i = 0; i < expiries.size(); i++) {

            String suffix = expiries.getString(i);
            String tabText = tabTexts != null ? tabTexts.getString(i) : null;
            String highlight = primaryHighlightText != null ? primaryHighlightText.getString(i) : null;

            final TabLayout.Tab tab = tabLayout.newTab();

            // A highlight value of "W" picks the highlighted tab layout, and any other value,
            // including null, picks the normal one.
            int layoutId = "W".equals(highlight) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal;

            final View view = View.inflate(getActivity5(), layoutId, null);

            // Registers the label before the tab can be picked, so onTabSelected can find its
            // expiry.
            addTabLabel(suffix, tabText, view.findViewById(R.id.tab_primary_text));

            tab.setCustomView(view);

            if (isShowSecondary) {
                ((TextView) view.findViewById(R.id.tab_secondary_text)).setText(secondaryTabTexts.getString(i));
                view.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
            }

            // re-select a selected tab once the view's layout is complete, then stop listening
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A tab removed before layout has an invalid position and is skipped.
                    // Re-selecting a selected tab reaches onTabReselected, which is empty here, so
                    // no page change follows.
                    if (tab.getPosition() != TabLayout.Tab.INVALID_POSITION && tab.isSelected()) {
                        tab.select();
                    }
                    // Removing the listener inside the callback makes it run only once per tab
                    // view.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Tabs are added without selecting them, so building the row starts no page change.
            tabLayout.addTab(tab, false);
        }
        // This listener replaces the one set by any earlier setupTabs call.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                OptionChainProfiler.resetTiming();
                
                TextView tabPrimary = (TextView) tab.getCustomView().findViewById(R.id.tab_primary_text);
                String displayLabel = tabPrimary.getText().toString();
                // Null when the label is not in the map, and that null is what gets passed to
                // selectPage.
                String chosenExpiry = tabKeyToExpiry.get(displayLabel);

                // While the swiper is animating, the pick is refused and the tab row is pushed
                // back to the tracker's current page.
                if (!swiper.isInAnimation()) {
                    fragment.selectPage(chosenExpiry);
                    CommonUtils2.logMessageWithFlag("tab Changed to " + displayLabel, true);

                    // The spinner stays disabled until onSwipeAnimationEnded or selectTabOnUi
                    // enables it again.
                    exchangeSpinner.setEnabled(false);
                } else {
                    CommonUtils2.logMessageWithFlag("tab selected " + displayLabel + ", but swiper is in animation", true);
                    // keep the tab on the current page 
                    selectTabOnUi(getCurrentTracker());
                }

                OptionChainProfiler.logIfEnabled("onTabSelected() DONE");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

    }

    /**
     * Only returns the subscription's isCallSide answer for b; nothing is subscribed here.
     */
    public boolean subscribe(boolean b) {
        OptionChainView oc = getSubscription();
        return oc.isCallSide(b);
    }


    /**
     * Creates the dialog for the passed id, or null for an unknown id
     */
    public Dialog createDialog(int id) {

        // 69 is the id that showFailDialog passes to showDialog, and any other id yields null.
        switch (id) {
            case 69:
                // The fail action is read when the dialog is created and captured by the button
                // listeners.
                final OptionChainSubscriptionLogic.OnFailAction action = getSubscription().getOnFailAction();
                AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(getActivity5())
                        .setTitle(R.string.WARNING)
                        .setMessage(getSubscription().getUnderlyingSymbol())
                        .setCancelable(false);

                // OPEN_SETTINGS gets a Close button that finishes the activity and a Settings
                // button that calls openDalbeDex with "TIME_PERIOD". Every other action gets a
                // single OK button, which finishes the activity only for CLOSE_SCREEN. Because the
                // dialog is not cancelable, only these buttons dismiss it.
                if (OptionChainSubscriptionLogic.OnFailAction.OPEN_SETTINGS == action) {
                    builder
                            .setNegativeButton(R.string.CLOSE_ACTION, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.getActivity().finish();
                                }
                            })
                            .setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.openDalbeDex("TIME_PERIOD");
                                }
                            });
                } else { // default behavior
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (OptionChainSubscriptionLogic.OnFailAction.CLOSE_SCREEN == action) {
                                fragment.getActivity().finish();
                            }
                        }
                    });
                }
                return builder.create();
        }

        return null;
    }


    /* Flags object as in cleanup process */
    public void markDestroyed() {
        destroyed = true;
    }

    
    /**
     * Shows fail message dialog on the UI.
     */
    public void showFailDialog() {
        // Checked before posting and again inside the runnable, since markDestroyed can run in
        // between.
        if (destroyed) {
            CommonUtils2.logErrorMessage("Can't show fail message, activity already destroyed.");
            return;
        }

        getActivity5().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    CommonUtils2.logErrorMessage("Can't show fail message, activity already destroyed.");
                    return;
                }
                getActivity5().showDialog(69);
            }
        });
    }

    /* Subscribes to specified row */
    public boolean subscribeTo(OptionContract c, OptionRight r, String s, boolean b) {
        final OptionChainView subscription = getSubscription();
        return subscription.subscribeRow(c, r, s, b);
    }

    /** Enable/disable the tracker for changing enabled state */
    public void setPageTrackerEnabled(boolean enabled) {
        // Skipped when no tracker has been set.
        if (pageTracker != null) {
            pageTracker.onTradableChanged(enabled);
        }
    }

    public boolean handleSwipeTouch(MotionEvent ev) {
        return swiper.handleTouch(ev);
    }

    public OptionChainPageTracker getCurrentTracker() {
        OptionChainView subscription = getSubscription();
        // Null without a subscription. selectExpiry and refreshSelectedTab use the result
        // directly, so they need a subscription in place.
        return subscription == null ? null : subscription.pageTracker();
    }

    /** Removes all tabs and their labels */
    public void clearTabs() {
        tabLayout.removeAllTabs();
        tabKeyToExpiry.clear();
    }
    
    public void requestLegDetails( final app.events.OptionChainPage adapter, List<String> ltrIds) {
        // Once destroyed, nothing is sent and a warning is logged.
        if (destroyed) {
            CommonUtils2.logWarning("Leg details request omitted due to destroyed");
            return;
        }

        // The ids are copied into a VectorList because requestChainData takes one.
        final VectorList contracts = new VectorList();
        contracts.addAll(ltrIds);
        getSubscription().requestChainData(adapter, contracts);
    }
    
    /* Reattempts to force tab re-selection based on selected tab index */
    public void refreshSelectedTab() {
        // getSelectedTabPosition gives -1 when no tab is selected, and in that case nothing
        // happens.
        int selected = tabLayout.getSelectedTabPosition();
        if (selected >= 0 && tabLayout.getTabCount() >= selected) {
            TabLayout.Tab tab = tabLayout.getTabAt(selected);

            if (tab != null) { 
                TextView tabContent = (TextView)tab.getCustomView().findViewById(R.id.tab_primary_text);
                String text = tabContent.getText().toString();
                String expiry = tabKeyToExpiry.get(text);
                // Moves the tracker and then the swiper to the selected tab's expiry; the tab row
                // itself is left as it is.
                int pageIndex = getCurrentTracker().selectPage(expiry);
                swiper.goToPage(pageIndex);
            }
        }
    }

    public void selectExpiry(String chosenExpiry) {

        final OptionChainPageTracker pageTracker = getCurrentTracker();
        
        // Acts only when the tracker has the page and the subscription has strikes for it. A
        // missing page is logged, and missing strikes do nothing at all.
        if (pageTracker.hasPage(chosenExpiry)) {
            if (getSubscription().hasStrike(chosenExpiry)) {
        
                int pageIndex = pageTracker.selectPage(chosenExpiry);
                final app.events.OptionChainPage page = pageTracker.currentPage();
                // The page's listener hears onShown before the swiper moves.
                if ( page != null && page.getListener() != null)
                    page.getListener().onShown();
                swiper.goToPage(pageIndex);
                if (page != null) {
                    getSubscription().showMessage(page.getSuffix());
                }
                // Brings the tab row in line with the newly selected page.
                selectTabOnUi(pageTracker);
                
            }
        } else {
            CommonUtils2.logMessage("expiries not ready yet");
        }
    }
    
    public final void addTabLabel(String expiry, String description, View textView) {

        // Expiry E with description D gives the label "E/D", and a null description gives just
        // "E". That label is both the map key and the text shown on the tab.
        String label = expiry + (description != null ? "/" + description : "");
        tabKeyToExpiry.put(label, expiry);

        ((TextView) textView).setText(label);
    }
}
