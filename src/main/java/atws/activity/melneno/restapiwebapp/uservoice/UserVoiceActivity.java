package atws.activity.melneno.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.app.R;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebRequestParams;

import app.resources.AndroidResources;

/**
 * The feature request (UserVoice) page, at the address stored under the "uservoice" misc URL.
 */
public class UserVoiceActivity extends RestWebAppActivity<Gen2WebViewFragment> {

    public static Intent prepareStartIntent(Context context) {
        Intent intent = new Intent(context, UserVoiceActivity.class);
        intent.putExtra("atws.activity.webapp.url.data", new WebRequestParams()
                .setBaseUrl(MiscUrlStorage.getUrl("uservoice"))
                .setTitle(AndroidResources.getString(R.string.REQUEST_A_FEATURE)));
        return intent;
    }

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
