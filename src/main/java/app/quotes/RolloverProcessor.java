/*
 * Applies contract roll replies to the editable watchlist pages. onResult receives a reply and
 * runs processRollover, either on the front quotes activity's window or through the platform
 * without an activity. processRollover chooses by subtype: it inserts the new quote directly below
 * the old one, removes the old quote, or updates the old quote's expiry type. It then reloads the
 * visible page when something changed and always saves the pages. onComplete separately works
 * through the queued prompts, skipping suppressed ones and showing the first remaining one as a
 * dialog.
 */
package app.quotes;

import android.app.Activity;
import android.view.Window;

import app.columnids.CommandListener;
import app.columnids.CommandQueue;
import app.contract3.ComboContract;
import app.contract3.ContractRollReply;
import app.contract3.PromptRequest;
import app.dialog.ConfirmDialog;
import app.navigation.AppPlatformHolder;
import app.navigation.DialogFactory;
import utils.CommonUtils2;
import atws.shared.app.BaseTwsPlatform;
import contract.item.QuotePersistentItem;
import control.Control;
import control.Record;
import app.quotes2.QuotesAdapter;
import app.quotes2.QuotesSubscription;
import common.BaseUtils;

import java.util.Collection;
import java.util.List;

/**
 * Applies contract roll messages to the watchlist pages.
 */
public class RolloverProcessor implements CommandListener {

    /**
     * Static switch flipped by toggleDelay; while true, onResult waits 10 seconds before
     * processing a reply in the activity.
     */
    public static boolean delayed;

    public static boolean addQuotes(final ContractRollReply container, final PageTracker pages, QuotesSubscription subscription) {
        return addQuotesToPages(container, pages, subscription);
    }

    /**
     * Non-editable pages are skipped; the result is true as soon as at least one page received the
     * new quote.
     */
    public static boolean addQuotesToPages(final ContractRollReply container, final PageTracker pages, QuotesSubscription subscription) {
        BaseUtils.logMessage("  addQuotesToPages() currPage=" + pages.getCurrentPage());
        boolean addedQuote = false;
        for (QuotePage page : pages.getPages()) {
            if (page.isEditable() && addRollQuoteToPage(container, page)) {
                addedQuote = true;
            }
        }
        return addedQuote;
    }

    /**
     * The new quote is inserted only if the old conidex is on the page and the new one is not yet
     * there, so a repeated reply adds no duplicate. Example: old quote at index 3 puts the new one
     * at index 4, right below it.
     */
    public static boolean addRollQuoteToPage(final ContractRollReply container, final QuotePage page) {
        String conIdExOld = container.getConidexOld();
        String conIdEx = container.getConidex();
        BaseUtils.logMessage("  addRollQuoteToPage(" + conIdEx);
        final int indexOld = indexOfQuote(page, conIdExOld);
        final boolean result = (indexOld != -1) && (indexOfQuote(page, conIdEx) == -1);
        if (result) {
            QuotePersistentItem qi = createQuote(container);
            BaseUtils.logMessage("   insertQuote to page " + page);
            page.insertQuote(qi, indexOld + 1);
        }
        return result;
    }

    /**
     * Returns -1 when no quote on the page matches, which addRollQuoteToPage treats as not found.
     */
    public static int indexOfQuote(final QuotePage page, final String conIdExStr) {
        return page.findIndex(quote -> hasConId(conIdExStr, quote));
    }

    /**
     * Linear scan of all subscribed rows by the contract's unique key; rows without a source are
     * skipped, the first match wins and null means no row matched.
     */
    public static QuotesTableRow findQuotesTableRow(QuotesSubscription subscription, String conidex) {
        List<QuotesTableRow> rows = subscription.getAllRows();
        for (QuotesTableRow row : rows) {
            final QuotePersistentItem q = row.getSource();
            if (q != null && conidex.equals(q.getConIdExRef().getUniqueKey())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the first quote on the page whose unique key matches, or null; unlike
     * findQuotesTableRow, it does not skip null items.
     */
    public static QuotePersistentItem findQuoteOnPage(QuotePage page, String conidex) {
        Collection<QuotePersistentItem> quotes = page.getRows();
        for (QuotePersistentItem q : quotes) {
            if (conidex.equals(q.getConIdExRef().getUniqueKey())) {
                return q;
            }
        }
        return null;
    }

    public static boolean hasConId(String conIdEx, QuotePersistentItem quote) {
        return conIdEx.equals(quote.getConIdExRef().getUniqueKey());
    }

    public static void processRolloverInActivity(ContractRollReply e, Activity activity) {
        processRollover(e, (QuotesActivity2) activity);
    }
    public static void processRolloverWithoutActivity(final ContractRollReply e) {
        processRollover(e, null);
    }

    public static void showPromptOnUi(final Activity a) {
        showIfMore(a);
    }
    /**
     * The quote is built from the reply's new conidex; its expiry type is overridden only when the
     * reply supplies a next expiry type, otherwise the item keeps its own value.
     */
    public static QuotePersistentItem createQuote(final ContractRollReply container) {
        final String conIdExStr = container.getConidex();
        final QuotePersistentItem qi = new QuotePersistentItem(new ComboContract(conIdExStr));
        qi.setCompanyName(container.getCompanyName());
        qi.setDescription1(container.getDescription());
        // if Contract Metadata supplies ExpiryType use it!
        Integer expiryTypeNext = container.getExpiryTypeNext();
        if (expiryTypeNext != null) {
            qi.setExpiryType(expiryTypeNext);
        }
        return qi;
    }

    /**
     * "R" adds the new quote before removing the old one, so the insert position is found while
     * the old quote is still on the page. "A" first updates the old quote's expiry type and then
     * adds. "D" only removes. Any other subtype changes nothing, but the pages are still saved.
     */
    public static void processRollover(final ContractRollReply container, QuotesActivity2 activity) {
        String subType = container.getSubType();
        BaseUtils.logMessageWithFlag(" RolloverProcessor.processInt() subType=" + subType + ", activity=" + activity, true);
        QuotesSubscription subscription = AppPlatformHolder.getSubscriptionManager().quotesSubscription();
        BaseUtils.logMessage("  subscription=" + subscription);
        // With no active subscription, a fresh tracker named "WATCHLIST" is used, so the pages can
        // still be edited and saved.
        PageTracker pages = subscription != null ? subscription.pageTracker() : new PageTracker("WATCHLIST");
        boolean refreshCurPage = false;
        if (CommonUtils2.equalStrings(subType, "R")) { // rollover
            final boolean addResult = addQuotes(container, pages, subscription);
            final boolean remResult = removeQuote(container.getConidexOld(), pages, subscription);
            refreshCurPage = refreshCurPage || addResult || remResult;
        } else if (CommonUtils2.equalStrings(subType, "A")) { // add
            updateQuotesInfo(container, activity, pages);
            final boolean addResult = addQuotes(container, pages, subscription);
            refreshCurPage = refreshCurPage || addResult;
        } else if (CommonUtils2.equalStrings(subType, "D")) { // delete
            final boolean remResult = removeQuote(container.getConidexOld(), pages, subscription);
            refreshCurPage = refreshCurPage || remResult;
        } // end if

        // The reload and the market data request happen only when a page actually changed. Because
        // needsReload is set just before the check, the request depends only on an activity being
        // present.
        if (refreshCurPage) {
            if (refreshCurPage && activity != null) {
                reloadCurrentPage(activity, pages);
            }
            if (subscription != null) {
                subscription.setNeedsReload(true);
                if (activity != null && subscription.isNeedsReload()) {
                    Control.getInstance().requestAllMarketData();
                }
            }
        } // end if
        // Reached on every path, including unknown subtypes and when no page changed.
        pages.save();
    }

    /**
     * The adapter is reloaded only when it is showing the tracker's current page; a different or
     * missing page is left untouched.
     */
    public static void reloadCurrentPage(QuotesActivity2 activity, PageTracker pages) {
        QuotePage currentPage = pages.getCurrentPage();
        QuotesAdapter adapter = activity.getIQuotesAdapter();
        if (adapter != null && CommonUtils2.equalObjects(adapter.getPage(), currentPage)) {
            QuotesTableRow.logDebug("RolloverProcessor.reloadCurrentUiPage->reloadCurrentPage:" + currentPage);
            adapter.onLoaded(currentPage);
        }
    }

    /**
     * Null or empty keys are rejected with false. A key found on no editable page is logged as a
     * warning and also returns false.
     */
    public static boolean removeQuote(final String conIdEx, final PageTracker pages, QuotesSubscription subscription) {
        if (CommonUtils2.isEmptyText(conIdEx)) {
            BaseUtils.logErrorMessage("Attempt to remove null ConIdEx");
            return false;
        }
        BaseUtils.logMessage("  removeQuote(" + conIdEx + ")");
        boolean result = removeQuoteFromPages(conIdEx, pages, subscription);
        if (!result) {
            BaseUtils.logWarning("not found conidex (" + conIdEx + ") to remove on current page: " + pages.getCurrentPage());
        }
        return result;
    }

    /**
     * Each editable page loses at most its first matching quote; the result is true if any page
     * removed one.
     */
    public static boolean removeQuoteFromPages(String conidexOld, PageTracker pages, QuotesSubscription subscription) {
        if (CommonUtils2.isEmptyText(conidexOld)) {
            BaseUtils.logErrorMessage("Remove conIdEx is Null");
            return false;
        }
        BaseUtils.logMessage("   removeQuoteFromPages(conidexOld=" + conidexOld + ") currPage=" + pages.getCurrentPage());
        boolean result = false;
        for (QuotePage page : pages.getPages()) {
            if (page.isEditable()) {
                QuotePersistentItem q = findQuoteOnPage(page, conidexOld);

                if (q != null) {
                    boolean r = page.removeQuote(q);
                    if (r) {
                        result = true;
                    }
                } // end if

            }
        }
        return result;
    }


    /**
     * Looks at the head of the command queue without removing it. A prompt whose message id is set
     * and whose flag is enabled is dropped, and the method recurses to the next one. The first
     * prompt that is not suppressed is shown as dialog 60 and stays in the queue. An empty queue
     * shows nothing.
     */
    public static void showIfMore(final Activity activity) {
        PromptRequest e = CommandQueue.getInstance().peek();
        BaseUtils.logMessage("RolloverProcessor.showIfMore() prompt=" + e);
        if (e != null) {
            final String messageId = e.getMessageId();
            if (CommonUtils2.isNotEmpty(messageId) && ConfirmDialog.isFlagEnabled(messageId)) { // suppressed?
                BaseUtils.logMessage(" already suppressed (messageId=" + messageId + ") -> don't show");
                CommandQueue.getInstance().removeFirst(); // removing
                showIfMore(activity); // getting next items
            } else {
                activity.showDialog(60);
            }
        }

    }

    /**
     * Every editable page holding the old quote gets the expiry type and is marked modified, even
     * when the type is null. The record is updated only for a non-null type: it prefers the
     * subscribed row's record and falls back to the one held by Control.
     */
    public static PageTracker updateQuotesInfo(final ContractRollReply container, QuotesActivity2 activity, final PageTracker pages) {
        final String conIdExStr = container.getConidexOld();
        Integer expiryType = container.getExpiryType();
        for (QuotePage page : pages.getPages()) {
            if (page.isEditable()) {
                QuotePersistentItem oldQuote = findQuoteOnPage(page, conIdExStr);
                if (oldQuote != null) {
                    oldQuote.setExpiryType(expiryType);
                    page.markModified();
                }
            }
        }
        if (expiryType != null) {
            QuotesSubscription subscription = activity != null ? activity.quotesSubscription() : null;
            QuotesTableRow row = subscription != null ? findQuotesTableRow(subscription, conIdExStr) : null;
            Record oldRecord = row != null ? (Record) row.record() : null;
            // no subscribed row: update the record held by Control directly
            if (oldRecord == null) {
                oldRecord = Control.getInstance().findRecord(conIdExStr);
            }
            // findRecord may return null if no record exists for the key; then no record is
            // updated.
            if (oldRecord != null) {
                oldRecord.setExpiryType(expiryType);
            }
        }
        return pages;
    }

    @Override
    public void onComplete() {
        Activity a = DialogFactory.getCurrentActivity();
        BaseUtils.logMessage("RolloverProcessor.showPrompt() activity=" + a);
        if (a != null) {
            a.runOnUiThread(() -> showPromptOnUi(a));
        }
    }

    @Override
    public void onResult(final ContractRollReply e) {

        BaseUtils.logMessage("Got Roll message: " + e);

        final Activity a = DialogFactory.getCurrentActivity();
        BaseUtils.logMessage(" topMostActivity: " + a);
        if (a instanceof QuotesActivity2 && ((QuotesActivity2) a).canProvideQuotes()) {
            Window window = a.getWindow();
            window.getDecorView().postDelayed(() -> processRolloverInActivity(e, a), delayed ? 10 * 1000 : 0);
        } else {
            BaseTwsPlatform.post(() -> processRolloverWithoutActivity(e));
        }
    }

    /**
     * Returns the new state of the switch after flipping it.
     */
    public static boolean toggleDelay() {
        delayed = !delayed;
        return delayed;
    }
}
