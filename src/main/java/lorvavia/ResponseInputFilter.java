package lorvavia;

import android.text.LoginFilter;

/**
 * Lets only letters, digits and spaces into a second factor response field; any other typed or
 * pasted character is dropped.
 */
public class ResponseInputFilter extends LoginFilter.UsernameFilterGeneric {

    @Override
    public boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == ' ';
    }
}
