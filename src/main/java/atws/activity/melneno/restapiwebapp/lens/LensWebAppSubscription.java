package atws.activity.melneno.restapiwebapp.lens;

import command.CommandModel;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

/**
 * Base of the lens web apps; each one supplies its own URL logic, built from the request
 * parameters the screen was opened with.
 */
public abstract class LensWebAppSubscription extends RestWebAppSubscription implements CommandModel {
    /** The title the web app asked for; no message carries it yet. */
    public String queriedTitle;

    public LensWebAppSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    public String getQueriedTitle() {
        return queriedTitle;
    }

    public WebRequestParams webAppParams() {
        return urlBuilder;
    }
}
