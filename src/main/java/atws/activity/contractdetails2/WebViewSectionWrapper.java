/*
 * Section base whose content is a web app view. The section starts hidden. showSection creates the
 * web view once, with both scroll bars hidden and a right margin, and makes the section visible.
 * clearListeners cleans up the web view and drops it, so a later showSection builds a new one.
 * Subclasses name the web app type and may change the layout.
 */
package atws.activity.contractdetails2;

import utils.CommonUtils2;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.melneno.IntegerCallback;
import atws.app.R;

import app.contract3.ContractDescription2;

import performance.PerformanceDetailsWebViewWrapper;

import app.resources.AndroidResources;


import melneno.WebAppType;

public abstract class WebViewSectionWrapper extends BaseCdSectionWrapper implements IntegerCallback {

    public PerformanceDetailsWebViewWrapper webView;

    public WebViewSectionWrapper(String tableName, ViewGroup root, SectionHost section, ContractDescription2 cd2, int layoutId, int titleId) {
        // Web sections always start expanded; the title comes from the string resource.
        super(tableName, root, section, cd2, layoutId, AndroidResources.getString(titleId), true);
    }

    public WebViewSectionWrapper(String tableName, ViewGroup root, SectionHost section, ContractDescription2 cd2, int layoutId, String title) {
        super(tableName, root, section, cd2, layoutId, title, true);
    }

    public void createWebView() {
        // Made at most once, until clearListeners drops it.
        if (webView == null) {
            final Activity activity = getHost().activity();
            // With no activity, nothing is made and an error is logged; the next showSection tries
            // again.
            if (activity != null) {
                webView = new PerformanceDetailsWebViewWrapper(getSectionRoot(), activity, getWebAppType(), getLayoutId()) {
                    @Override
                    public boolean isWebViewVScrollVisible() {
                        return false;
                    }

                    @Override
                    public boolean isWebViewHScrollVisible() {
                        return false;
                    }
                };
                // This section is the ready listener, and its onResult does nothing.
                webView.setReadyListener(this);
                // This local shadows the field: it is the Android WebView inside the wrapper, and
                // it may be null.
                final WebView webView = this.webView.webView();
                ViewGroup.LayoutParams lp = null;
                if (webView != null) {
                    lp = webView.getLayoutParams();
                }
                // The margin is set only when the view's layout params support margins.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).rightMargin = AndroidResources.getDimensionPixels(R.dimen.component_med_gap);
                }
            } else {
                CommonUtils2.logErrorMessage("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    public boolean isSectionVisible() {
        final View root = getSectionRoot();
        return root.getVisibility() == View.VISIBLE;
    }

    public void showSection() {
        final View root = getSectionRoot();
        createWebView();
        // Visibility is set only when it would change.
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public abstract WebAppType getWebAppType();

    public int getLayoutId() {
        return R.layout.web_driven_layout_section;
    }

    public PerformanceDetailsWebViewWrapper getWebView() {
        return webView;
    }

    @Override
    public void buildContent(Object paramInitData) {
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        if (webView != null) {
            // Cleanup runs before the field is cleared, so the old view is released and
            // createWebView will build a fresh one.
            webView.cleanup();
            webView = null;
        }
    }

    @Override
    public void onContentInflated() {
        // Stays hidden until showSection() is called.
        getSectionRoot().setVisibility(View.GONE);
    }

    @Override
    public void onResult(Integer result) {
    }
}
