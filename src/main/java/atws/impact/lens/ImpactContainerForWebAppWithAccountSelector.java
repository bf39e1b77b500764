/*
 * Base container for Impact web apps that lets the user change accounts inside the app. On each
 * resume it replaces its button list with one AccountListSheet per toolbar of the hosting
 * activity, built from the display rules and the privacy-mode setting, and it registers the
 * account listener with Control. onDestroy removes that listener and unregisters every sheet.
 * showOrHideAccountSelector toggles all sheets together, and the toolbar switches to alpha
 * behavior when the display rules are fullscreen.
 */
package atws.impact.lens;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.FullscreenPolicy;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import account.sheet.AccountListSheet;
import account.sheet.AccountSelectorButton;

public abstract class ImpactContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {
    private final List<AccountSelectorButton> m_accountSpinnerHolderList = new ArrayList<>();

    @Override
    public final boolean changeAccountInApp() {
        return true;
    }

    @Override
    public void onDestroy() {
        // changeAccountInApp is final and returns true, so the listener is always removed; the
        // check mirrors the one guarding registration in onResumeGuarded.
        if (changeAccountInApp()) {
            Control.getInstance().removeAccountListener(accountListener());
        }
        super.onDestroy();
        for (AccountSelectorButton accountSelectorButton : m_accountSpinnerHolderList) {
            accountSelectorButton.unregisterListener();
        }
        m_accountSpinnerHolderList.clear();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Unregisters the sheets from the previous resume before rebuilding, so repeated resumes
        // do not stack listeners from earlier sheets.
        for (AccountSelectorButton accountSelectorButton : m_accountSpinnerHolderList) {
            accountSelectorButton.unregisterListener();
        }
        m_accountSpinnerHolderList.clear();
        BaseActivity baseActivity = getBaseActivity();
        for (TwsToolbar toolbar : (List<TwsToolbar>) baseActivity.getTwsToolbars()) {
            m_accountSpinnerHolderList.add(new AccountListSheet(baseActivity, toolbar, displayRules(), !accountChooserRespectPrivacyMode()));
        }
        if (changeAccountInApp()) {
            Control.getInstance().addAccountListener(accountListener());
        }
    }

    @Override
    public void showOrHideAccountSelector(boolean show) {
        for (AccountSelectorButton accountSelectorButton : m_accountSpinnerHolderList) {
            // setForceHidden receives the inverse of show, and updateButtonState then applies it
            // to each sheet.
            accountSelectorButton.setForceHidden(!show);
            accountSelectorButton.updateButtonState();
        }
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return FullscreenPolicy.isFullscreen(displayRules()) ? BaseFragmentActivity.ToolbarBehavior.ALPHA : super.toolbarBehavior();
    }
}
