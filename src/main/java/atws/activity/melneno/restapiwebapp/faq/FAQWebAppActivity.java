package atws.activity.melneno.restapiwebapp.faq;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.shared.ui.TwsToolbar;

/**
 * Support and FAQ pages; the page address comes in the "atws.activity.webapp.url.data" extra.
 */
public class FAQWebAppActivity extends RestWebAppActivity<Gen2WebViewFragment> {

    @Override
    public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
        return TwsToolbar.NavDefaultDrawable.CLOSE;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public Gen2WebViewFragment createFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
