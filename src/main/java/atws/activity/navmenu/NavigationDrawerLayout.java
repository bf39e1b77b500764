/*
 * A DrawerLayout that catches an IllegalArgumentException thrown while handling a touch event and
 * logs it, instead of letting it escape from onTouchEvent.
 */
package atws.activity.navmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import utils.CommonUtils2;

public class NavigationDrawerLayout extends DrawerLayout {
    public NavigationDrawerLayout(Context context) {
        super(context);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            CommonUtils2.logErrorWithCause("Unhandled event caused exception under the hood of DrawerLayout", ex);
        }
        // Reached only after the exception; false tells the view system the event was not
        // consumed.
        return false;
    }
}
