/*
 * Shows the paper account disclaimer dialog when needed and exposes the platform service.
 */
package atws.activity.base;

import app.platform.AtwsPlatform;

public interface PaperDisclaimerHost {

    void showPaperAccountDisclaimerDialogIfNeeded();

    AtwsPlatform service();

}
