package filters;

import android.text.LoginFilter;

/**
 * Lets only letters and digits into the field; any other typed or pasted character is dropped.
 */
public class AlphaNumericInputFilter extends LoginFilter.UsernameFilterGeneric {

    @Override
    public boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c);
    }
}
