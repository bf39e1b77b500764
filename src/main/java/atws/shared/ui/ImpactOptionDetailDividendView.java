/*
 * Linear layout that inflates three text views into itself, applies the dividend background and
 * equal padding on all sides, and caches the views. bind copies three dividend fields from a
 * Record into those views. The constructor runs init, so the fields are set before bind can be
 * called.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import control.Record;

/**
 * View to display an option's dividend information.
 */
public class ImpactOptionDetailDividendView extends LinearLayout {

    public ImpactOptionDetailDividendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextView firstTextView;
    public TextView secondTextView;
    public TextView thirdTextView;

    public final void init(Context context) {
        // Passing this as root attaches the inflated views directly, so the findViewById calls
        // below can find them.
        inflate(context, LayoutIds2.impact_option_detail_dividend, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(DrawableIds.dividend_background);
        int padding = AndroidResources.getDimensionPixels(ResourceIds.dividend_padding);
        setPadding(padding, padding, padding, padding);

        firstTextView = (TextView) findViewById(ViewIds.dividend_first);
        secondTextView = (TextView) findViewById(ViewIds.dividend_second);
        thirdTextView = (TextView) findViewById(ViewIds.dividend_third);
    }

    /**
     * Replaces all three texts on each call, so one view can be reused for different records.
     */
    public void bind(Record record){
        firstTextView.setText(record.dividendFirstField());
        secondTextView.setText(record.dividendSecondField());
        thirdTextView.setText(record.dividendThirdField());
    }
}
