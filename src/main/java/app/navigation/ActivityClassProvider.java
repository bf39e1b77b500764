/*
 * Supplies intents for order and trade screens plus the main and home activity classes; order
 * intents take a ContractInfo, trade intents an OptionsWizardParams.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.records2.ContractInfo;
import app.records2.OptionsWizardParams;

public interface ActivityClassProvider {

    Intent createOrderIntent(Context context, ContractInfo contract);

    Intent createTradeIntent(Context context, OptionsWizardParams wizardParams);

    Class<? extends Activity> getMainActivityClass();

    Class<? extends Activity> getHomeActivityClass();
}
