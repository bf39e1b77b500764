package atws.shared.util;

import android.content.Context;
import android.content.Intent;

import atws.impact.search.scanner.ScannerType;
import atws.shared.selectcontract.RedirectTarget;

import app.navigation.AppPlatformHolder;

import java.io.Serializable;

import app.contract3.SecType;

/**
 * Builders for intents that open the Select Contract activity from the router in its various
 * modes.
 */
public final class SelectContractIntents {

    /**
     * Creates an {@link Intent} instance that can launch the Select Contract activity in the basic mode.
     */
    public static Intent createSelectContractIntent(Context context, boolean transparent, String[] secTypeFilters,
            String contractQuery) {
        final Intent intent = baseIntent(context);
        intent.putExtra("atws.form.selectcontract.returnToParent", true);
        intent.putExtra("atws.activity.transparent", transparent);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilters);
        // The basic mode always sends an empty title.
        intent.putExtra("atws.selectcontract.title", "");

        // The query extra is left out when null, not stored as null.
        if (contractQuery != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", contractQuery);
        }

        return intent;
    }

    /**
     * Creates an {@link Intent} instance that can launch the Select Contract activity in the "Inline Redirect" mode.
     */
    public static Intent createInlineSearchIntent(Context context, String[] inlineSecTypeFilters,
            String[] derivativeSecTypeFilters, String companySearchSecTypes) {
        return createInlineSearchIntentWithTitle(context, inlineSecTypeFilters, derivativeSecTypeFilters,
                companySearchSecTypes, null);
    }

    /**
     * The contract query is stored as the screen title, not as the query extra.
     */
    public static Intent createInlineSearchIntentWithTitle(Context context, String[] inlineSecTypeFilters,
            String[] derivativeSecTypeFilters, String companySearchSecTypes, String contractQuery) {
        final Intent intent = baseIntent(context);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", inlineSecTypeFilters);
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", derivativeSecTypeFilters);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.title", contractQuery);

        return intent;
    }

    /**
     * Creates an {@link Intent} instance that launches the Select Contract activity in the inline search mode
     * with a redirect target.
     */
    public static Intent createRedirectSearchIntent(Context context, String[] secTypeFilters,
            String[] secTypeFiltersSecondary, String companySearchSecTypes,
            RedirectTarget redirectTarget) {
        // redirectTarget must not be null; its enum name is what gets stored.
        final Intent intent = createInlineSearchIntent(context, secTypeFilters, secTypeFiltersSecondary, companySearchSecTypes);
        intent.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        return intent;
    }

    /**
     * Creates an {@link Intent} instance that launches the Select Contract activity in a "redirect" mode.
     */
    public static Intent createRedirectIntent(Context context, String[] secTypeFilters,
            String companySearchSecTypes,
            RedirectTarget redirectTarget) {
        final Intent intent = baseIntent(context);
        intent.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilters);
        return intent;
    }

    /**
     * Creates an {@link Intent} instance that can be used to open the Select Contract activity in the Scanner mode.
     */
    public static Intent createScannerIntent(Context context) {
        final Intent intent = baseIntent(context);
        // The scanner type is sent as an ordinal, so reordering ScannerType changes what the
        // receiver decodes.
        intent.putExtra("atws.selectcontract.scanner_type", ScannerType.STOCKS.ordinal());
        return intent;
    }

    public static Intent createLocalSearchIntent(Context context, String queryText, Serializable localSearchMode) {
        final Intent intent = baseIntent(context);
        intent.putExtra("atws.selectcontract.local_search_text", queryText);
        intent.putExtra("atws.selectcontract.local_search_mode", localSearchMode);
        return intent;
    }

    /**
     * Creates an {@link Intent} instance that can be used to open the Select Contract activity in the "Redirect mode"
     * with a required derivative security type.
     */
    public static Intent createDerivativeIntent(Context context, RedirectTarget redirectTarget, SecType underlyingSecType) {
        final Intent intent = baseIntent(context);
        // Stores the code of the given security type under the required-derivative key.
        intent.putExtra("atws.selectcontract.required_derivative_sec_type", underlyingSecType.getCode());
        intent.putExtra("atws.selectcontract.redirect_target", redirectTarget.name());
        return intent;
    }

    /**
     * Intent for selecting a contract to open the Order Edit screen with.
     *
     * @param orderSide The side to be set on the order; stored in the intent only when it is 'B' or 'S'.
     */
    public static Intent createEditOrderIntent(Context context, char orderSide, String queryText, boolean inlineSearchMode) {
        // Index and combo types are passed as the filter, while trading types are joined as
        // company search types.
        final Intent intent = createRedirectIntent(
                context,
                new String[]{SecType.INDEX.toString(), SecType.BAG.toString()},
                SecType.joinCodes(SecType.getTradingTypes()),
                RedirectTarget.ORDER_EDIT
        );

        if (queryText != null) {
            intent.putExtra("atws.form.selectcontract.contractQuery", queryText);
        }

        if (orderSide == 'B' || orderSide == 'S') {
            intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }

        // Written last, so this value is the one the intent carries.
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", inlineSearchMode);
        return intent;
    }

    public static Intent baseIntent(Context context) {
        return new Intent(context, AppPlatformHolder.getActivityRouter().getSelectContractActivityClass());
    }
}
