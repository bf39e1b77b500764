/*
 * Order-presets screen that keeps the navigation menu hidden; its creation hook is empty.
 */
package atws.activity.orderpresets;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.orders.TimeInForceListener;

public class OrderPresetsActivity extends BaseActivity implements TimeInForceListener
{

   @Override
   public void onCreateGuarded( Bundle savedInstanceState )
   {

   }

   @Override
   public boolean allowShowNavMenu()
   {
      return false;
   }
}
