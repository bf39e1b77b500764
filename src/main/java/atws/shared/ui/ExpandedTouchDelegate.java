/*
 * Lets a view receive a touch that starts inside a given rectangle and keeps tracking it inside
 * that rectangle grown by the touch slop. A down inside hitRect sets pressed. Later move, up and
 * cancel events go to the delegate view only while pressed. Each forwarded event is moved in place
 * to a point inside or outside the delegate view before it is dispatched.
 */
package atws.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Expand view hit area for touches.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

    public int touchSlop;
    public Rect hitRect;
    public Rect expandedRect;

    public View delegateView;
    /**
     * True from a down inside hitRect until the next up or cancel. It decides whether the
     * following events are forwarded.
     */
    public boolean pressed;

    public ExpandedTouchDelegate( final Rect bounds, View delegateView ) {
        super( bounds, delegateView );

        this.hitRect = bounds;
        touchSlop = ViewConfiguration.get( delegateView.getContext() ).getScaledTouchSlop();
        expandedRect = new Rect( hitRect );
        // Negative insets grow the rect: a hit rect of (10,10,50,50) with a slop of 8 becomes
        // (2,2,58,58).
        expandedRect.inset( -touchSlop, -touchSlop );
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        int x = ( int ) event.getX();
        int y = ( int ) event.getY();
        boolean sendToDelegate = false;
        boolean hit = true;

        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                if( hitRect.contains( x, y ) ) {
                    sendToDelegate = true;
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if( pressed ) {
                    sendToDelegate = true;
                    // After the down, the touch is tested against the grown rect, so a finger may
                    // drift up to the slop past the edge and still count as over the view.
                    hit = expandedRect.contains( x, y );
                    if( event.getAction() == MotionEvent.ACTION_UP ) {
                        pressed = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if( pressed ) {
                    sendToDelegate = true;
                    // ACTION_CANCEL, like ACTION_UP, clears the pressed state.
                    pressed = false;
                }
                break;
            default:
                break;
        }

        boolean handled = false;
        if( sendToDelegate ) {
            if( hit ) {
                // The event's own coordinates are overwritten, putting the touch near the
                // delegate's right edge at half its height so the delegate sees it as over itself.
                event.setLocation( delegateView.getWidth() * 0.99f, delegateView.getHeight() / 2 );
            } else {
                // Outside the delegate view so that it treats the touch as having left it
                event.setLocation( ( -( touchSlop * 2 ) ), -( touchSlop * 2 ) );
            }
            handled = delegateView.dispatchTouchEvent( event );
        }

        // False when nothing was forwarded, for example after a down outside hitRect.
        return handled;
    }
}
