package atws.activity.melneno;

import atws.shared.ui.component.AccountChoicerView;

import control.Control;

import utils.StringUtils;

/**
 * Provides abstract interface to the context of the current activity/fragment which hosts
 * account chooser component.
 */
public interface IAccountChooserContextProvider extends WebDrivenHost {

    /**
     * Callback used to notify host activity/fragment that client selector visibility
     * should be changed.
     */
    void showAccountChooserInGUI(boolean show);

    default boolean accountChoicerContainerVisible() {
        // The container is also shown for the watermark alone, even when the chooser mode is HIDE.
        return (accountChoicerMode() != AccountChoicerMode.HIDE || showWaterMark());
    }

    default AccountChoicerMode accountChoicerMode() {
        AccountChoicerMode res;
        // Only DROPDOWN or HIDE is chosen here; LABEL has to come from an override.
        if (Control.getInstance().isAllocationDisplayed()) {
            res = AccountChoicerMode.DROPDOWN;
        } else {
            res = AccountChoicerMode.HIDE;
        }
        return res;
    }

    default boolean showWaterMark() {
        // An empty or missing watermark text means no watermark.
        return StringUtils.isNotEmpty(Control.getInstance().watermarkText());
    }

    enum AccountChoicerMode {
        HIDE,
        LABEL,
        DROPDOWN
    }

    default AccountChoicerView getAccountChoicerView() {
        return null;
    }
}
