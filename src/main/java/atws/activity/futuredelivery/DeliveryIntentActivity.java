/*
 * Hosts a DeliveryIntentContainerFragment built from the launch extras inside a coordinator-layout
 * root, and hands each new intent to that fragment instead of creating another one.
 */
package atws.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.app.R;

public class DeliveryIntentActivity
        extends BaseLeafWebActivityAccountSelectorAware<DeliveryIntentContainerFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type is set before super.onCreateGuarded so it is already in place when
        // the base class builds the activity.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        fragment().onNewIntent(intent);
    }

    @Override
    public DeliveryIntentContainerFragment	createFragment() {
        DeliveryIntentContainerFragment f = new DeliveryIntentContainerFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public int	customTitleLayoutId()			{ return R.layout.window_title_default_back; }

}
