/*
 * Entry point for the check deposit flow: it starts itself from any Context and hands setup to a
 * LorvaViaCheckController.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

public class LorvaViaCheckActivity extends LorvaViaActivity<LorvaViaCheckController>
{
    /**
     * No extras are passed, so the controller starts from the given saved state alone.
     */
    public static void startDepositCheckActivity( Context ctx ) {
        ctx.startActivity(new Intent( ctx, LorvaViaCheckActivity.class));
    }

    @Override
    public LorvaViaCheckController createController( Bundle savedInstanceState, LorvaViaActivity activity, int theme ) {
        return new LorvaViaCheckController( savedInstanceState, activity, theme );
    }
}
