/*
 * Edit text that lets a caller react to the back key before the input method consumes it, through
 * a single replaceable Runnable.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EnhancedEditText extends AppCompatEditText {

    private Runnable m_onBackPressedCallback;

    public void onBackPressedCallback(Runnable onBackPressedCallback) {
        m_onBackPressedCallback = onBackPressedCallback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release triggers the callback, so one back press runs it once. The event is
        // then dispatched normally and that result is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && m_onBackPressedCallback != null) {
            m_onBackPressedCallback.run();
        }
        return super.dispatchKeyEvent(event);
    }

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
