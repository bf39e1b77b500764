/*
 * News section as a web app. It becomes visible only once the record holds enough to identify the
 * instrument. The first record with a display name supplies a conId, parsed as a combo contract,
 * which becomes the subscription's news id. An account change reloads the existing subscription.
 */
package atws.impact.contractdetails3.sections.web;

import account.AllocationAccount;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import control.Record;

import app.contract3.ComboContract;
import app.contract3.SecType;

import utils.StringUtils;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.contractDetails.NewsSubscription;

public class ContractDetailsNewsWebAppFragment extends ContractDetailsWebappFragment<NewsSubscription> {

    /**
     * The single market field this section asks for. The records that come back feed canBeVisible
     * and updateUiFromRecord.
     */
    private final static FlagSet MKT_FLAGS = new FlagSet(MarketField.D1);

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebAppFragment";
    }

    @Override
    public boolean canBeVisible() {
        Record rec = record();
        // No record has arrived yet, so the section stays hidden.
        if (rec == null) {
            return false;
        }
        SecType type = SecType.fromCode(rec.getSecType());
        if (type == SecType.UNKNOWN) {
            return false;
        }
        // Derivatives and BAG combos wait for a display name, while other types show at once. For
        // example, an option with a blank name gives false, and a stock gives true whatever its
        // name.
        boolean isAwaitingResult = type.isDerivative() || type == SecType.BAG;
        return !isAwaitingResult || StringUtils.isNotBlank(rec.getPreferredDisplayName());
    }

    @Override
    public FlagSet mktDataFlags() {
        return MKT_FLAGS;
    }

    @Override
    public void onAccountChanged(AllocationAccount account) {
        NewsSubscription subscription = (NewsSubscription) getSubscription();
        if (subscription == null) {
            logger().err(".onAccountChanged webapp will not reloaded. Subscription was not found");
        } else {
            subscription.reloadData();
        }
    }

    @Override
    public void updateUiFromRecord(Record rec) {
        super.updateUiFromRecord(rec);
        NewsSubscription subscription = getOrCreateSubscription();
        String displayName = rec.getPreferredDisplayName();
        // The news id is set only once and only from a non-blank name, so later records never
        // overwrite it.
        if (subscription.getNewsIdValue() != null || !StringUtils.isNotBlank(displayName)) {
            return;
        }
        // The display name is parsed as a combo description to derive the conId used as the news
        // id.
        ComboContract combo = new ComboContract(displayName);
        subscription.setNewsId(combo.getConId());
    }

    @Override
    public NewsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        // Null params are replaced with an empty WebRequestParams so the subscription always gets
        // a params object.
        return new NewsSubscription(key, params != null ? params : new WebRequestParams());
    }
}
