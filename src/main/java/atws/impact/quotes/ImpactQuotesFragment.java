/*
 * Shows watchlist quote pages with a loading screen, an optional dismissible notification row at
 * the top of each page, and a placeholder row that offers adding contracts or editing the
 * watchlist. While data loads, showProgressBar swaps the quotes layout for a loading layout and
 * starts a dot animation that reschedules itself on the loading label. The inner adapter builds
 * rows through its superclass, prepends a DefaultCommand row while the notification is not
 * dismissed, maps that row to view type 17 and creates a NotificationViewHolder for it.
 * Placeholder holders choose their look in reset from whether the page has contract rows and
 * whether the subscription can subscribe now. The dismissal flag in UserPersistentStorage is read
 * by buildRows and hideNotificationRow and written by the notification's dismiss button.
 */
package atws.impact.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.impact.columns.DefaultCommand;
import app.columnids.MarketField;
import app.belrelia.BelreLiaUi;
import app.quotes.QuotePage;
import app.quotes.QuotesTableRow;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import app.resources.AndroidResources;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.TradeLaunchpadActivity;
import atws.activity.base.ToolbarHost;
import atws.activity.quotes.SimpleQuotesFragment;
import atws.app.R;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.PageSwiper;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import control.Control;

import crypto.BelreLiaOrigin;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import utils.CommonUtils2;
import utils.TwsLocalBroadcastObserver;

public class ImpactQuotesFragment<T extends QuotesSubscription> extends SimpleQuotesFragment<T> {

    /**
     * Delay in milliseconds between frames of the loading-dot animation.
     */
    private static final int ANIMATION_DELAY = 300;

    /**
     * Adds one dot per frame and starts over after three, so the label goes "" to "." to ".." to
     * "..." and back to "" one step every 300 ms. It reposts itself and keeps running until the
     * subscription reports canUseCcpStorage or the fragment has no activity; that check comes
     * first so the label is not touched after detach.
     */
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (((QuotesSubscription) getSubscription()).canUseCcpStorage() || getActivity() == null) {
                return;
            }

            CharSequence chars = m_loadingSign.getText();
            m_loadingSign.setText((chars.length() < 3) ? chars + "." : "");
            m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
        }
    };

    /**
     * Expanded state handed to the toolbar host; true unless onCreateViewGuarded restores a saved
     * false under the key toolbar_expanded.
     */
    private Boolean m_toolbarExpanded = Boolean.TRUE;

    private View m_quotesLayout;

    private View m_loadingLayout;

    private TextView m_loadingSign;

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return true;
    }

    @Override
    public String layoutType() {
        return "IMPACT_WATCHLIST";
    }

    @Override
    public String screenNameForFeedback() {
        return "Watchlist";
    }

    /**
     * Tool views are cleared before any are added, so repeated calls do not stack duplicate edit
     * buttons. The edit button is added only at the navigation root, and each returned view gets
     * the click handler and the accessibility label.
     */
    public void addConfigureToToolbar() {
        ToolbarHost accessor = accessor();
        if (accessor != null) {
            accessor.clearToolbarToolViews();
            if (isNavigationRoot()) {
                for (View v : accessor.addToolbarToolView(R.drawable.watchlist_edit, -1, "modify")) {
                    v.setOnClickListener(view -> openEditPage((BaseActivity) getActivity()));
                    v.setContentDescription(AndroidResources.getString(R.string.EDIT_WATCHLIST));
                }
            }
            accessor.refreshToolbar();
        }
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.WATCHLIST);
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean forPrivacyModeUsage) {
        return new ImpactQuotesAdapter(page, forPrivacyModeUsage);
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.SHRINK;
    }

    @Override
    public Boolean toolbarExpanded() {
        return m_toolbarExpanded;
    }

    public int layoutId() {
        return R.layout.impact_quotes;
    }

    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);

        // Pending callbacks are removed first so repeated calls keep a single animation loop
        // running instead of starting another.
        m_loadingSign.removeCallbacks(m_loadingRunnable);
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public void hideProgressBar() {
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped; an OK edit-page result with data goes to
        // onSymbolsEdited, and any other OK result goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.EDIT_PAGE && data != null) {
                onSymbolsEdited(data);
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(layoutId(), container, false);

        m_quotesLayout = result.findViewById(R.id.quotes_layout);
        m_loadingLayout = result.findViewById(R.id.loading_layout);
        m_loadingSign = (TextView) result.findViewById(R.id.loading_sign);

        // Only a recreated view restores the flag, and a missing key falls back to expanded.
        if (savedInstanceState != null) {
            m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true);
        }

        return result;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // State is saved only when the activity has a toolbar collapser, so a later restore
        // without the key keeps the default of expanded.
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity.getTwsToolbarCollapser() != null) {
            outState.putBoolean("toolbar_expanded", activity.getTwsToolbarCollapser().isExpanded());
        }
    }

    /**
     * Applies the edited symbol list from the edit page's extras, then re-checks data
     * availability. The adapter's autoScrolled flag is cleared before restoreCurrentPage so the
     * half-height auto-scroll in restoreState may run again after the edit.
     */
    public void onSymbolsEdited(Intent data) {
        Bundle qdata = data.getExtras();
        if (qdata != null) {
            String[] values = qdata.getStringArray("atws.form.quotes.quotesPageContentModified");
            if (values != null) {
                onPageContentChanged(values);
            }
            // Runs whenever extras exist, even when the modified-content array is absent.
            checkDataAvailability();
        }

        ((ImpactQuotesAdapter) getCurrentAdapter()).setAutoScrolled(false);
        restoreCurrentPage();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) {
        super.onViewCreatedGuarded(view, bundle);

        addConfigureToToolbar();
        // The broadcast observer is attached to the view's lifecycle rather than the fragment's.
        // On each scroll-up broadcast it asks the current page's list to smooth-scroll to position
        // -10; when the swiper has no current holder nothing happens.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), (context, intent) -> {
            atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> currentHolder = pageSwiper().getCurrentHolder();
            if (currentHolder != null) {
                RecyclerView quotesRecyclerView = currentHolder.getRecyclerView();
                quotesRecyclerView.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }

    @Override
    public RecyclerView.OnScrollListener quotePageScrollListener() {
        // Each scroll of a quote page passes the scrolled list to shrinkExpandFab, but only when
        // the host is a TradeLaunchpadActivity.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(recyclerView);
                }
            }
        };
    }

    /**
     * Adapter for one quote page using impact row layouts. The public autoScrolled field records
     * whether restoreState has already scrolled this page up, and the helper methods at the end
     * read or write fields of the adapter instance they are given.
     */
    public class ImpactQuotesAdapter extends QuotesAdapter {

        public ImpactQuotesAdapter(QuotePage page, boolean forPrivacyModeUsage) {
            super(ImpactQuotesFragment.this, page, forPrivacyModeUsage, m_tableRowListener, (QuotesSubscription) getSubscription(), atws.app.R.layout.impact_quote_row, atws.app.R.layout.impact_quote_row_fake, atws.app.R.layout.impact_table_header_row, "IMPACT_WATCHLIST");
        }

        @Override
        public void buildRows() {
            super.buildRows();

            // Same condition as hideNotificationRow, inverted. The DefaultCommand row goes in at
            // index 0 after the superclass has built its rows, so it sits above every quote row.
            AppSettings settings = UserPersistentStorage.getInstance();
            if (settings != null && !settings.isWatchlistNotificationDismissed()) {
                List<QuotesTableRow> rows = getRows();
                rows.add(0, new DefaultCommand());
            }
        }

        /** The add row's tap, handed on as the trading app's fake row hands it: the add flow opens. */
        public void selectRow(int pos) {
            addRowClicked();
        }

        @Override
        public BaseFixedColumnTableRowAdapter.PlaceholderHolder createPlaceholderHolder(View emptyRowView) {
            return new FakeRowViewHolder(emptyRowView);
        }


        /**
         * Base for placeholder holders: reset picks between an active look and a content look that
         * the subclasses define.
         */
        public abstract class RowViewHolder extends BaseFixedColumnTableRowAdapter.PlaceholderHolder {
            public RowViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void reset() {
                // isPageEmpty is true when at least one page row passes ROW_FILTER, and then the
                // active look is shown. Otherwise the content look is shown in its loading form
                // while canSubscribeNow is false. For example, a page with no contract rows and
                // canSubscribeNow false ends in setContentState(true).
                if (isPageEmpty(ImpactQuotesAdapter.this)) {
                    showActiveState();
                    return;
                }
                boolean isFullyLoaded = ((QuotesSubscription) getSubscription()).canSubscribeNow();
                setContentState(!isFullyLoaded);
            }

            public abstract void showActiveState();

            public abstract void setContentState(boolean loading);
        }

        public class FakeRowViewHolder extends RowViewHolder {
            public final View addRow;
            public final View emptyRow;
            public final View gfisView;
            public final TextView brandLabel;
            public final TextView loadingText;
            public final View fabPlaceholder;
            /**
             * Field initializers run before the constructor body, so both listeners exist by the
             * time the buttons below are wired.
             */
            public View.OnClickListener addClickListener = FakeRowViewHolder.this::onAddClicked;
            public View.OnClickListener editClickListener = FakeRowViewHolder.this::onEditClicked;
            public final BelreLiaUi clarificationView;

            public FakeRowViewHolder(View emptyRowView) {
                super(emptyRowView);
                loadingText = (TextView) emptyRowView.findViewById(R.id.FAKE_ROW_LOADING);
                addRow = emptyRowView.findViewById(R.id.FAKE_ROW_ADD);
                emptyRow = emptyRowView.findViewById(R.id.FAKE_ROW_EMPTY);
                brandLabel = (TextView) emptyRowView.findViewById(R.id.brandLabel);
                gfisView = emptyRowView.findViewById(R.id.gfis);
                fabPlaceholder = emptyRowView.findViewById(R.id.fab_placeholder);
                // The add and edit buttons are optional in the layout and wired only when found.
                // emptyRow must exist, because it gets the add listener unconditionally.
                View button = emptyRowView.findViewById(R.id.add_contract_button);
                if (button != null) {
                    button.setOnClickListener(addClickListener);
                    AccessibilityUtils.postButtonDelegate(button);
                }
                button = emptyRowView.findViewById(R.id.edit_watchlist_button);
                if (button != null) {
                    button.setOnClickListener(editClickListener);
                    AccessibilityUtils.postButtonDelegate(button);
                }
                emptyRow.setOnClickListener(addClickListener);
                clarificationView = new BelreLiaUi(emptyRowView, -1);
            }

            private void onAddClicked(View view) {
                // Goes through selectPageRow to selectRow, which ignores the position and calls
                // addRowClicked.
                selectPageRow(ImpactQuotesAdapter.this, position);
            }

            private void onEditClicked(View view) {
                openEditPage((BaseActivity) getActivity());
            }

            @Override
            public void setContentState(boolean loading) {
                // While loading, only the loading text shows; once loaded, the empty row, brand
                // label and gfis view show instead. The add row and the fab placeholder stay
                // hidden in both cases, and the clarification container is hidden.
                addRow.setVisibility(View.GONE);
                emptyRow.setVisibility(loading ? View.GONE : View.VISIBLE);
                loadingText.setVisibility(loading ? View.VISIBLE : View.GONE);
                brandLabel.setVisibility(loading ? View.GONE : View.VISIBLE);
                gfisView.setVisibility(loading ? View.GONE : View.VISIBLE);
                fabPlaceholder.setVisibility(View.GONE);
                clarificationView.hideContainer();
            }

            @Override
            public void showActiveState() {
                // The add row and the fab placeholder space are shown, and the brand label is
                // hidden when Control.isOem() is true. Pending ids are passed to the clarification
                // view as CONTRACT types only when the list is non-empty.
                addRow.setVisibility(View.VISIBLE);
                emptyRow.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                brandLabel.setVisibility(Control.isOem() ? View.GONE : View.VISIBLE);
                gfisView.setVisibility(View.VISIBLE);
                fabPlaceholder.setVisibility(View.VISIBLE);
                List<String> langs = ((QuotesSubscription) getSubscription()).getPendingIds();
                if (!langs.isEmpty()) {
                    clarificationView.addClarificationTypes(langs, BelreLiaOrigin.CONTRACT);
                }
            }
        }

        /**
         * Holder for the DefaultCommand row. Its title and description depend on whether the page
         * is a values page, and its container is visible only in the active state.
         */
        public class NotificationViewHolder extends RowViewHolder {

            public final View notificationContainer;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                notificationContainer = itemView.findViewById(R.id.notification_container);
                itemView.findViewById(R.id.dismiss).setOnClickListener(this::onDismissClicked);
                ((TextView) itemView.findViewById(R.id.title)).setText(getPageInfo(ImpactQuotesAdapter.this).isValuesPage() ? R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_VALUES : R.string.IMPACT_WATCHLIST_NOTIFICATION_TITLE_TOP_STOCKS);
                bindDescription(itemView);
            }

            private void onDismissClicked(View view) {
                // Stores the dismissal and passes the current page to onLoaded. From then on
                // buildRows skips the notification row and hideNotificationRow returns true.
                // Without settings the tap does nothing.
                AppSettings settings = UserPersistentStorage.getInstance();
                if (settings != null) {
                    settings.setWatchlistNotificationDismissed(true);
                    onLoaded(m_page);
                }
            }

            @Override
            public void showActiveState() {
                notificationContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void setContentState(boolean loading) {
                notificationContainer.setVisibility(View.GONE);
            }

            public final void bindDescription(View itemView) {
                // Makes the annotated phrase of the description clickable and colored. The string
                // resource must carry markup so that getText returns a SpannedString, and it must
                // hold at least one Annotation span; only the first one is used.
                SpannedString text = (SpannedString) ImpactQuotesFragment.this.getText(getQuotePage(ImpactQuotesAdapter.this).isValuesPage() ? R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_VALUES : R.string.IMPACT_WATCHLIST_NOTIFICATION_DESC_TOP_STOCKS);
                Annotation[] annotations = text.getSpans(0, text.length(), Annotation.class);
                Annotation linkAnnotation = annotations[0];
                int annotationStart = text.getSpanStart(linkAnnotation);
                int annotationEnd = text.getSpanEnd(linkAnnotation);
                SpannableString ss = new SpannableString(text);
                // Tapping the phrase opens a fixed web page. updateDrawState keeps the styling
                // from super but removes the underline.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        BaseUIUtil.openUrl("https://managed-portfolios.example");
                    }

                    @Override
                    public void updateDrawState(TextPaint tp) {
                        super.updateDrawState(tp);
                        tp.setUnderlineText(false);
                    }
                };
                ss.setSpan(clickableSpan, annotationStart, annotationEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans cover the same annotated range; SPAN_EXCLUSIVE_EXCLUSIVE keeps them
                // from growing when text is inserted at their edges.
                ss.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.colorPrimary)), annotationStart, annotationEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView descriptionLabel = (TextView) itemView.findViewById(R.id.population_description);
                descriptionLabel.setText(ss);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                descriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        public boolean autoScrolled = false;

        @Override
        public boolean hideNotificationRow() {
            AppSettings settings = UserPersistentStorage.getInstance();
            // Missing settings count as dismissed, which matches buildRows adding no notification
            // row in that case.
            return settings == null || settings.isWatchlistNotificationDismissed();
        }

        @Override
        public void notifyRowChanged(QuotesTableRow r) {
            // Each row change is also reported to the subscription through onSecTypesArrived.
            super.notifyRowChanged(r);
            ((QuotesSubscription) getSubscription()).onSecTypesArrived();
        }

        @Override
        public List<Integer> getColumnIds() {
            List<Integer> columns = super.getColumnIds();
            // IMPACT_COLUMN is appended after the superclass's columns, so it comes last.
            columns.add(MarketField.IMPACT_COLUMN);
            return columns;
        }

        public void setAutoScrolled(boolean autoScrolled) {
            this.autoScrolled = autoScrolled;
        }

        @Override
        public int getExpandableViewType(QuotesTableRow forRow) {
            // DefaultCommand rows get view type 17, which onCreateViewHolder turns into a
            // NotificationViewHolder; all other rows keep the superclass's types.
            if (forRow instanceof DefaultCommand) {
                return 17;
            } else {
                return super.getExpandableViewType(forRow);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 17 is the view type of the notification row
            if (17 == viewType) {
                View view = inflateView(atws.app.R.layout.impact_quote_notification_row_fake, parent);
                return new NotificationViewHolder(view);
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void restoreState(RecyclerView rv) {
            // After the base restore, a task that runs when ready may scroll a landscape page with
            // no rows up by half its height. It needs the fragment resumed, rv holding more than
            // one child with child 1 present, and autoScrolled false. For example, a list 800 px
            // tall scrolls by 400 px.
            super.restoreState(rv);
            BaseUIUtil.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        if (getPage().getRows().isEmpty() && rv.getChildCount() > 1) {
                            View firstRow = rv.getChildAt(1);
                            if (firstRow != null) {
                                if (!isAutoScrolled(ImpactQuotesAdapter.this) && !BaseUIUtil.isPortrait(getContext())) {
                                    // The flag is set before scrolling so later restores skip the
                                    // scroll until onSymbolsEdited clears it.
                                    setAutoScrolledFlag(ImpactQuotesAdapter.this, true);
                                    // scroll up currently visible quotes page to its half-height
                                    atws.shared.ui.PageSwiper.PageViewHolder<QuotesAdapter> currentHolder = pageSwiper().getCurrentHolder();
                                    if (currentHolder != null) {
                                        // The scroll targets the swiper's current holder, which is
                                        // looked up separately from rv.
                                        OneWayScrollPaceableRecyclerView recyclerView = currentHolder.getRecyclerView();
                                        recyclerView.smoothScrollBy(0, recyclerView.getHeight() / 2);
                                    }
                                }
                            } else {
                                CommonUtils2.logErrorMessage("no ADD contract row found to adjust for page " + getPage());
                            }
                        }
                    } else {
                        CommonUtils2.logWarning("QuotesAdapter restore ignored since fragment already detached from activity");
                    }
                }
            });
        }

        public boolean isAutoScrolled(ImpactQuotesAdapter instance) {
            return instance.autoScrolled;
        }

        public boolean setAutoScrolledFlag(ImpactQuotesAdapter instance, boolean autoScrolled) {
            instance.autoScrolled = autoScrolled;
            return autoScrolled;
        }

        public boolean isPageEmpty(ImpactQuotesAdapter instance) {
            // True when at least one page row passes ROW_FILTER, via hasPageContracts on the given
            // instance.
            return instance.hasPageContracts();
        }

        public final boolean hasPageContracts() {
            return !BaseUIUtil.filterList(m_page.getRows(), QuotesAdapter.ROW_FILTER).isEmpty();
        }

        public void selectPageRow(ImpactQuotesAdapter instance,
                                         int pos) {
            // Forwards to selectRow on the given adapter, which may not be this one.
            instance.selectRow(pos);
        }

        public QuotePage getPageInfo(ImpactQuotesAdapter adapter) {
            return adapter.m_page;
        }

        public QuotePage getQuotePage(ImpactQuotesAdapter adapter) {
            return adapter.m_page;
        }
    }

}
