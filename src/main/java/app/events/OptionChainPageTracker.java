/*
 * Keeps the ordered pages of an option chain, one per expiry, along with a map from expiry to
 * position and the index of the current page. loadPages replaces all pages, disposing the old ones
 * first, and marks the tracker loaded; reset disposes them and clears the loaded flag. The other
 * methods either pass one call on to every page or move the current index.
 */
package app.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.StringList;

public class OptionChainPageTracker {
    public final List<OptionChainPage> pages = new ArrayList();
    public final Map<String, Integer> pageIndexByExpiry = new HashMap();
    /**
     * Starts at 0 even when there are no pages, in which case currentPage throws
     * IndexOutOfBoundsException.
     */
    public int currentIndex = 0;
    public boolean loaded;

    /**
     * The paused flag is passed to every page as marker visibility.
     */
    public void setPaused(boolean paused) {
        for (OptionChainPage page : this.pages) {
            page.setMarkerVisible(paused);
        }
    }

    public void reset() {
        clearPages();
        this.loaded = false;
    }

    public final void clearPages() {
        for (OptionChainPage page : this.pages) {
            page.dispose();
        }
        this.pages.clear();
        this.pageIndexByExpiry.clear();
        this.currentIndex = 0;
    }

    public OptionChainPage currentPage() {
        return this.pages.get(this.currentIndex);
    }

    public OptionChainPage getPage(int index) {
        return this.pages.get(index);
    }

    public void resumeAll() {
        CommonUtils2.logMessage("disallowStkLeg");
        for (OptionChainPage page : this.pages) {
            page.onShown();
        }
    }

    /**
     * An unknown expiry gets null from the map, and intValue then throws NullPointerException, so
     * callers should check hasPage first.
     */
    public final int indexOf(String str) {
        return this.pageIndexByExpiry.get(str).intValue();
    }

    /**
     * suffixes is optional, but when it is given it needs an entry for each expiry index. A
     * repeated expiry keeps both pages in the list while the map points at the later index.
     */
    public void loadPages(StringList expiries, StringList suffixes) {
        clearPages();
        this.loaded = true;
        int count = expiries.size();
        for (int idx = 0; idx < count; idx++) {
            String expiry = expiries.getString(idx);
            String suffix = suffixes != null ? suffixes.getString(idx) : null;
            OptionChainPage page = new OptionChainPage(expiry, suffix);
            this.pages.add(page);
            this.pageIndexByExpiry.put(expiry, idx);
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean hasPage(String str) {
        return this.pageIndexByExpiry.containsKey(str);
    }

    public void notifyPages() {
        for (OptionChainPage page : this.pages) {
            page.notifyChanged();
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public List<OptionChainPage> getPages() {
        return this.pages;
    }

    public int selectPage(String str) {
        setCurrentIndex(indexOf(str));
        return this.currentIndex;
    }

    /**
     * Rejects indexes outside the page list, for example 3 when there are three pages.
     */
    public OptionChainPage setCurrentIndex(int index) {
        if (index < 0 || index >= this.pages.size()) {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + this.pages.size());
        }
        this.currentIndex = index;
        return this.pages.get(index);
    }

    public void releasePages() {
        for (OptionChainPage page : this.pages) {
            page.clearListener();
        }
    }

    public void refreshAll() {
        for (OptionChainPage page : this.pages) {
            page.clearRowsChanges();
        }
    }
}
