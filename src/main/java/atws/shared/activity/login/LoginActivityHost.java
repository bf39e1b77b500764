/*
 * Declares what the login screen host must supply: its activity, view lookup and tooltip display,
 * the login start and paid-login actions, and the full-access flag with its background tint, on
 * top of the demo-login UI callbacks.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.tooltip.Tooltip;

import com.connection.auth2.LoadedTokenDataList;

/**
 * Host of the login UI operations.
 */
public interface LoginActivityHost extends DemoLoginLogic.UiProvider {

    /**
     * Activity for this host.
     */
    @Deprecated
    Activity getActivity();

    /**
     * FragmentActivity for this host.
     */
    FragmentActivity getFragmentActivity();

    void startLogin();

    void applyBackgroundColorFilter(boolean isFullAccessLogin);

    <T extends View> T findViewById(int expWelcomeText);

    boolean isFullAccessLogin();

    void onPaidLoginClick(LoadedTokenDataList _list);

    void showTooltip(Tooltip _tooltip, View _view);
}
