/*
 * Login subscription that gives the login flow a NoOpActivityHelper as its listener and, when the
 * navigation menu must be reset, asks the menu item factory to invalidate asynchronously.
 */
package hsbc.login;

import atws.shared.app.FyiCounterHandler;

import app.navmenu.impact.ImpactNavMenuItemFactory;

import app.noop.NoOpActivityHelper;

import app.platform.ClientController;
import app.platform.LoginSubscription;

public class SessionScreenController extends LoginSubscription {

    public SessionScreenController(ClientController clientController) {
        super(clientController);
    }

    @Override
    public FyiCounterHandler createLoginListener() {
        return new NoOpActivityHelper();
    }

    @Override
    public void resetNavMenu() {
        ImpactNavMenuItemFactory.INSTANCE.invalidateAsync();
    }
}
