package utils;

import text.TextHelper;

public class StringPair extends PairData<String, String> {

    public StringPair(String valOne, String valTwo) {
        super(valOne, valTwo);
    }

    public boolean isComplete() {
        return TextHelper.isNotEmptyText(valOne) && TextHelper.isNotEmptyText(valTwo);
    }

    public static boolean isCompletePair(StringPair params) {
        return params != null && params.isComplete();
    }
}
