/*
 * Bottom-sheet dialog that shows an HTML-formatted content text. The raw HTML string is the source
 * of truth and is saved to and restored from instance state. The styled Spanned form is parsed
 * lazily and cached, and setContent pushes the new text to the view when one exists.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

public class LorvaViaCheckLimitFragment extends TwsBottomSheetDialogFragment {

    private static final String CONTENT = "LorvaViaCheckLimitFragment.content";

    private Spanned m_contentTextStyled;
    private String m_contentTextRaw;

    private TextView m_contentTV;

    private CharSequence getContentTextStyled() {
        // The HTML is parsed at most once per raw value, and a null raw text yields a null styled
        // text.
        if (m_contentTextStyled == null && m_contentTextRaw != null) {
            m_contentTextStyled = Html.fromHtml(m_contentTextRaw);
        }
        return m_contentTextStyled;
    }

    private void setContentTextRaw(String text) {
        m_contentTextRaw = text;
        // Clearing the cache forces the next getContentTextStyled call to parse the new raw text.
        m_contentTextStyled = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only restored state sets the content here, so a fresh instance depends on setContent
            // being called.
            setContentTextRaw(savedInstanceState.getString(CONTENT));
        }
    }

    @Nullable
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_check_limit_dialog, container, false);

        m_contentTV = view.findViewById(R.id.contentTextView);
        m_contentTV.setText(getContentTextStyled());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view reference null, setContent only stores the text until the next view
        // creation.
        m_contentTV = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTENT, m_contentTextRaw);
    }

    public void setContent(String text) {
        setContentTextRaw(text);
        if (m_contentTV != null) {
            m_contentTV.setText(getContentTextStyled());
        }
    }
}
