/*
 * Base activity for the close-currencies screens. When an order is submitted, it returns the order
 * id under "order_submit_extra" with RESULT_OK and finishes. The nav menu click acts like back.
 */
package atws.activity.converter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;

public abstract class BaseCloseCurrenciesActivity<T extends BaseCloseCurrenciesFragment> extends BaseSingleFragmentActivity<T> {
    @Override
    public void notifyOrderSubmit(String orderId) {
        Intent intent = new Intent();
        intent.putExtra("order_submit_extra", orderId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onNavMenuClick(View view) {
        super.onBackPressed();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
