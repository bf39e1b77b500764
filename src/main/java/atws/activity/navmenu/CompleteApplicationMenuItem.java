/*
 * A leaf navigation menu item of type COMPLETE_APPLICATION that reports no children and builds a
 * new empty list on each call.
 */
package atws.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

public final class CompleteApplicationMenuItem implements NavMenuItem {
    public final Type type = Type.COMPLETE_APPLICATION;

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public List<NavMenuItem> getChildren() {
        return new ArrayList<>();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
