/*
 * Contract for an activity that can show messages as a snackbar with an optional action or as a
 * bottom sheet; bottom sheets are allowed by default.
 */
package atws.activity.base;

import android.util.Pair;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.function.BiConsumer;

import app.requests.Notification2;

public interface MessageHost {
    void showSnackBar(String msg, String actionTitle, Pair<String, BiConsumer<Snackbar, View>> actionAndUpdater);

    void showBottomSheet(Notification2 notification);

    default boolean allowToShowBottomSheet(Notification2 msg) {
        return true;
    }
}
