package atws.shared.fenlemex;

import atws.shared.activity.quotes.QuotePageType;

import app.contract3.ComboContract;

import contract.item.QuotePersistentItem;

import app.store.ScannerDetails;

import fenlemex.WatchlistItem;

import java.util.Collections;
import java.util.List;

/**
 * Presents a ScannerDetails as a scanner-type watchlist item for storage. Its symbol is the
 * scanner's name, and its saved hash is the text of the scanner definition. Rows and entries are
 * always empty, conid and exchange are null, the item is never checked, and both setters ignore
 * their input.
 */
public class ScannerWatchlistSource implements WatchlistItem {

    public final ScannerDetails request;

    public ScannerWatchlistSource(ScannerDetails request) {
        this.request = request;
    }

    @Override
    public QuotePageType getPageType() {
        return QuotePageType.SCANNER;
    }

    @Override
    public List<ComboContract> getRows() {
        return Collections.emptyList();
    }

    @Override
    public String getSavedHash() {
        // getDefinition must not return null, or toString throws here.
        return request.getDefinition().toString();
    }

    @Override
    public List<QuotePersistentItem> getEntries() {
        return Collections.emptyList();
    }

    @Override
    public String getSymbol() {
        return request.getName();
    }

    @Override
    public void setSymbol(String s) {
    }

    @Override
    public void setAccount(String account) {
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public String getConid() {
        return null;
    }

    @Override
    public String getExchange() {
        return null;
    }
}
