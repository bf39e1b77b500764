/*
 * Listens for connectivity-change broadcasts and decides whether the app is usable from the
 * no-connectivity extra and the coverage setting in AppConfig. It passes that result to the
 * current connect logic and, when the result is false, drops any open connection with a translated
 * connection-lost status. The NetworkInfo object is only logged and does not change the decision.
 */
package atws.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;

import common.BaseUtils;

import control.Control;

import app.locale.LocalizedStrings;

import utils.AppConfig;
import utils.CommonUtils2;

public class NetworkStateReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Coverage counts as present when AppConfig has not been created yet.
            boolean hasCoverage = AppConfig.getInstance() == null || AppConfig.getInstance().hasCoverage();
            boolean isConnected = false;
            NetworkInfo networkInfo = BaseUtils.getNetworkInfo(context);
            if (networkInfo != null) {
                isConnected = networkInfo.isConnected();
                NetworkInfo.State state = networkInfo.getState();
                CommonUtils2.logMessageWithFlag("ConnectionStateChanged Network=" + networkInfo.getTypeName() + ":" + networkInfo.getSubtypeName() +
                        ";state=" + state + ";noConnectivity=" + isNoConnectivity + "; isConnected=" + isConnected +
                        "; hasCoverage=" + hasCoverage, true);
            }
            // isConnected is left out here; only the broadcast's no-connectivity flag and coverage
            // decide.
            boolean connectedAndCovered = !isNoConnectivity && hasCoverage;
            // The connect logic is told first, and only then is the open connection dropped.
            BaseConnectLogic.getCurrentLogic().networkStatusChanged(context, connectedAndCovered);
            if (!connectedAndCovered) {
                Connection connection = Control.getInstance().getConnection();
                if (connection != null) {
                    connection.disconnectWithStatus(LocalizedStrings.translate(LocalizedStrings.connectionLost));
                }
            }
        }
    }
}
