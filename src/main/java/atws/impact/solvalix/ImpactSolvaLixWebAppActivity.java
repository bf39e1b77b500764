/*
 * Starts the SolvaLix web app inside the Impact lens activity. The start intent carries no extras,
 * and createFragment builds the container fragment with whatever extras the intent holds as its
 * arguments.
 */
package atws.impact.solvalix;

import android.content.Context;
import android.content.Intent;

import atws.impact.lens.imp.ImpactImpLensWebAppActivity;

public class ImpactSolvaLixWebAppActivity extends ImpactImpLensWebAppActivity<ImpactSolvaLixContainerFragment> {
    public static Intent getStartIntent(Context context) {
        return new Intent(context, ImpactSolvaLixWebAppActivity.class);
    }

    @Override
    public ImpactSolvaLixContainerFragment createFragment() {
        ImpactSolvaLixContainerFragment fragment = new ImpactSolvaLixContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
