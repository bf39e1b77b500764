/*
 * Concrete close-currencies activity. startActivity launches it for a result under
 * RequestCodes.CONVERTER with the order-origin extra, and createFragment passes the launch extras
 * to CloseCurrenciesFragment as its arguments.
 */
package atws.activity.converter;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.RequestCodes;

public class CloseCurrenciesActivity extends BaseCloseCurrenciesActivity<CloseCurrenciesFragment> {
    public static void startActivity(BaseActivity baseActivity,
                                     String orderOrigin
    ) {
        // Returns without launching when CollapseManager reports that the given activity is
        // already of this class, so the screen is not stacked on itself.
        if (CollapseManager.isActivityOfClass(baseActivity, CloseCurrenciesActivity.class)) {
            return;
        }
        Intent intent = new Intent(baseActivity, CloseCurrenciesActivity.class);
        intent.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        RoRwSwitchLogic.startActivityWithResult(baseActivity, intent, RequestCodes.CONVERTER);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public CloseCurrenciesFragment createFragment() {
        CloseCurrenciesFragment converterFragment = new CloseCurrenciesFragment();
        // The fragment reads the order origin from these arguments when it opens the bottom sheet.
        converterFragment.setArguments(getIntent().getExtras());
        return converterFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_close_currencies;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }
}
