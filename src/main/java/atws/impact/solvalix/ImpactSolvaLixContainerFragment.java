package atws.impact.solvalix;

import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppFragment;
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public class ImpactSolvaLixContainerFragment extends ImpactContainerForWebAppWithAccountSelector<SolvaLixWebAppFragment> {
    @Override
    public SolvaLixWebAppFragment createChildWebAppFragment() {
        // The activity's intent extras, set as this fragment's arguments, are handed on unchanged
        // to the SolvaLix web app child.
        return SolvaLixWebAppFragment.getSolvaLixFragmentInstance(getArguments());
    }
}
