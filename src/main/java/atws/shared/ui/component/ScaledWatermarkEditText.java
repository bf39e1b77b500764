/*
 * An edit text that adjusts its text size while it is empty, based on its hint and width, and
 * keeps a remembered original size for when it holds text. onMeasure does the work before the
 * normal measure; focus and text changes call requestLayout so a new measure pass runs after each
 * of them.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import atws.shared.util.BaseUIUtil;

public class ScaledWatermarkEditText extends AppCompatEditText {
	private float m_minTextSizeDip = 7.0f;
	private float m_textSize;

	public ScaledWatermarkEditText(Context context) {
		super(context);
	}

	@Override	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		requestLayout();
	}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // The first measure records the paint's starting size. Each later measure resets the paint
       // to that size first, so any change made for the hint in an earlier pass is undone before
       // this one.
       if( m_textSize == 0.0f )
           m_textSize = getPaint().getTextSize();
       else {
           getPaint().setTextSize(m_textSize);
       }

	    if( getText().length() == 0 ) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Skipped in the layout editor preview. The width given to
            // BaseUIUtil.measureTextScaled is the spec size minus horizontal padding, together
            // with the hint and the 7 dip minimum.
            if (!isInEditMode()) {
                width -= getPaddingLeft() + getPaddingRight();
                BaseUIUtil.measureTextScaled(this, getHint(), width, m_minTextSizeDip);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  @Override public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    requestLayout();
  }

  public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
