/*
 * Bottom sheet behavior that hides an expanded sheet when a touch goes down outside it and
 * consumes that touch; every other event goes to the standard behavior.
 */
package atws.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AutoCloseBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

  public AutoCloseBottomSheetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && getState() == STATE_EXPANDED) {
      // Raw event coordinates and the global visible rectangle are both in screen space, so they
      // compare directly. Returning true keeps the gesture from reaching views beneath the sheet.
      Rect outRect = new Rect();
      child.getGlobalVisibleRect(outRect);
      if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
        setState(STATE_HIDDEN);
        return true;
      }
    }

    return super.onInterceptTouchEvent(parent, child, event);
  }
}
