/*
 * Web-app fragment for the impact list: it uses a fixed logger name and an empty title, and its
 * onDestroyView only delegates to the base class.
 */
package atws.impact.list;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;

public final class ImpactListWebAppFragment extends ImpLensWebAppFragment<r2.ImpLensSubscription> {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String loggerName() {
        return "ImpactListWebAppFragment";
    }

    @Override
    public String getTitle() {
        return "";
    }
}
