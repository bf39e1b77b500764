package atws.activity.exercise;

import atws.activity.portfolio.BaseOptionsListFragment;
import atws.shared.activity.base.BaseSubscription;

/**
 * The list of options that can be exercised.
 */
public class OptionExerciseListFragment extends BaseOptionsListFragment<OptionExerciseSubscription> {

    @Override
    public OptionExerciseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // The adapter makes the model and hands it to the subscription.
        return new OptionExerciseSubscription(null, key);
    }
}
