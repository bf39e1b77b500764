/*
 * Provides a RootActivity description of the implementing object.
 */
package atws.activity.base;

import app.ui.RootActivity;

public interface Describable {

    RootActivity description();
}
