/*
 * Linear layout that inflates the Greek layout into itself and caches four text views. bind copies
 * theta, delta, vega and gamma from a Record into them. GREEK_COLUMNS groups the four market
 * fields that bind shows. The constructor runs init, so the views are found before bind is called.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import control.Record;

/**
 * Impact view to display a four option Greeks values: Theta, Delta, Vega, Gamma
 */
public class ImpactOptionGreekView extends LinearLayout {

    public ImpactOptionGreekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextView deltaView;
    public TextView vegaView;
    public TextView gammaView;
    public TextView thetaView;

    public final void init(Context context) {
        inflate(context, LayoutIds2.impact_option_greek, this);
        // NO_GRAVITY leaves the inflated children where the layout places them.
        setGravity(Gravity.NO_GRAVITY);

        deltaView = (TextView) findViewById(ViewIds.delta);
        vegaView = (TextView) findViewById(ViewIds.vega);
        gammaView = (TextView) findViewById(ViewIds.gamma);
        thetaView = (TextView) findViewById(ViewIds.theta);
    }

    public void bind(Record record){
        thetaView.setText(record.getTheta());
        deltaView.setText(record.getDelta());
        vegaView.setText(record.getVega());
        gammaView.setText(record.getGamma());
    }

    /**
     * Lists the same four fields bind reads, in a different order.
     */
    public static final FlagSet GREEK_COLUMNS = new FlagSet(MarketField.DELTA, MarketField.GAMMA, MarketField.VEGA, MarketField.THETA);
}
