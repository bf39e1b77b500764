/*
 * Handles touches and colors for one row of the option-chain table. The constructor resolves its
 * theme colors once, clears the two text views and, by default, registers the holder as the view's
 * touch listener. bindRow chooses the frozen color or the normal colors from the market-data state
 * of the row's high value and passes them to the subclass through setRowColors. onTouch stores the
 * touch-down point, drops it once the finger drifts away, and on release inside the 10-pixel box
 * walks up the view parents to the enclosing ListView. It then reports that row's position to the
 * table owner. formatPriceText turns a locale number into its whole-number form.
 */
package app.optionchain;

import utils.CommonUtils2;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.BaseUIUtil;

import control.MarketDataAvailability;

import app.events.ColorResolver;

import java.text.NumberFormat;
import java.text.ParseException;

import app.model.BaseRow;

import app.text.PerfTimer;

import utils.NumberUtils;

public abstract class OptionChainRowHolder extends ColumnHolder implements View.OnTouchListener {

    public final TextView primaryText;
    public final TextView secondaryText;
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int buyTextColor;
    public final int buyBackgroundColor;
    public final int redTextColor;
    public final int redBackgroundColor;
    public final int inTheMoneyColor;
    public final int frozenForegroundColor;
    public final int headerBackgroundColor;
    public final Context context;
    public final boolean selectOnTouch;
    /**
     * Shared by every holder and built with NumberUtils.locale. parse(String) reads the leading
     * number of the text, so trailing characters after it are ignored rather than failing.
     */
    public static final NumberFormat parseFormat = NumberFormat.getNumberInstance(NumberUtils.locale);

    public static PerfTimer bindTimer = new PerfTimer();
    public static PerfTimer touchTimer = new PerfTimer();

    /** Touch-down position, -1 when no press is being tracked */
    public float touchDownX = -1.0F;
    public float touchDownY = -1.0F;

    /**
     * Implemented by subclasses to paint the row; bindRow passes the primary-text color as c1 and
     * the secondary-text color as c2.
     */
    public abstract void setRowColors(OptionChainRow row, int c1, int c2);

    public OptionChainRowHolder(View v, boolean selectOnTouch, ColorResolver resolver) {
        this(v, selectOnTouch, resolver, true);
    }

    /**
     * With attachListener false no touch listener is set, so onTouch runs only if the caller
     * forwards events to it itself.
     */
    public OptionChainRowHolder(View v, boolean selectOnTouch, ColorResolver resolver, boolean attachListener) {
        super(v);

        // The profiling timer measures only the color resolution, not the view lookups after it.
        if (OptionChainProfiler.enabled)
            bindTimer.start();
        this.selectOnTouch = selectOnTouch;
        primaryTextColor = resolver.resolveColor(R.attr.primary_text);
        secondaryTextColor = resolver.resolveColor(R.attr.secondary_text);
        buyTextColor = resolver.resolveColor(R.attr.buy_blue_100);
        buyBackgroundColor = resolver.resolveColor(R.attr.buy_blue_25);
        redTextColor = resolver.resolveColor(R.attr.common_red_100);
        redBackgroundColor = resolver.resolveColor(R.attr.common_red_25);
        headerBackgroundColor = resolver.resolveColor(R.attr.table_header_bg);
        inTheMoneyColor = resolver.resolveColor(R.attr.in_the_money);
        if (OptionChainProfiler.enabled)
            bindTimer.stop();

        primaryText = (TextView) v.findViewById(R.id.primary_text);
        secondaryText = (TextView) v.findViewById(R.id.secondary_text);
        // The layout may lack either view, so each is checked. Any view that is present starts out
        // with empty text.
        if (primaryText != null)
            primaryText.setText("");
        if (secondaryText != null)
            secondaryText.setText("");

        if (attachListener)
            v.setOnTouchListener(this);

        context = v.getContext();
        // This color comes from the view's own theme through BaseUIUtil, not through the resolver
        // used above.
        frozenForegroundColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_fg);

    }

    @Override
    public void bindRow(BaseRow _row) {
        // Rows of any other type are ignored and keep whatever colors they already had.
        if (!(_row instanceof OptionChainRow)) {
            return;
        }

        if (OptionChainProfiler.enabled)
            touchTimer.start();
        OptionChainRow row = (OptionChainRow) _row;

        // When the high value is flagged by isZ, both colors become the frozen color; otherwise
        // the normal primary and secondary colors are used.
        boolean isZ = MarketDataAvailability.isZ(row.getHigh(selectOnTouch));

        int color1 = isZ ? frozenForegroundColor : primaryTextColor;
        int color2 = isZ ? frozenForegroundColor : secondaryTextColor;

        setRowColors(row, color1, color2);

        if (OptionChainProfiler.enabled)
            touchTimer.stop();
    }

    /**
     * Empty text is returned as it is, and text that fails to parse is returned unchanged.
     * Otherwise the fraction is dropped by longValue: "12.7" parses to 12.7 and is then formatted
     * from 12 by NumberUtils.formatLong.
     */
    public static String formatPriceText(String text) {
        if (CommonUtils2.isEmptyText(text))
            return text;

        try {
            Number pp = parseFormat.parse(text);
            long lp = pp.longValue();
            text = NumberUtils.formatLong(lp);

        } catch (ParseException e) {
            // ignore
        }
        return text;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // DOWN starts tracking, MOVE can cancel it, and UP selects the row only while tracking is
        // still active. Other actions leave the state as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasTouchStart()) {
                    if (!isNearTouch(event)) {
                        // Going back to -1 cancels the press, so the UP that follows selects
                        // nothing.
                        touchDownX = -1;
                        touchDownY = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isPressInside(event)) {
                    selectAncestorRow(v, selectOnTouch);
                }
                break;
        }
        // Every event is consumed. On Android this keeps the MOVE and UP events of the same
        // gesture coming to this listener after DOWN.
        return true;
    }

    /**
     * Expects the list's adapter to be an OptionChainTableAdapter.ColumnAdapter. The tap goes to
     * its owner's onCellTapped with false as the last argument.
     */
    public void setRowSelected(ListView rowList, int pos, boolean selectOnTouch) {
        ((OptionChainTableAdapter.ColumnAdapter) rowList.getAdapter()).getOwner().onCellTapped(pos, selectOnTouch, false);
    }

    public final boolean hasTouchStart() {
        return touchDownX != -1 && touchDownY != -1;
    }

    public final boolean isNearTouch(MotionEvent event) {
        return isNearPoint(event.getX(), event.getY());
    }

    /**
     * Recurses up the parents until one is a ListView. It returns quietly if a null parent is
     * reached first.
     */
    public final void selectAncestorRow(View v, boolean selectOnTouch) {
        ViewParent vp = v.getParent();
        ViewGroup vg = (ViewGroup) vp;
        if (vg == null)
            return;

        if (vg instanceof ListView) {
            ListView rowList = (ListView) vg; // circle and money rows are inside
            int pos = rowList.getPositionForView(v);
            // getPositionForView gives -1 when v is not a current child of the list, and in that
            // case nothing is selected.
            if (pos != -1) {
                setRowSelected(rowList, pos, selectOnTouch);
            }
        } else {
            // circle or money row is inside click can be on any empty place of circle or money
            // so we have to select circle or money parent
            selectAncestorRow(vg, selectOnTouch);
        }
    }

    public final boolean isPressInside(MotionEvent event) {
        return hasTouchStart() && isNearTouch(event);
    }

    /**
     * Both offsets must be strictly under 10 pixels. For example, a down at (100,50) and an up at
     * (108,59) give offsets 8 and 9 and count as near. An up at (110,50) gives an offset of 10 and
     * does not.
     */
    public final boolean isNearPoint(float x, float y) {
        float deltaX = Math.abs(x - touchDownX);
        float deltaY = Math.abs(y - touchDownY);
        return deltaX < 10 && deltaY < 10;
    }
}
