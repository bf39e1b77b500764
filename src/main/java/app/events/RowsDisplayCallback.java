/*
 * Page-flip listener for the option chain. After a flip it selects the shown page's expiry,
 * refreshes the page indicator and restarts the row subscriptions; onNextPage does nothing.
 */
package app.events;

import atws.shared.ui.PageFlipper;
import utils.CommonUtils2;

public final class RowsDisplayCallback implements PageFlipper.PageFlipListener {
    public final OptionChainHost owner;


    public RowsDisplayCallback(OptionChainHost owner) {
        this.owner = owner;
    }


    @Override
    public void onPreviousPage() {
        // Uses the index the swiper now displays rather than stepping back from a stored index.
        int page = owner.swiper().getDisplayedIndex();
        OptionChainPage optionChainPage = owner.pageTracker().getPage(page);
        owner.selectPage(optionChainPage.getExpiry());
        owner.getPageIndicator().update();
        // A displayed page resubscribes its visible rows through its UI; otherwise the owner's
        // subscription is pointed at the page.
        if (optionChainPage.isDisplayed()) {
            DragPayload dragListener = optionChainPage.getUi();
            if (dragListener != null) {
                dragListener.subscribeDisplayedRowsDelayed();
            } else {
                CommonUtils2.logWarning("NO UI - can not subscribeDisplayedRowsDelayed for " + optionChainPage);
            }
        } else {
            owner.getSubscription().updateSubscription(optionChainPage);
        }
    }

    @Override
    public void onNextPage() {
    }

    @Override
    public void onAnimationEnd() {
        owner.swipeAnimationEnded();
    }

}
