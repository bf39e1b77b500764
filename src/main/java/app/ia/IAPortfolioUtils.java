package app.ia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.navigation.DialogFactory;

import atws.impact.explore.iainvest.IAInvestActivity;
import atws.impact.portfolio.ia.OpenIAActivity;

import utils.CommonUtils2;

/**
 * Opens the invest pages from the portfolio.
 */
public class IAPortfolioUtils {
    /**
     * Debug switch: while on, the invest buttons also show on the test partitions.
     */
    public static boolean isOpeningInvest = false;

    public static void openInvestActivity(Context context) {
        context.startActivity(new Intent(context, IAInvestActivity.class));
    }

    /**
     * Opens the invest portfolio of the partition over the current activity.
     */
    public static void openInvestModel(String partitionId) {
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity == null) {
            CommonUtils2.logErrorMessage("IAPortfolioUtils.openInvestModel: no current activity for partition " + partitionId);
            return;
        }
        Intent intent = new Intent(activity, OpenIAActivity.class);
        intent.putExtra("partitionId", partitionId);
        activity.startActivity(intent);
    }
}
