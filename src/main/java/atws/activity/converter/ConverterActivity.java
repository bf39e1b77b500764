/*
 * Hosts ConverterFragment in a single-fragment activity that is started for a result with an FX
 * currency extra. It builds its dialogs by id, and the dialog actions hand order transmission to
 * either the fragment or its subscription. The title-bar reset view resets the fragment.
 */
package atws.activity.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import alerts.AlertDialogs;

public class ConverterActivity extends BaseSingleFragmentActivity<ConverterFragment> {
    /**
     * These runnables serve as dialog actions; each looks up fragment() when it runs, not when the
     * activity is created.
     */
    private Runnable FRAGMENT_ORDER_TRANSMITER = () -> fragment().transmitOrder(PersistentSettings.instance.getOrderParams());
    private Runnable ORDER_TRANSMITER = () -> {
        fragment().getSubscription().transmitOrder();
    };

    public static Intent getStartIntent(Context context, String fxCurrency) {
        Intent i = new Intent(context, ConverterActivity.class);
        i.putExtra("atws.converter.fx_currency", fxCurrency);
        // If a converter is already in the task, the activities above it are cleared and it
        // receives the new intent instead of being re-created.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    public static void startActivity(BaseActivity baseActivity, String fxCurrency) {
        RoRwSwitchLogic.startActivityWithResult(baseActivity, getStartIntent(baseActivity, fxCurrency), RequestCodes.CONVERTER);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog ddlg = null;
        switch (id) {
            case 91:
                ddlg = AlertDialogs.createDisclaimerDialog(this, id);
                break;
            case 94:
                // Accepting this dialog transmits through the fragment using the persisted order
                // params.
                ddlg = AlertDialogs.createStorageAcceptDialog(this, FRAGMENT_ORDER_TRANSMITER, null, true, id);
                break;
            case 11:
                // Confirming transmits through the subscription rather than the fragment.
                ddlg = BaseUIUtil.createDialogWithTitleRes(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, null);
                ddlg.setCancelable(true);
                break;
            case 13:
                ddlg = fragment().getSubscription().m_errorState.createDialog();
                break;
            case 16:
                ddlg = fragment().getSubscription().getWarningDialog();
                break;

            default:
        }
        // Ids not handled above, or a case that yields null, fall back to super.onCreateDialog.
        return ddlg == null ? super.onCreateDialog(id, args) : ddlg;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
        // The reset view is looked up after super.onCreateGuarded, and the click is ignored while
        // no fragment exists.
        findViewById(R.id.reset).setOnClickListener((View v) -> {
            if (fragment() != null) {
                fragment().reset();
            }
        });
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public ConverterFragment createFragment() {
        ConverterFragment converterFragment = new ConverterFragment();
        converterFragment.setArguments(getIntent().getExtras());
        return converterFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_converter;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
