/*
 * Hosts the option expiration list as the exercise screen. It turns off the trade launchpad, uses
 * a title layout with feedback, FAQ and back controls, and passes the launching intent's extras to
 * the fragment as its arguments.
 */
package atws.impact.options.exercise;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.exercise.OptionExerciseActivity;
import atws.app.R;
import atws.impact.options.ImpactOptionExpirationListFragment;

/**
 * Option exercise activity for Impact.
 */
public final class ImpactOptionExerciseActivity extends OptionExerciseActivity<ImpactOptionExpirationListFragment> {

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_feedback_faq_back;
    }

    @Override
    public ImpactOptionExpirationListFragment createFragment() {
        ImpactOptionExpirationListFragment exerciseFragment = new ImpactOptionExpirationListFragment();
        Intent intent = getIntent();
        // A missing intent gives the fragment null arguments instead of failing on getExtras.
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        exerciseFragment.setArguments(extras);
        return exerciseFragment;
    }
}
