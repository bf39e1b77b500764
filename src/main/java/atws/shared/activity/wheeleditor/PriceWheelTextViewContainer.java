/*
 * Highlights the price field when its trimmed text equals the watchlist, scanner or portfolio key.
 * The container background and the text then take that category's theme colors, an uppercase
 * category tag is shown, and a market-data status diamond is drawn. onFinishInflate resolves the
 * theme colors and child views and attaches a text watcher, so every text change re-runs
 * updateAppearance. setData supplies the keys, the placeholder and the availability value, then
 * refreshes at once. The child views exist only after onFinishInflate has run outside edit mode,
 * and both setData and updateAppearance rely on them.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import control.MarketDataAvailability;

import app.ids.AttrIds;
import app.ids.ColorIds;
import app.ids.ViewIds;
import app.ids.StringIds;

/**
 * Colors the price text and shows a label when the text matches one of the given keys.
 */
public class PriceWheelTextViewContainer extends RelativeLayout {

    /**
     * Background used whenever the price text equals the placeholder value.
     */
    public static final int activeBackgroundColor = AndroidResources.getColor(ColorIds.active_background);
    public static final int transparentColor = AndroidResources.getColor(android.R.color.transparent);

    /**
     * Per-category theme colors are resolved in onFinishInflate and stay 0 in edit mode.
     */
    public int watchlistBackgroundColor;
    public int scannerBackgroundColor;
    public int portfolioBackgroundColor;

    public int watchlistTextColor;
    public int scannerTextColor;
    public int portfolioTextColor;

    /**
     * Tag captions are uppercased once, when the class loads.
     */
    public static final String scannerLabel = AndroidResources.getString(StringIds.scanner_label).toUpperCase();
    public static final String portfolioLabel = AndroidResources.getString(StringIds.portfolio_label).toUpperCase();
    public static final String watchlistLabel = AndroidResources.getString(StringIds.watchlist_label).toUpperCase();

    public TextView priceView;
    /**
     * The price view's color for its drawable state at inflation. It is restored when no key
     * matches, and used when the placeholder is shown under a key.
     */
    public int defaultTextColor;
    public TextView symbolView;
    public TextView tagView;

    public String watchlistKey;
    public String scannerKey;
    public String portfolioKey;
    public String symbolValue;
    /**
     * When the text equals this value, the active background is used, and for a matched key the
     * default text color is kept.
     */
    public String placeholderValue;

    public PriceWheelTextViewContainer(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Static hook that the text watcher calls after every edit.
     */
    public static void onPriceTextChanged(final PriceWheelTextViewContainer container) {
        container.updateAppearance();
    }

    public TextView getPriceView() {
        return priceView;
    }

    /**
     * Keys are checked in the order watchlist, scanner, portfolio, so the first equal key wins.
     * With watchlistKey "W", scannerKey "S" and placeholder "W", the text "W" shows the watchlist
     * tag with the default text color and the active background.
     */
    public final void updateAppearance() {
        String text = priceView.getText().toString().trim();

        final int backgroundColor, textColor;
        String cover = null;
        if (CommonUtils2.equalStrings(watchlistKey, text)) {
            cover = watchlistLabel;
            textColor = !CommonUtils2.equalStrings(text, placeholderValue) ? watchlistTextColor : defaultTextColor;
            backgroundColor = !CommonUtils2.equalStrings(text, placeholderValue) ? watchlistBackgroundColor : activeBackgroundColor;
        } else if (CommonUtils2.equalStrings(scannerKey, text)) {
            cover = scannerLabel;
            textColor = !CommonUtils2.equalStrings(text, placeholderValue) ? scannerTextColor : defaultTextColor;
            backgroundColor = !CommonUtils2.equalStrings(text, placeholderValue) ? scannerBackgroundColor : activeBackgroundColor;
        } else if (CommonUtils2.equalStrings(portfolioKey, text)) {
            cover = portfolioLabel;
            textColor = !CommonUtils2.equalStrings(text, placeholderValue) ? portfolioTextColor : defaultTextColor;
            backgroundColor = !CommonUtils2.equalStrings(text, placeholderValue) ? portfolioBackgroundColor : activeBackgroundColor;
        } else {
            // No key matched, so only the background depends on the placeholder; the tag and
            // symbol are hidden below.
            backgroundColor = !CommonUtils2.equalStrings(text, placeholderValue) ? transparentColor : activeBackgroundColor;
            textColor = transparentColor;
        }

        // cover is set only when a key matched.
        if (CommonUtils2.isNotEmpty(cover)) {
            tagView.setText(cover);
            priceView.setTextColor(textColor);
            tagView.setTextColor(textColor);
            setBackgroundColor(backgroundColor);
            tagView.setVisibility(View.VISIBLE);
            // The status diamond is refreshed only in the matched state.
            applyStatusSymbol(symbolValue, symbolView);
        } else {
            tagView.setVisibility(View.GONE);
            symbolView.setVisibility(View.GONE);
            setBackgroundColor(backgroundColor);
            priceView.setTextColor(defaultTextColor);
        }
    }

    // Shows a colored diamond for the market data state, or clears the symbol
    public static void applyStatusSymbol(String marketDataAvailability, TextView symbolView) {

        if (symbolView == null){
            return;
        }
        
        final int statusColor;
        // Snapshot or virtual data takes precedence and yields no symbol. Otherwise, realtime or
        // frozen data gets the realtime status color and anything else gets the theme's default
        // status color.
        if (!MarketDataAvailability.isSnapshotOrVirtual(marketDataAvailability)) {
            if (MarketDataAvailability.isRealtimeOrFrozen(marketDataAvailability)) {
                statusColor = AndroidResources.getColor(ColorIds.status_realtime);
            } else {
                statusColor = BaseUIUtil.getThemeColorForView(symbolView, AttrIds.status_symbol_default);
            }
        } else {
            // Integer.MAX_VALUE serves as the no-symbol marker checked below.
            statusColor = Integer.MAX_VALUE;
        }

        if (statusColor != Integer.MAX_VALUE) {
            symbolView.setVisibility(View.VISIBLE);
            symbolView.setText("\u25C6"); // diamond, with color set below
            symbolView.setTextColor(statusColor);
        } else {
            // Clearing the text leaves the view's visibility as it was.
            symbolView.setText("");
        }
    }

    /**
     * Stores the keys, the placeholder and the availability value, then repaints; the child views
     * must already be inflated.
     */
    public void setData(
            final String watchlistKey,
            final String scannerKey,
            final String portfolioKey,
            final String placeholderValue,
            final String symbolValue) {
        this.watchlistKey = watchlistKey;
        this.scannerKey = scannerKey;
        this.portfolioKey = portfolioKey;
        this.symbolValue = symbolValue;
        this.placeholderValue = placeholderValue;

        updateAppearance();
    }
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        
        // In layout previews the theme lookups, view lookups and text watcher are skipped, leaving
        // the fields at their defaults.
        if (isInEditMode()) {
            return;
        }
        Context c = getContext();
        watchlistBackgroundColor = BaseUIUtil.getThemeColor(c, AttrIds.watchlist_background);
        scannerBackgroundColor = BaseUIUtil.getThemeColor(c, AttrIds.scanner_background);
        portfolioBackgroundColor = BaseUIUtil.getThemeColor(c, AttrIds.portfolio_background);
        
        watchlistTextColor = BaseUIUtil.getThemeColor(c, AttrIds.watchlist_text);
        scannerTextColor = BaseUIUtil.getThemeColor(c, AttrIds.scanner_text);
        portfolioTextColor = BaseUIUtil.getThemeColor(c, AttrIds.portfolio_text);
        
        // Starts transparent, which matches the state where no key matches and the placeholder
        // isn't shown.
        setBackgroundColor(transparentColor);
        
        priceView = (TextView) findViewById(ViewIds.price_text);
        tagView = (TextView) findViewById(ViewIds.tag_text);
        symbolView = (TextView) findViewById(ViewIds.symbol_text);
        tagView.setText("");
        tagView.setVisibility(View.GONE);
        symbolView.setVisibility(View.GONE);
        // Captured before any color change, so it holds the layout's own text color; 0 is the
        // fallback if the state has no entry.
        defaultTextColor = priceView.getTextColors().getColorForState(priceView.getDrawableState(), 0);

        // After each text change the appearance is recomputed.
        priceView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                onPriceTextChanged(PriceWheelTextViewContainer.this);
                }
                });

        // Applies the initial state before setData supplies any keys.
        updateAppearance();
    }
}
