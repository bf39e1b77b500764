package atws.activity.exercise;

/**
 * The option exercise screen that shows the list of options to exercise.
 */
public class OptionExerciseListActivity extends OptionExerciseActivity<OptionExerciseListFragment> {

    @Override
    public OptionExerciseListFragment createFragment() {
        return new OptionExerciseListFragment();
    }
}
