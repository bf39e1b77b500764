/*
 * Debug screen with five buttons. Each one shows the same watchlist tooltip, anchored to the
 * button that was tapped, through the host BaseActivity's showTooltip. The buttons differ only in
 * the gravity passed to TextTooltip: start, horizontal center or end, each combined with top or
 * bottom. All of them use rectangular highlighting, TooltipType.DUMMY and false for the last
 * argument. That makes it easy to compare how each placement looks.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.AndroidResources;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;

/**
 * Test screen showing tooltips anchored in different positions.
 */
public class TestFragment2 extends BaseFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test2, container, false);

        // START with TOP. Inside onClick, v is the listener's parameter, the tapped button, which
        // shadows the inflated layout, so the tooltip is anchored to that button. The cast assumes
        // the host activity is a BaseActivity; any other host would throw ClassCastException.
        v.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showTooltip(new TextTooltip(getActivity(),
                        AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                        AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.START | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY, false), v);
            }
        });
        // Same as the previous button except for BOTTOM instead of TOP, which isolates the effect
        // of the vertical gravity flag.
        v.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showTooltip(new TextTooltip(getActivity(),
                        AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                        AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.START | Gravity.BOTTOM, TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY, false), v);
            }
        });
        // CENTER_HORIZONTAL with BOTTOM; compare with centerBelowButton, which uses TOP.
        v.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showTooltip(new TextTooltip(getActivity(),
                        AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                        AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY, false), v);

            }
        });
        // CENTER_HORIZONTAL with TOP, the centered counterpart of leftBelowButton.
        v.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showTooltip(new TextTooltip(getActivity(),
                        AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                        AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.CENTER_HORIZONTAL | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY, false), v);

            }
        });
        // END with TOP, which mirrors leftBelowButton horizontally.
        v.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showTooltip(new TextTooltip(getActivity(),
                        AndroidResources.getString(R.string.WATCHLIST_LIBRARY),
                        AndroidResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.END | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR,
                        TooltipType.DUMMY, false), v);

            }
        });

        return v;
    }

    @Override
    public String toString() {
        return "Tooltips";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // No subscription data is needed for tooltips, so the shared empty subscription is
        // returned.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }
}
