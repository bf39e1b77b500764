package atws.activity.exercise;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The option exercise screen: one fragment, which each flavour of the app creates.
 */
public abstract class OptionExerciseActivity<F extends BaseActivityDelegate> extends BaseSingleFragmentActivity<F> {
}
