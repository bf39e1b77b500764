package atws.shared.util;

import android.content.Context;
import android.content.Intent;

import atws.shared.selectcontract.RedirectTarget;

/**
 * The intents of the contract search screen, under the name the order and navigation screens use;
 * SelectContractIntents builds them.
 */
public class ContractIntents {

    public static Intent baseIntent(Context context) {
        return SelectContractIntents.baseIntent(context);
    }

    public static Intent createSelectContractIntent(Context context, boolean transparent, String[] secTypeFilters, String contractQuery) {
        return SelectContractIntents.createSelectContractIntent(context, transparent, secTypeFilters, contractQuery);
    }

    public static Intent createRedirectIntent(Context context, String[] secTypeFilters, String companySearchSecTypes,
                                              RedirectTarget redirectTarget) {
        return SelectContractIntents.createRedirectIntent(context, secTypeFilters, companySearchSecTypes, redirectTarget);
    }

    public static Intent createEditOrderIntent(Context context, char orderSide, String queryText, boolean inlineSearchMode) {
        return SelectContractIntents.createEditOrderIntent(context, orderSide, queryText, inlineSearchMode);
    }
}
