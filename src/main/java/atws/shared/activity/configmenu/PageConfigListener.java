/*
 * Receives a list of menu items as pairs, and a page action signal.
 */
package atws.shared.activity.configmenu;

import android.util.Pair;

import java.util.List;

public interface PageConfigListener {
    void onConfigItems(List<? extends Pair> items);

    void onPageAction();
}
