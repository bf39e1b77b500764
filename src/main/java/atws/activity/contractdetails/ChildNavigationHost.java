/*
 * Lists the services a contract-details child view needs from its host: subscription key, activity
 * state mask, read-only/read-write logic, a Context, activity launching and a child-navigation
 * callback.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;

public interface ChildNavigationHost {
    BaseSubscription.SubscriptionKey createSubscriptionKey();
    
    ActivityStateMask states();
    
    RoRwSwitchLogic roRwSwitchLogic();
    
    Context getContext();
    
    void startActivityForResult(Intent intent, int requestCode);
    
    void startActivity(Intent intent);

    void childNavigation(boolean statePoppedUp);
}
