/*
 * Image view that keeps a checked flag and shows it in two places: the drawable state and
 * accessibility. setChecked changes the flag only when it differs, then refreshes the drawable
 * state and sends an accessibility event. The refresh goes through onCreateDrawableState, which
 * merges state_checked so state-list drawables can pick a checked image. The accessibility
 * delegate installed in the constructor reports the same flag to accessibility services.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * {@link AppCompatImageView} that implements {@link Checkable}.
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {
    /**
     * State merged into the drawable state while checked; its length is the extra space reserved
     * for it.
     */
    private static final int[] DRAWABLE_STATE_CHECKED = { android.R.attr.state_checked };

    private boolean mChecked;
    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        // Uses the image-button style attribute as the default, so instances built from XML are
        // styled like image buttons.
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Plain image views do not report themselves as checkable, so this delegate adds the
        // checkable flag and the current checked value to events and node info.
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, android.view.accessibility.AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setChecked(isChecked());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isChecked());
            }
        });
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (mChecked) {
            // Reserves room for the checked state on top of the caller's extra space;
            // mergeDrawableStates writes into that free space, so a smaller array would have no
            // slot for it.
            final int[] drawableState = super.onCreateDrawableState(extraSpace +
                    DRAWABLE_STATE_CHECKED.length);
            mergeDrawableStates(drawableState, DRAWABLE_STATE_CHECKED);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    /**
     * Changes the checked state of this image view.
     *
     * @param checked true to check the image, false to uncheck it
     */
    @Override
    public void setChecked(boolean checked) {
        // Skips the refresh and the accessibility event when the value does not change.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    /**
     * Inverts the flag through setChecked, so the drawable and accessibility updates apply here
     * too.
     */
    public void toggle() {
        setChecked(!mChecked);
    }

}
