/*
 * Declares what each converter step fragment supplies: which of the four steps it is, a way to
 * reload its data, a title and a toolbar behavior. toolbarExpanded returns null unless a subclass
 * overrides it.
 */
package atws.impact.converter;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentActivity;
import atws.shared.activity.base.BaseSubscription;

public abstract class ImpactConverterBaseFragment extends BaseFragment<BaseSubscription<?>> {

    public abstract Type type();

    public abstract void refreshData();

    public abstract String title();

    public abstract BaseFragmentActivity.ToolbarBehavior toolbarBehavior();

    public Boolean toolbarExpanded() {
        return null;
    }

    public enum Type {FROM, TO, CONVERT, POST}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
