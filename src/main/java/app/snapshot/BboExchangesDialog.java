/*
 * Lists the exchanges from Control's BBO exchange map that appear in a key string, as an
 * activity-managed dialog under id 123. show checks for data first, then either calls showDialog
 * with both keys in a Bundle or shows a toast. The constructor reads the Bundle back and builds
 * the text with buildExchangesText. When there is no text, it closes itself as soon as it is
 * shown. cancel removes the managed dialog rather than only hiding it.
 */
package app.snapshot;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.app.ActivityDialog;

import control.Control;

import utils.CommonUtils2;

public class BboExchangesDialog extends ActivityDialog {

    /**
     * Resolved once, when the class is first loaded.
     */
    public static final String noDataMessage = AndroidResources.getString(StringIds.bbo_no_data);

    public final Activity activity;
    public final String exchangeKey;

    public BboExchangesDialog(Activity activity, Bundle args) {
        super(activity, resolveThemeId(activity));
        requestWindowFeature(1);
        this.activity = activity;

        View layout = getLayoutInflater().inflate(LayoutIds2.bbo_exchanges_dialog, null);
        setView(layout);

        // A null Bundle leaves both keys null, which buildExchangesText treats as no data.
        exchangeKey = args != null ? args.getString("bbo_exchange_key") : null;
        String exchangeKeys = args != null ? args.getString("value_key") : null;
        String resolvedText = BboExchangesDialog.buildExchangesText(exchangeKey, exchangeKeys);

        // With no text the dialog removes itself, once shown under its id, before any content or
        // button is set.
        if (CommonUtils2.isEmptyText(resolvedText)) {
            setOnShowListener(dialog -> cancel());
            return;
        }
        ((TextView) layout.findViewById(ViewIds.bbo_exchanges_text)).setText(resolvedText);
        setButton(-1, AndroidResources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancel();
            }
        });
    }

    /**
     * Joins every map entry whose key occurs in exchangeKeys, in the map's iteration order, as
     * "value(key)" separated by ", ". The match is a substring test on the whole key string. For
     * example, the map {X=Alpha, Y=Beta} with keys "X;Y" gives "Alpha(X), Beta(Y)". Returns null
     * after logging when either key is empty or the map is missing or empty. Returns an empty
     * string when no key matches.
     */
    public static String buildExchangesText(String exchangeKey, String exchangeKeys) {
        Map<String, String> exchangesMap = null;
        if (CommonUtils2.isNotEmpty(exchangeKey)) {
            exchangesMap = Control.getInstance().getBboExchanges(exchangeKey);
        }

        if (CommonUtils2.isEmptyText(exchangeKeys) || exchangesMap == null || exchangesMap.isEmpty()) {
            // The log mentions the missing exchange key only when exchangeKey is empty; every
            // other failure is logged as no BBO data.
            CommonUtils2.logErrorMessage(String.format("BBOExchangesDialog: forcing to close since %s ", CommonUtils2.isEmptyText(exchangeKey) ? "no 'bbo_exchange_key' value" : " no BBO data"));
            return null;
        }

        StringBuilder exchangesBuilder = new StringBuilder();
        for (Map.Entry<String, String> e : exchangesMap.entrySet()) {
            String key = e.getKey();
            if (exchangeKeys.contains(key)) {
                if (exchangesBuilder.length() > 0) {
                    exchangesBuilder.append(", ");
                }
                exchangesBuilder.append(e.getValue().toString());
                exchangesBuilder.append("(");
                exchangesBuilder.append(key);
                exchangesBuilder.append(")");

            }
        }
        return exchangesBuilder.toString();
    }

    public static BboExchangesDialog create(Activity activity, Bundle args) {
        return new BboExchangesDialog(activity, args);
    }

    /**
     * Resolves the dialog theme attribute in the activity's current theme and returns the resource
     * id it points to. The constructor passes that id to the superclass as the dialog theme.
     */
    public static int resolveThemeId(Activity activity) {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(AttrIds.bboDialogTheme, tv, true);
        return tv.resourceId;
    }

    public static void show(Activity target, String key, String keys) {
        if (target == null) {
            CommonUtils2.logErrorMessage("No activity to show BBO Exchanges dialog");
            return;
        }

        // These are the same checks buildExchangesText makes. Running them here means missing data
        // gives a toast instead of a dialog that closes at once.
        Map<String, String> exchangesMap = CommonUtils2.isNotEmpty(key) ? Control.getInstance().getBboExchanges(key) : null;
        if (CommonUtils2.isNotEmpty(keys) && exchangesMap != null && !exchangesMap.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("bbo_exchange_key", key);
            args.putString("value_key", keys);
            target.showDialog(123, args);
            return;
        }

        Toast.makeText(target, noDataMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void cancel() {
        // removeDialog drops the activity's managed instance for id 123, so the next showDialog
        // builds a new dialog with fresh arguments instead of reusing this one.
        activity.removeDialog(123);
    }
}
