/*
 * Text view that underlines its text while pressed and opens a stored URL on release, handling its
 * own touches through an OnTouchListener registered on itself.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.text.CommonUtils2;

public class UnderlineOnPressTextView extends AppCompatTextView implements View.OnTouchListener {
    private String m_url;

    public UnderlineOnPressTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    private void setUnderline(boolean underline) {
        getPaint().setUnderlineText(underline);
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for down and up consumes them, so the TextView's own onTouchEvent does
        // not receive these events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setUnderline(true);
                return true;
            case MotionEvent.ACTION_UP:
                setUnderline(false);
                // The URL is opened only when isNotEmpty returns true for it.
                if (CommonUtils2.isNotEmpty(m_url)) {
                    UrlOpener.openUrl(v.getContext(), m_url);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel removes the underline and falls through to default, returning false
                // without opening the URL.
                setUnderline(false);
            default:
                return false;
        }
    }

    public void setUrl(String s) {
        m_url = s;
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnderlineOnPressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
