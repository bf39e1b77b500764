/*
 * A single study value with an optional error text. get() returns a new instance with the same
 * value and error.
 */
package history;

import utils.Provider;

public class StudyPoint implements Provider<StudyPoint> {
    public final long value;

    public String error;

    public StudyPoint(long value, String error) {
        this.value = value;
        this.error = error;
    }

    @Override
    public StudyPoint get() {
        return new StudyPoint(value, error);
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "StudyPoint [v=" + value + ", err=" + error + "]";
    }
}
