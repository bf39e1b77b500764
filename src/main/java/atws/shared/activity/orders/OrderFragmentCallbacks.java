package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

/**
 * What order controls and order helpers need from the screen that hosts them: its activity and
 * views, and the notices about the order they load.
 */
public interface OrderFragmentCallbacks {

    Activity getActivity();

    <T extends View> T findViewById(int id);

    void orderRequestFailed(String reason);

    void updateMainOrderFromOrderData();
}
