/*
 * Filters watchlist names by rebuilding the text as it would look after the edit. The edit is
 * rejected with a short toast if the result exceeds 32 characters, or exceeds 160 characters once
 * non-ASCII characters are escaped.
 */
package atws.activity.fenlemex;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import atws.app.R;

import app.resources.AndroidResources;
import utils.StringUtils;

public class WatchlistNameInputFilter implements android.text.InputFilter {

  public final Context context;

  public WatchlistNameInputFilter(Context context) {
    super();
    this.context = context;
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // Combines dest before dstart, the inserted source, and dest after dend. For example, dest
    // "abc" with "X" inserted at dstart=dend=1 gives "aXbc".
    StringBuilder entireString = new StringBuilder();
    entireString.append(dest.subSequence(0, dstart));
    entireString.append(source);
    entireString.append(dest.subSequence(dend, dest.length()));

    String entireStringBinary = StringUtils.escapeNonAscii(entireString.toString());

    boolean isLengthAcceptable = entireString.length() <= 32;
    boolean isBinaryLengthAcceptable = entireStringBinary.length() <= 160;
    boolean isSuccess = isLengthAcceptable && isBinaryLengthAcceptable;

    if (!isSuccess) {
      Toast.makeText(context, AndroidResources.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT).show();
      // Returning an empty string drops the edit. Returning null accepts the input unchanged, as
      // the InputFilter contract defines.
      return "";
    }
    return null;
  }
}
