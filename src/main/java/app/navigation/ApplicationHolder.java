/*
 * Gives the Application, the push service and listener, whether push is enabled, and the
 * BaseTwsPlatform; SessionController.getAppStarter uses its Application as the intent context.
 */
package app.navigation;

import android.app.Application;

import atws.shared.app.BaseTwsPlatform;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushListener;

public interface ApplicationHolder {
    Application getApplication();

    void setPushListener(PushListener pushListener);

    PushConnectionHandler getPushService();

    boolean isPushEnabled();

    BaseTwsPlatform getPlatform();
}
