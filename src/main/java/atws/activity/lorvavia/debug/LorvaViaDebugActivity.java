/*
 * A debug screen activity whose only added behaviour is building a LorvaViaDebugController with
 * the state, activity and theme it receives.
 */
package atws.activity.lorvavia.debug;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;

public class LorvaViaDebugActivity  extends LorvaViaActivity<LorvaViaDebugController>
{
    @Override
    public LorvaViaDebugController createController( Bundle savedInstanceState, LorvaViaActivity activity, int theme ) {
        return new LorvaViaDebugController( savedInstanceState, activity, theme );
    }
}
