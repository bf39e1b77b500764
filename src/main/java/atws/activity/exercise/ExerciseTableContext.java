package atws.activity.exercise;

/**
 * The table of options that can be exercised, as an option exercise adapter shows it.
 */
public interface ExerciseTableContext {
}
