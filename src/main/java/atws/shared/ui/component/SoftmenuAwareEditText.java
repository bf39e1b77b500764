/*
 * An edit text that tells an optional SoftmenuListener when its input goes away and when it is
 * touched. onHidden fires on release of the back key, before the input method handles the key, and
 * whenever the field loses focus. onTouchUp fires on a touch release only when
 * BaseUIUtil.hasSoftKeyboard reports false. Every constructor runs init to install both handlers,
 * and the listener can be set or swapped at any time.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.util.BaseUIUtil;

public class SoftmenuAwareEditText extends ScaledWatermarkEditText {

  /**
   * Gives onHidden an empty body, so a subclass only has to implement onTouchUp.
   */
  public static abstract class EmptySoftmenuListener implements SoftmenuListener {
    @Override public void onHidden() {
      // empty
    }
  }

  public interface SoftmenuListener {
    void onHidden();

    void onTouchUp();
  }

  /**
   * Null until softmenuListener is called; every callback site checks for null first.
   */
  private SoftmenuListener m_softmenuListener;

  @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Fires only on release of the back key, so onHidden is called once per back press.
    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) && m_softmenuListener != null) {
      m_softmenuListener.onHidden();
    }
    return super.onKeyPreIme(keyCode, event);
  }

  public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SoftmenuAwareEditText(Context context) {
    super(context);
    init();
  }

  private void init() {
    setOnTouchListener(new OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        if (m_softmenuListener != null) {
          if ((!BaseUIUtil.hasSoftKeyboard(getContext()) && event.getAction() == MotionEvent.ACTION_UP)) {
            m_softmenuListener.onTouchUp();
          }
        }

        // Returning false leaves the touch unconsumed, so normal focus and cursor handling still
        // run.
        return false;
      }
    });

    setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && m_softmenuListener != null)
          m_softmenuListener.onHidden();
      }
    });
  }

  /**
   * Passing null stops all callbacks without removing the installed handlers.
   */
  public void softmenuListener(SoftmenuListener softmenuListener) {
    m_softmenuListener = softmenuListener;
  }
}
