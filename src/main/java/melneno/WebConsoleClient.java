/*
 * Copies JavaScript console output from a WebView into the app log as "JBC:" plus the tagged
 * message text and its source line number. The console level picks the log call. TIP and DEBUG
 * depend on whether the device is simulator-flagged, LOG always goes to the flagged log, and
 * WARNING and ERROR use their own loggers.
 */
package melneno;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import atws.shared.app.DeviceInfo;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class WebConsoleClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = String.format("JBC: %s line=%s",
                BaseUIUtil.buildTaggedMessage(consoleMessage.message()), consoleMessage.lineNumber());
        switch (consoleMessage.messageLevel()) {
            case TIP:
                CommonUtils2.logMessageWithFlag(msg, DeviceInfo.isSimulatorFlagged());
                break;
            case LOG:
                CommonUtils2.logMessageWithFlag(msg, true);
                break;
            case WARNING:
                CommonUtils2.logWarning(msg);
                break;
            case ERROR:
                CommonUtils2.logErrorMessage(msg);
                break;
            case DEBUG:
                if (DeviceInfo.isSimulatorFlagged()) {
                    CommonUtils2.logMessageWithFlag(msg, true);
                } else {
                    CommonUtils2.logDebug(msg);
                }
                break;
        }
        // Returning true tells WebChromeClient that the message was handled, so the default
        // console output is suppressed.
        return true;
    }
}
