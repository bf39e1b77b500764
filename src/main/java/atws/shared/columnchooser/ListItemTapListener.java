/*
 * Turns raw touches on a view into list-item taps. ACTION_DOWN records a start point, and an
 * ACTION_MOVE that drifts 10 or more units on either axis cancels it by resetting the start to -1.
 * An ACTION_UP still within range then reports the tap through onItemTapped, with the enclosing
 * ListView and the item position. onTouch returns true for every event, consuming all touches on
 * the view.
 */
package atws.shared.columnchooser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class ListItemTapListener implements View.OnTouchListener {
    /**
     * A value of -1 on both coordinates means no touch is in progress; hasStart tests for it.
     */
    public float startX = -1.0F;
    public float startY = -1.0F;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (hasStart() && !isNear(event)) {
                    startX = -1;
                    startY = -1;
                }
                break;
            // The start point is not cleared here; the next ACTION_DOWN overwrites it.
            case MotionEvent.ACTION_UP:
                if (isTap(event)) {
                    notifyItemTapped(v);
                }
                break;
        }
        return true;
    }

    /**
     * Called only with a position other than ListView.INVALID_POSITION.
     */
    public abstract void onItemTapped(ListView listView, int position);

    public final boolean isTap(MotionEvent event) {
        return hasStart() && isNear(event);
    }

    // A touch that stays within 10 units of its start point still counts as a tap
    public final boolean isNear(float x, float y) {
        return Math.abs(x - startX) < 10.0F && Math.abs(y - startY) < 10.0F;
    }

    public final boolean isNear(MotionEvent ev) {
        return isNear(ev.getX(), ev.getY());
    }

    public final boolean hasStart() {
        return startX != -1 && startY != -1;
    }

    /**
     * Walks up the parents until one is a ListView; if none is found before a parent that is null
     * or not a ViewGroup, nothing is reported.
     */
    public final void notifyItemTapped(View view) {
        if (!(view.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return;
        }

        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int position = listView.getPositionForView(view);

            if (position != ListView.INVALID_POSITION) {
                onItemTapped(listView, position);
            }
        } else {
            notifyItemTapped(parent);
        }
    }
}
