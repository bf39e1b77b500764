/*
 * Shows post-trade details as a plain REST web app inside the section layout and backs it with a
 * PostTradeSubscription. createBundle builds the fragment arguments from a combo contract. It
 * stores the contract id and the contract's string form in a WebRequestParams, under the same
 * extras key the activities in this package use.
 */
package atws.activity.melneno.restapiwebapp.posttrade;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import app.contract3.ComboContract;

import app.postTrade.PostTradeSubscription;

import melneno.WebAppType;

public class PostTradeWebAppFragment extends RestWebAppFragment<PostTradeSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    public static Bundle createBundle(ComboContract contract) {
        Bundle b = new Bundle();
        WebRequestParams data = new WebRequestParams();
        data.setConid(contract.getConId());
        // The contract's toString output becomes the extended conid string, so changing that
        // output changes what the web app receives.
        data.setConidExStr(contract.toString());
        b.putParcelable("atws.activity.webapp.url.data", data);
        return b;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public String loggerName() {
        return "PostTradeWebAppFragment";
    }

    @Override
    public PostTradeSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams data) {
        return new PostTradeSubscription(key, data);
    }
}
