package atws.activity.exercise;

import atws.activity.base.BaseActivity;
import atws.activity.portfolio.BasePortfolioSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;

import app.contract3.ComboContract;

import portfoliodata.ItemInfo;

/**
 * Subscription of the option exercise list; its model is the one the list's adapter makes when
 * none is given.
 */
public class OptionExerciseSubscription extends BasePortfolioSubscription<BaseActivity, ExerciseModel> {

    public OptionExerciseSubscription(ExerciseModel model, BaseSubscription.SubscriptionKey key) {
        super(model, key);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseSubscription";
    }

    @Override
    public KeyedSubscriber<BaseActivity, ComboContract, ItemInfo> buildHelper() {
        return new ExpandedRowSubscription<BaseActivity>(this);
    }
}
