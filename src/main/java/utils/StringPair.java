/*
 * A pair of strings that counts as complete only when both values are non-empty. isCompletePair
 * returns false for null.
 */
package utils;


public class StringPair extends PairData<String, String> {

    public StringPair(String valOne, String valTwo) {
        super(valOne, valTwo);
    }

    public boolean isComplete() {
        return CommonUtils2.isNotEmpty(valOne) && CommonUtils2.isNotEmpty(valTwo);
    }

    public static boolean isCompletePair(StringPair params) {
        return params != null && params.isComplete();
    }
}
