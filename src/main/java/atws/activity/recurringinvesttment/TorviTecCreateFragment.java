/*
 * Web-app fragment that keeps the activity open on nav-menu clicks, supplies its own message
 * processor, and changes what back does when no stacked web view is showing.
 */
package atws.activity.recurringinvesttment;

import atws.activity.base.PageMode;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;

public class TorviTecCreateFragment extends Gen2WebViewFragment {
    @Override
    public PageMode backPressActionForLoadedWebApp() {
        // Back press uses the default handling only while a stacked web view is present; otherwise
        // it returns ALTERNATE.
        if (stackedWebViewPresent()) {
            return super.backPressActionForLoadedWebApp();
        } else {
            return PageMode.ALTERNATE;
        }
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new TorviTecWebAppProcessor();
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return false;
    }

    public class TorviTecWebAppProcessor extends Gen2WebAppProcessor {

        @Override
        public String getLogName() {
            return "RecInvWebappProcessor";
        }

        @Override
        public String buildReceiveScript(String message) {
            // The message is inserted unquoted, so it must already be a valid JavaScript argument
            // such as a JSON literal.
            return "javascript:sendToWebApp(" + message + ")";
        }
    }
}
