/*
 * Hooks a handler for a fifth click; the install flag and the view method are deprecated.
 */
package atws.activity.base;

import android.view.View;

public interface FifthClickHost {

    @Deprecated
    boolean installFifthClick();

    void onFifthClick();

    @Deprecated
    View fifthClickView();

}
