/*
 * Switches a ViewFlipper between quote pages, each built through the host QuotesView and held in
 * pageHolders in the same order as the flipper's children. In default mode every page of the
 * host's PageTracker is a child, and a switch selects a child by index. In showNextMode only the
 * current page is present: a switch inserts the target page, flips to it and later removes the old
 * view. showPage starts a switch, setupAnimationEnd waits for the in-animation to end or proceeds
 * at once, and finishPageSwitch completes it; pageChanging blocks a second switch until then.
 */
package atws.shared.ui;

import utils.CommonUtils2;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.Action;
import atws.shared.util.BaseUIUtil;

import app.ids.AnimIds;
import app.ids.DimenIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.quotes.PageTracker;
import app.quotes.QuoteAdapter;
import app.quotes.QuotePage;

import app.resources.AndroidResources;

import utils.AppConfig;

/**
 * Manages swipe between quote pages.
 */
public abstract class PageSwiper<T extends QuoteAdapter> implements Action {
    // switches animation off if time spent to animate transition exceeds the threshold
    private static final long MAX_ACCEPTABLE_SWITCH_DELAY = 2000;
    // flag which indicates whether page switch animations should be used; switched off when switching is too slow
    public static boolean animationsEnabled = true;
    // flag which indicates whether transition animation should be used or not
    public static boolean transitionEnabled = true;
    // flag which indicates that animation was started but not yet finished
    public boolean pageChanging;
    /**
     * Set in showPage only while animations are enabled; finishPageSwitch subtracts it to measure
     * how long the switch took.
     */
    public long lastSwitchTime;

    public final Animation inAnimation;
    public final Animation outAnimation;
    /**
     * The backward pair is used by showNextPage; the forward pair above is used by
     * showPreviousPage.
     */
    public final Animation inAnimationBack;
    public final Animation outAnimationBack;

    /**
     * Non-null while an animated switch is pending; its end callback completes the switch only if
     * this is still set, so clearing it drops a late end event.
     */
    public AnimationListenerAdapter animationListener;
    
    /**
     * Fixed at construction: true keeps one page view in the flipper, false keeps one view per
     * tracked page.
     */
    public final boolean showNextMode;
    public final QuotesView<T> host;
    public final ViewFlipper flipper;
    /**
     * Index-aligned with the flipper's children, because addPageView inserts into both at position
     * 0.
     */
    public final List<PageViewHolder<T>> pageHolders = new ArrayList<>();

    public PageSwiper(QuotesView<T> host, ViewFlipper flipper, final boolean showNextMode) {
        this.host = host;
        Activity activity = host.activity();

        this.flipper = flipper;

        // In right-to-left layouts the slide resources are swapped, so the motion mirrors.
        inAnimation = AnimationUtils.loadAnimation(activity, BaseUIUtil.isRtl() ? AnimIds.slide_left_in : AnimIds.slide_right_in);
        outAnimation = AnimationUtils.loadAnimation(activity, BaseUIUtil.isRtl() ? AnimIds.slide_left_out : AnimIds.slide_right_out);

        inAnimationBack = AnimationUtils.loadAnimation(activity, BaseUIUtil.isRtl() ? AnimIds.slide_right_in : AnimIds.slide_left_in);
        outAnimationBack = AnimationUtils.loadAnimation(activity, BaseUIUtil.isRtl() ? AnimIds.slide_right_out : AnimIds.slide_left_out);

        this.showNextMode = showNextMode;
        // Builds the initial views, so host must already return a usable pageTracker during
        // construction.
        initPages();
    }

    public static void setAnimationsEnabled(boolean newAreTransitionAnimationsEnabled) {
        // Static, so this affects every PageSwiper; finishPageSwitch also turns it off after a
        // slow switch.
        animationsEnabled = newAreTransitionAnimationsEnabled;
    }

    public static boolean isAnimationsEnabled() {
        return animationsEnabled;
    }

    public static void setTransitionEnabled(boolean newState) {
        transitionEnabled = newState;
    }

    public static boolean isTransitionEnabled() {
        return transitionEnabled;
    }

    public void showPreviousPage() {
        showPreviousPage(null);
    }

    public void showPreviousPage(Runnable onFinish) {
        if (canShowPrevious()) {
            // The previous page uses the forward animation pair and the next page the backward
            // pair; swipe(true) leads here.
            showPageForward(PageIndex.PREVIOUS, onFinish);
        }
    }

    public final void showPage(PageIndex pageIndex, Animation ii, Animation oo, final Runnable onFinish) {
        // Only an animated switch sets pageChanging, so a request made during a running animation
        // or during the 200 ms removal delay is dropped with a log line, and its onFinish never
        // runs.
        if (pageChanging) {
            CommonUtils2.logMessage("PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex() + "; do not change page if one change is still running");
            return;
        }
        
        // With animations off, both animations are dropped. With them on, the clock starts even
        // for a switch requested without animation, and that time is still checked in
        // finishPageSwitch.
        if (! animationsEnabled) {
            ii = oo = null;
        } else {
            lastSwitchTime = System.currentTimeMillis();
        }
        pageChanging = ii != null;
        onPageSwitching(pageIndex);
        // onPageSwitching runs before resolveIndex turns a NEXT or PREVIOUS sentinel into a real
        // page index.
        int newPageIndex = host.resolveIndex(pageIndex);

        if (showNextMode) {
            // Holders are cleared and the target page is inserted at child 0. The old view becomes
            // the second of two children, so showNext wraps round to the new page, and the old
            // view captured beforehand is the one to remove.
            pageHolders.clear();
            PageTracker tracker = host.pageTracker();
            addPageView((QuotePage) tracker.getPages().get(newPageIndex), tracker.getCurrentPage());
            flipper.setInAnimation(ii);
            flipper.setOutAnimation(oo);
            setupAnimationEnd(ii, flipper.getCurrentView(), onFinish, pageIndex);
            flipper.showNext();
        } else {
            // An index past the last child switches nothing, but finishPageSwitch still calls
            // onPageSelect, resets pageChanging and runs onFinish.
            if (newPageIndex < flipper.getChildCount()) {
                flipper.setInAnimation(ii);
                flipper.setOutAnimation(oo);
                setupAnimationEnd(ii, flipper.getCurrentView(), onFinish, pageIndex);
                flipper.setDisplayedChild(newPageIndex);
            } else {
                CommonUtils2.logMessageWithFlag("PageSwiper.showOtherPage() no new page to switch: we had " +
                        flipper.getChildCount() + " children and attempted to switch to " + newPageIndex, true);
                finishPageSwitch(null, onFinish, pageIndex);
            }
        }
    }

    public void showPageWithoutAnimation(PageIndex pageIndex, Runnable onFinish) {
        showPage(pageIndex, null, null, onFinish);
    }

    public void showPageForward(PageIndex pageIndex, Runnable onFinish) {
        showPage(pageIndex, inAnimation, outAnimation, onFinish);
    }

    public void showPageBackward(PageIndex pageIndex, Runnable onFinish) {
        showPage(pageIndex, inAnimationBack, outAnimationBack, onFinish);
    }

    public void showNextPage() {
        showNextPage(null);
    }

    public void showNextPage(Runnable onFinish) {
        if (canShowNext()) {
            showPageBackward(PageIndex.NEXT, onFinish);
        }
    }

    // clean up
    @Override
    public void run2() {
        // Releases every holder and empties the flipper; reloadPages calls this before rebuilding.
        for (PageViewHolder<T> h : pageHolders) {
            h.release();
        }
        pageHolders.clear();
        flipper.removeAllViews();

        // Nulled before cancelling, because cancelling a started animation reports its end; the
        // end callback then finds no listener and skips finishPageSwitch.
        animationListener = null;
        if (inAnimationBack != null && inAnimationBack.hasStarted()) {
            inAnimationBack.cancel();
        }
        if (outAnimationBack != null && outAnimationBack.hasStarted()) {
            outAnimationBack.cancel();
        }
        if (inAnimation != null && inAnimation.hasStarted()) {
            inAnimation.cancel();
        }
        if (outAnimation != null && outAnimation.hasStarted()) {
            outAnimation.cancel();
        }

        // Reset so that a cancelled switch does not leave later switches blocked.
        pageChanging = false;
    }

    public final void finishPageSwitch(final View viewToRemove, final Runnable onFinish, final PageIndex pageIndex) {
        // Clearing the animations makes later setDisplayedChild calls, for example from addPages,
        // switch without animation.
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.requestFocus();

        // onPageSelect runs before onFinish in every branch.
        onPageSelect(pageIndex);
        if (viewToRemove != null) {
            // In single-page mode pageChanging stays true until the delayed runnable removes the
            // old view, so onFinish waits for the removal too.
            if (showNextMode) {
                // postpone view remove
                flipper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getFlipper(PageSwiper.this).removeView(viewToRemove);
                        // onPageViewRemoved does nothing here and is a hook for subclasses.
                        onPageViewRemoved(viewToRemove);
                        setPageChanging(PageSwiper.this, false);

                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                }, 200);

            } else {
                // Default mode keeps all page views, so the old one stays in the flipper.
                pageChanging = false;
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        } else {
            pageChanging = false;
            if (onFinish != null) {
                onFinish.run();
            }
        }

        // switch off animation if needed
        if (animationsEnabled) {
            // Example: a switch that started 2500 ms earlier exceeds the 2000 ms limit, so
            // animations turn off for every swiper, and in debug mode a toast reports it.
            long switchTime = System.currentTimeMillis() - lastSwitchTime;
            if (switchTime > MAX_ACCEPTABLE_SWITCH_DELAY) {
                animationsEnabled = false;
                String errMsg = String.format("Watchlist animation was switched off since spent %s ms > %s ms.",
                        switchTime, MAX_ACCEPTABLE_SWITCH_DELAY);
                CommonUtils2.logMessageWithFlag(errMsg, true);
                if (AppConfig.getInstance().isDebugMode()) {
                    Toast.makeText(host.activity(), errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adds missing pages, to keep paganator in sync.
     */
    public void addMissingPages() {
        // Single-page mode never holds more than the current page, so nothing is added.
        if (showNextMode)
            return;

        PageTracker tracker = host.pageTracker();
        List<QuotePage> pages = tracker.getPages();
        int pageCount = pages.size();
        int childCount = flipper.getChildCount();
        // Only the counts are compared: with 5 pages and 3 children, views for pages 0 and 1 are
        // built, each inserted at the front.
        if (pageCount > childCount) {
            // Add missing pages
            for (int i=0; i<pageCount - childCount; i++) {
                QuotePage page = pages.get(i);
                addPageView(page, tracker.getCurrentPage());
            }
        }
    }

    public final void addPageView(QuotePage page, QuotePage currentPage) {
        // An identity comparison sets the adapter's current-page flag.
        boolean isCurrent = page == currentPage;
        T aadapter = host.createQuotesAdapter(page, isCurrent);
        PageViewHolder<T> holder = host.createPageViewHolder(aadapter);

        View pageView = holder.getView();
        // Inserted at index 0 here and in pageHolders, so a caller adding several pages must go in
        // reverse order.
        flipper.addView(pageView, 0);

        OneWayScrollPaceableRecyclerView hRecyclerView = holder.getRecyclerView();

        // Each page gets its own layout manager with the configured column width, wired to the
        // recycler's horizontal scroll listener.
        FixedColumnTableLayoutManager layoutManager =
                new FixedColumnTableLayoutManager(host.activity(), AndroidResources.getDimensionPixels(DimenIds.column_width));
        layoutManager.setScrollListener(hRecyclerView.getHScrollListener());
        layoutManager.setVerticalScrollEnabled(true);
        hRecyclerView.setLayoutManager(layoutManager);

        hRecyclerView.setHasFixedSize(true);
        hRecyclerView.setDrawingCacheEnabled(true);
        hRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        hRecyclerView.setAdapter(aadapter);

        pageHolders.add(0, holder);
    }

    public final void addPages(List<QuotePage> pages, QuotePage currentPage) {
        // Reverse order with front insertion leaves the children in list order: pages A, B, C are
        // added as C, then B, then A, ending as A, B, C.
        for (int i = pages.size() - 1; i >= 0; i--) {
            addPageView(pages.get(i), currentPage);
        }
        // select current
        int position = host.pageTracker().getCurrentPageIndex();
        // In single-page mode the index can exceed the one child; ViewFlipper maps an index past
        // the end to 0, so the sole page is shown.
        flipper.setDisplayedChild(position);
    }

    // if pager is not setup yet returns NULL
    public PageViewHolder<T> getCurrentHolder() {
        if (showNextMode) {
            // Single-page mode: the only holder sits at 0, and it is cleared and replaced on each
            // switch.
            return pageHolders.size() > 0 ? pageHolders.get( 0 ) : null;
        } else {
            int selectedIndex = host.pageTracker().getCurrentPageIndex();
            // Default mode: the holder at the tracker's current index, or null while too few
            // holders exist.
            return pageHolders.size() > selectedIndex ? pageHolders.get(selectedIndex) : null;
        }
    }

    public boolean isPageChanging() {
        return pageChanging;
    }

    public void swipe(boolean forward) {
        if (forward) {
            showPreviousPage();
        } else {
            showNextPage();
        }
    }

    public List<PageViewHolder<T>> getPageHolders() {
        return pageHolders;
    }

    public final void initPages() {
        PageTracker tracker = host.pageTracker();
        QuotePage currentPage = tracker.getCurrentPage();
        // Single-page mode starts with just the current page.
        addPages(showNextMode ? Collections.singletonList(currentPage) : tracker.getPages(), currentPage);
    }

    /**
     * Full reload - pages reset, offsets lost.
     */
    public void reloadPages() {
        // run2 runs first so the old holders are released and the flipper is emptied before
        // initPages adds fresh views.
        run2();
        initPages();
    }
    
    public void focusPager() {
        flipper.requestFocus();
    }
    
    public final void setupAnimationEnd(Animation ii, final View view, final Runnable onFinish, final PageIndex pageIndex) {
        if (ii != null) {
            // A new listener replaces any pending one, and only the in-animation gets it.
            animationListener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaches itself so a reused animation object does not call back into an
                    // earlier switch.
                    animation.setAnimationListener(null);
                    if (getAnimationListener(PageSwiper.this) != null) {
                        setAnimationListener(PageSwiper.this, null);
                        runPageSwitch(PageSwiper.this, view, onFinish, pageIndex);
                    } else {
                        CommonUtils2.logWarning("  onAnimationEnd IGNORED - listener cleared");
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    onSwitchStart();
                }
            };
            ii.setAnimationListener(animationListener);
        } else {
            CommonUtils2.logMessage("PageSwiper.setupAnimationEnd() no animation requested");
            // A listener left from an earlier animated switch is dropped, so its late end event is
            // ignored.
            if (animationListener != null) {
                CommonUtils2.logWarning("  got concurrent AnimationEndListener, clearing it");
                animationListener = null;
            }
            // no animation - immediate
            onSwitchStart();
            finishPageSwitch(view, onFinish, pageIndex);
        }
    }
    
    //--------------------------------------------------------------------------------------------
    //--------------------------------------- Page manager
    //--------------------------------------------------------------------------------------------
    public abstract boolean canShowPrevious();

    public abstract boolean canShowNext();
    
    /**
     * Runs when the in-animation starts, or at once for a switch without animation.
     */
    public abstract void onSwitchStart();

    public abstract void onPageSwitching(PageIndex pageIndex);

    /**
     * Runs from finishPageSwitch before any old view is removed and before onFinish.
     */
    public abstract void onPageSelect(PageIndex pageIndex);

    public void onPageViewRemoved(View viewToRemove) {
    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------- Inner classes
    //--------------------------------------------------------------------------------------------
    public static class PageViewHolder<T> {
        public final T adapter;
        public final View view;
        public final OneWayScrollPaceableRecyclerView recyclerView;

        public PageViewHolder(T adapter, View view, OneWayScrollPaceableRecyclerView recyclerView) {
            this.adapter = adapter;
            this.view = view;
            this.recyclerView = recyclerView;
        }
        
        public View getView() {
            return view;
        }

        public OneWayScrollPaceableRecyclerView getRecyclerView() {
            return recyclerView;
        }

        public T getAdapter() {
            return adapter;
        }

        public void release() {
        }
        
        public void onAttached() {
            
        }
    }

    /**
     * Page position define how to determine page index.
     */
    public static class PageIndex {
        /**
         * Negative sentinels that host.resolveIndex turns into an actual page index.
         */
        public static PageIndex NEXT = new PageIndex(-1);
        public static PageIndex PREVIOUS = new PageIndex(-2);
        public final int index;

        public PageIndex(int i) {
            index = i;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "PageIndex{" + index + "}";
        }
    }

    /**
     * Static accessors let the anonymous inner classes read and write this swiper's state; the
     * setters return the value they assign.
     */
    public static AnimationListenerAdapter setAnimationListener(PageSwiper swiper, AnimationListenerAdapter animationListener) {
        return swiper.animationListener = animationListener;
    }
    public static AnimationListenerAdapter getAnimationListener(PageSwiper swiper) {
        return swiper.animationListener;
    }
    public static void runPageSwitch(PageSwiper ps, View view, Runnable onFinish, PageIndex pageIndex) {
        ps.finishPageSwitch(view, onFinish, pageIndex);
    }
    public static ViewFlipper getFlipper(PageSwiper swiper) {
        return swiper.flipper;
    }
    public static boolean setPageChanging(PageSwiper swiper, boolean pageChanging) {
        return swiper.pageChanging = pageChanging;
    }
}
