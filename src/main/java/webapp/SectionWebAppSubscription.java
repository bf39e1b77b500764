package webapp;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import org.json.JSONObject;

/**
 * A web app shown as a section of the contract screen: keyed by its section id, for the contract
 * that the screen was opened with.
 */
public abstract class SectionWebAppSubscription<A extends BaseActivity> extends WebDrivenSubscription<A> {
    public final String sectionId;

    public SectionWebAppSubscription(String sectionId) {
        super(new BaseSubscription.SubscriptionKey(sectionId));
        this.sectionId = sectionId;
    }

    /** The contract of the screen the section is on; null while no screen is bound. */
    public String getConidEx() {
        A activity = activity();
        return activity != null ? activity.getIntent().getStringExtra("atws.activity.conidExchange") : null;
    }

    /** The payload is sent to the page as it is. */
    @Override
    public String formatMessage(JSONObject payload) {
        return payload != null ? payload.toString() : null;
    }
}
