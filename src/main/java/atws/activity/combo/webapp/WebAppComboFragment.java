/*
 * Drives the web combo builder. prepareStartArgs defines the argument keys, and
 * createWebDrivenWebAppProcessor turns those arguments plus stored settings into the map given to
 * WebAppProcessor. The ComboSubscription holds the loading and URL-loaded flags that gate the
 * option chain disclaimer. After the view is created, the disclaimer is shown at once, or after
 * the privacy-mode snackbar is dismissed if one appears; that second path goes through the
 * subscription's loading observer. The config menu offers a revert to the legacy screen and
 * feedback.
 */
package atws.activity.combo.webapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import combo2.ComboLeg;
import combo2.ComboSubscription;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class WebAppComboFragment<SubsT extends ComboSubscription> extends WebDrivenFragment<SubsT> implements ConfigMenuHost {

    public static Bundle prepareStartArgs(Bundle extras, String conidExchange, String symbol, String secType,
                                          String optionSecType, String optionRolloverParentCombo, ArrayList<ComboLeg> rolledContracts) {
        extras.putString("atws.activity.conidExchange", conidExchange);
        extras.putString("atws.activity.symbol", symbol);
        extras.putString("atws.activity.underlying.secType", secType);
        // Example: with optionSecType null, a futures-type underlying gives the FUTURES_OPTIONS
        // code and any other underlying gives OPTIONS.
        extras.putString("atws.activity.secType", optionSecType != null ? optionSecType : (SecType.isFutureOrFop(SecType.fromCode(secType)) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode());
        extras.putString("atws.activity.WebAppComboActivity.option_rollover_parent_combo", optionRolloverParentCombo);
        extras.putParcelableArrayList("atws.activity.WebAppComboActivity.rolled_contracts", rolledContracts);
        return extras;
    }

    /**
     * This variant always derives the option sec type from the underlying.
     */
    public static Bundle prepareStartArgs(Bundle extras, String conidExchange, String symbol, String secType,
                                          String optionRolloverParentCombo, ArrayList<ComboLeg> rolledContracts) {
        return prepareStartArgs(extras, conidExchange, symbol, secType, null, optionRolloverParentCombo, rolledContracts);
    }

    @Override
    public String loggerName() {
        return "WebAppComboFragment";
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    /**
     * Returns early when detached, since getChildFragmentManager throws if the fragment is not
     * attached.
     */
    private void showDisclaimerIfNeeded() {
        if (!isAdded()) {
            return;
        }
        if (!showDisclaimer()) {
            return;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The tag lookup prevents a second disclaimer when the direct call and the loading
        // observer both reach this point.
        Fragment disclaimerFragment = childFragmentManager.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG());
        if (disclaimerFragment == null) {
            OptionChainDisclaimerBottomSheet.newInstance().show(childFragmentManager, OptionChainDisclaimerBottomSheet.getTAG());
            // Setting the URL-loaded flag makes showDisclaimer return false, so later calls on
            // this subscription skip the disclaimer.
            getOrCreateSubscription().setUrlLoaded(true);
        }
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> list = new ArrayList<>();

        // The revert action works only when hosted by WebAppComboActivity; the dialog is dismissed
        // either way.
        list.add(new PageConfigContext<>(
                R.string.REVERT_TO_LEGACY,
                PageConfigContext.PageConfigType.ACTION,
                () -> {
                    FragmentActivity it = getActivity();
                    if (it instanceof WebAppComboActivity) {
                        ((WebAppComboActivity)it).openOptionsChainScreen();
                    }
                    dismissPageConfigurationDialog();
                },
                null,
                "RevertToLegacy",
                null));
        list.add(new PageConfigContext<>(PageConfigContext.PageConfigType.SEPARATOR));
        list.add(new PageConfigContext<>(
                null,
                PageConfigContext.PageConfigType.FEEDBACK,
                null,
                null,
                true,
                "Feedback",
                null));
        return list;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        // Only non-empty argument values are put in the map; absent ones are left out rather than
        // sent empty.
        Map<String, Object> map = new HashMap<>();
        Bundle args = getArguments();
        String conidExchange = args.getString("atws.activity.conidExchange", null);
        if (CommonUtils2.isNotEmpty(conidExchange)) {
            map.put("underlyingConid", conidExchange);
        }

        String underlyingType = args.getString("atws.activity.underlying.secType", null);
        if (CommonUtils2.isNotEmpty(underlyingType)) {
            map.put("underlyingType", underlyingType);
        }

        String optionType = args.getString("atws.activity.secType", null);
        if (CommonUtils2.isNotEmpty(optionType)) {
            map.put("optionType", optionType);
        }

        // Only the first rolled leg is used. When it is present it turns on rollover mode and
        // supplies its position and unique conid key.
        List<ComboLeg> rolledContracts = args.getParcelableArrayList("atws.activity.WebAppComboActivity.rolled_contracts");
        if (CommonUtils2.isNotEmpty(rolledContracts)) {
            ComboLeg comboLeg = rolledContracts.get(0);
            if (comboLeg != null) {
                map.put("rolloverMode", true);
                map.put("rolloverPosition", comboLeg.getPosition());
                map.put("rolloverConid", comboLeg.getConid().getUniqueKey());
            }
        }
        // Stored settings go in as a parsed JSONObject. If parsing fails, the raw string is sent
        // instead, so the "settings" value can be either type.
        String rawStoredSettings = getOrCreateSubscription().getStoredSettings();
        if (CommonUtils2.isNotEmpty(rawStoredSettings)) {
            try {
                JSONObject jsonObject = new JSONObject(rawStoredSettings);
                map.put("settings", jsonObject);
            } catch (JSONException e) {
                logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + rawStoredSettings);
                map.put("settings", rawStoredSettings);
            }
        }

        return WebAppProcessor.newInstance(this, null, map);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SubsT subscription = getSubscription();
        // Only a subscription that is already subscribed is reconfigured with the new extras and
        // reloaded.
        if (subscription != null && subscription.isSubscribed()) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
                return;
            }
            subscription.configure(extras);
            subscription.reloadData();
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Fires when loading becomes true, which the snackbar's dismiss callback sets. It shows
        // the disclaimer and then resets loading to false so the same value does not retrigger it.
        getOrCreateSubscription().observeLoading(getViewLifecycleOwner(), it -> {
            if (it) {
                showDisclaimerIfNeeded();
                getOrCreateSubscription().setLoading(false);
            }
        });

        // If the privacy snackbar is shown, the disclaimer waits for its dismissal; otherwise it
        // is shown immediately below.
        final boolean privacySnackAdded = new PrivacyModeSnackbar().tryShowOnFragment(this, findViewById(R.id.tws_web_view), new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                getOrCreateSubscription().setLoading(true);
            }
        });
        if (!privacySnackAdded) {
            showDisclaimerIfNeeded();
        }
    }

    /**
     * True until showDisclaimerIfNeeded sets the URL-loaded flag on the subscription.
     */
    public boolean showDisclaimer() {
        return !getOrCreateSubscription().isUrlLoaded();
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_SSO_JSI;
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey subKey, Object... params) {
        return createSubscriptionInstance(subKey, requireArguments());
    }

    public SubsT createSubscriptionInstance(BaseSubscription.SubscriptionKey subKey, Bundle args) {
        return (SubsT)new ComboSubscription(subKey, args);
    }
}
