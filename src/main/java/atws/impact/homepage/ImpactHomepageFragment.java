/*
 * Concrete Impact homepage that adds the root-screen title layout and a fixed logger name to the
 * shared Impact homepage behavior.
 */
package atws.impact.homepage;

import atws.app.R;

public final class ImpactHomepageFragment extends BaseImpactHomepageFragment {
    @Override
    public int getTitleView() {
        return R.layout.root_screen_title;
    }

    @Override
    public String loggerName() {
        return "ImpactHomepageFragment";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
