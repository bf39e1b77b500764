/*
 * A base activity for web-driven screens that builds the toolbar from the web-app request
 * parameters carried in the launch intent's extras. The parameters are parsed lazily and cached;
 * setupTitle shows their HTML title and gives every toolbar the leaf navigation icon.
 */
package atws.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebRequestParams;

import utils.CommonUtils2;
abstract public class RestWebAppActivity<U extends WebDrivenFragment> extends WebDrivenFragmentActivity<U> {

    private WebRequestParams m_webappInitData;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The title is set only after the base creation has finished.
        setupTitle();
    }

    public void setupTitle() {
        String title = null;
        // This call fills the cached field, which is read directly below.
        webappInitData();
        if (m_webappInitData != null) {
            title = m_webappInitData.getTitle();
        }
        if (CommonUtils2.isNotEmpty(title)) {
            TextView titleTextView = (TextView) getTwsToolbar().getTitleView();
            // Html.fromHtml renders markup in the title as styled text rather than showing the
            // literal tags.
            titleTextView.setText(Html.fromHtml(title));
        }
        for (TwsToolbar toolbar : getTwsToolbars()) {
            // Subclasses can override titleImageForLeaf to change the icon, which is BACK by
            // default.
            BaseUIUtil.setToolbarNavigation(toolbar, isNavigationRoot(), titleImageForLeaf());
        }
    }

    public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
        return TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    public WebRequestParams webappInitData() {
        // The extras are parsed only while the cache is null, so a null result is parsed again on
        // each call.
        if (m_webappInitData == null) {
            m_webappInitData = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        }
        return m_webappInitData;
    }
}
