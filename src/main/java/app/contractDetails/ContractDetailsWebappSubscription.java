/*
 * Serves a contract-details web app inside a section fragment. It decides whether that web app
 * counts as visible, supplies the URL logic, and opens follow-up web pages in a new container.
 * openMoreUrl reads the fragment's section config and record together with the request parameters
 * held in urlBuilder, then builds an intent through the platform's order intent factory.
 * Subclasses in this package override createUrlLogic and so reuse the visibility and link
 * handling.
 */
package app.contractDetails;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractDetailsUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;
import atws.impact.contractdetails3.config.SectionConfig;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebRequestParams;

import app.contract3.ComboContract;

import control.Record;

import app.navigation.AppPlatformHolder;

public class ContractDetailsWebappSubscription extends LensWebAppSubscription {
    public ContractDetailsWebappSubscription(BaseSubscription.SubscriptionKey p, WebRequestParams p2) {
        super(p, p2);
    }

    /**
     * Visible only when three things hold: the parent reports visible, an owning delegate is
     * attached, and that delegate's fragment is not hidden, so a hidden tab counts as not visible.
     */
    @Override
    public boolean isVisibleToUser() {
        if (!super.isVisibleToUser()) {
            return false;
        }

        final BaseActivityDelegate owner = getFragment();
        return owner != null && !owner.getFragment().isHidden();
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ContractDetailsUrlLogic(urlBuilder, this);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsWebappSubscription";
    }

    /**
     * Does nothing when no delegate is attached, when the delegate is not a
     * ContractDetailsSection, or when its activity is not available. In the last two cases nothing
     * is logged.
     */
    public void openMoreUrl(String link) {
        BaseActivityDelegate fragment = getFragment();
        if (fragment != null) {
            Activity activity = fragment.getActivityIfSafe();
            if (fragment instanceof ContractDetailsSection && activity != null) {
                ContractDetailsSection section = (ContractDetailsSection) fragment;
                SectionConfig config = section.sectionData();
                if (config == null) {
                    getLogger().err(".openMoreUrl can't open new container for webapp. Descriptor is null");
                } else if (urlBuilder == null) {
                    getLogger().err(".openMoreUrl can't open new container for webapp. Init data is null");
                } else {
                    // The conid is parsed from the request's conid-ex string through
                    // ComboContract, so a combo string yields its contract id.
                    Integer conid = new ComboContract(urlBuilder.getConidExStr()).getConId();
                    String subTitle = config.getHintText();
                    Record record = section.record();
                    getLogger().log(String.format(".openMoreUrl %s (%s)", subTitle, conid));
                    // Exchange and time zones stay null when the section has no record, and the
                    // intent factory receives them as null.
                    String[] supportedTimeZones = null;
                    String exchange = null;
                    if (record != null) {
                        exchange = record.getExchange();
                        supportedTimeZones = record.getSupportedTimeZones();
                    }
                    // Tags the new container with the "CD" origin and no final extra. A null
                    // intent means the factory could not build one, which is logged instead of
                    // starting anything.
                    Intent webIntent = AppPlatformHolder.getOrderIntentFactory().createIntent(activity, subTitle, conid, exchange, supportedTimeZones, link, "CD", null);
                    if (webIntent != null) {
                        activity.startActivityForResult(webIntent, RequestCodes.WEB_APP);
                    } else {
                        getLogger().err(".openMoreUrl can't open new container for webapp. FUNDAMENTALS webapp descriptor is missing.");
                    }
                }
            }
        }
    }
}
