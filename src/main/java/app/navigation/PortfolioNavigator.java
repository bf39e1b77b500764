/*
 * Builds portfolio intents for a PortfolioPageNames tab; isPageSupported lets a caller check the
 * tab before asking for its intent.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;

import atws.activity.portfolio.PortfolioPageNames;

public interface PortfolioNavigator {

    boolean isPageSupported(PortfolioPageNames tabName);


    Intent createPortfolioIntent(Context context, PortfolioPageNames tabName);
}
