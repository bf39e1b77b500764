/*
 * Host operations an order screen calls for launching intents, recentering the table and reaching
 * its activity; closeScreenWhenError defaults to true unless an implementer overrides it.
 */
package app.alrafen;

import android.app.Activity;
import android.content.Intent;

public interface OrderScreenHost {
    void startActivityRWMode(Intent intent);

    void openJaltaVio();

    void recenterTable(int recordId);

    Activity getActivity();

    default boolean closeScreenWhenError() {
        return true;
    }

    Intent getIntent();
}
