/*
 * Frame layout that shows a single inflated ad view and, once links arrive, opens the first "gfis"
 * link when tapped. The constructor creates a Handler, sets the initial visibility from the
 * ads-allowed feature, inflates either the impact or the regular layout, starts the link request
 * and attaches the child. The links callback stores the list and posts the click-listener setup
 * through the Handler. Every public add and remove override throws, so the inflated child added
 * through super is the only child. setVisibility also rechecks the feature, so showing the view
 * has no effect while ads are not allowed.
 */
package atws.shared.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ids.LayoutIds2;

import app.links.Link;
import app.links.LinksListener;

import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;
import control.LinksManager;

import utils.CommonUtils2;

import java.util.List;
import java.util.Map;

/**
 * GFIS ad layout which opens the first "gfis" link when clicked.
 * The inflated layout depends on whether the build is Impact.
 */
public class GfisAdLayout extends FrameLayout {

    public GfisAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Written by the links callback and read on each click; it stays null until links arrive and
     * is null if the response has no "gfis" entry.
     */
    public List<Link> m_ads;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view.
     */
    public Handler m_handler;

    public final void initView() {
        m_handler = new Handler();
        setVisibility(Control.getInstance().getAllowedFeatures().adsAllowed() ? VISIBLE : GONE);

        // Inflated without a parent, so the child gets its layout params from
        // generateDefaultLayoutParams below.
        View child = inflate(getContext(), AllowedFeatures.isImpact() ? LayoutIds2.impact_gfis_ad : LayoutIds2.gfis_ad, null);
        ViewGroup.LayoutParams layoutParams = this.generateDefaultLayoutParams();

        loadAds();

        // Calls super because this class's own addView overloads throw; index -1 appends.
        super.addView(child, -1, layoutParams);
    }

    public final void loadAds() {
        LinksManager.instance().requestLinks("gfis", new LinksListener() {
            @Override
            public void onLinks(Map<String, List<Link>> links) {
                m_ads = links.get("gfis");
                // The click listener is installed through the Handler, so it is set on the thread
                // that built the view rather than on the thread that delivers the links.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A click does nothing when the gfis list is null or empty.
                                List<Link> ads = m_ads;
                                if (ads != null && !ads.isEmpty()) {
                                    BaseUIUtil.openUrl(ads.get(0).getUrl());
                                }
                            }
                        });
                    }
                });
            }

            // On failure only a fixed message is logged and the error text is dropped; no click
            // listener is installed, so taps do nothing.
            @Override
            public void report(String error) {
                CommonUtils2.logErrorMessage("Failed to get gfis");
            }
        });
    }

    /**
     * Rejects outside children so the layout keeps only the ad view.
     */
    @Override public void addView(View child) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    /**
     * The remove overrides throw for the same reason, so the ad view cannot be taken out.
     */
    @Override public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override public void removeViews (int start, int count){
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override public void setVisibility(int visibility) {
        // A request to show the view becomes GONE when ads are not allowed; INVISIBLE and GONE
        // pass through unchanged.
        if (visibility == View.VISIBLE) {
             visibility = Control.getInstance().getAllowedFeatures().adsAllowed() ? View.VISIBLE : View.GONE;
        }

        super.setVisibility(visibility);
    }
}
