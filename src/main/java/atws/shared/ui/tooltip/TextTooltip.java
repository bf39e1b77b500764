/*
 * Builds a tooltip whose content view carries a title, a body text and optionally an icon, with a
 * highlight drawable picked from the highlight mode. The constructors chain from the icon form to
 * the short form to the full form. The full form hands the highlight drawable and arrow colors to
 * the Tooltip base, then fills whichever title, text and dismiss-button views the inflated layout
 * contains. getAnchorRect feeds the base class's placement: it squares the anchor's on-screen
 * bounds for circular highlights and stretches them by two arrow sizes toward the tooltip.
 * createContentView adds elevation to the base inflation.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.ids.AttrIds;
import app.ids.DimenIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ViewIds;

/**
 * Tooltip showing a title and a body text, optionally with an icon.
 */
public class TextTooltip extends Tooltip {

    /**
     * Delegates to the short constructor and then shows the icon. Unlike the title and text
     * lookups, this lookup is not null-checked, so the standard text tooltip layout must contain
     * an ImageView with the icon id.
     */
    public TextTooltip(Context context,
                       int iconRes,
                       final String title,
                       final String bodyText,
                       int gravity,
                       HighlightMode highlightMode,
                       TooltipType type,
                       boolean touchDismissible) {

        this(context, title, bodyText, gravity, highlightMode, type, touchDismissible);
        final ImageView icon = (ImageView) getContentView().findViewById(ViewIds.icon);
        icon.setImageResource(iconRes);
        icon.setVisibility(View.VISIBLE);
    }

    public enum HighlightMode {
        CIRCULAR, RECTANGULAR, NONE
    }

    /**
     * Assigned only after the super constructor returns. getAnchorRect runs later, from display or
     * reposition, so it always sees the final value.
     */
    public final HighlightMode highlightMode;

    /**
     * Uses the standard text tooltip layout and the theme's tooltip color for the arrow, with no
     * formatted body and no arrow stroke.
     */
    public TextTooltip(Context context, String title, String bodyText, int gravity, HighlightMode highlightMode, TooltipType type, boolean touchDismissible) {

        this(context, title, bodyText, null, gravity, highlightMode, type, LayoutIds.textTooltip, BaseUIUtil.getThemeColor(context, AttrIds.tooltipColor), null, touchDismissible);
    }

    public TextTooltip(Context context, String title, String bodyText, Spanned formattedBodyText,
                       int gravity, HighlightMode highlightMode,
                       TooltipType type,
                       int layout, int arrowColor, Integer arrowStrokeColor, boolean touchDismissible) {

        // NONE passes a null background, so createIconView leaves the bubble's highlight image as
        // inflated. CIRCULAR and RECTANGULAR each pass their own drawable. fullWidth is always
        // false for text tooltips.
        super(context,
                layout,
                (highlightMode == HighlightMode.NONE ? null : AndroidResources.getDrawable(highlightMode == HighlightMode.CIRCULAR ? DrawableIds.circularHighlight : DrawableIds.rectangularHighlight)),
                arrowColor,
                gravity,
                false,
                type,
                touchDismissible,
                arrowStrokeColor);

        this.highlightMode = highlightMode;

        // Title and text views are optional in the layout, and a missing one is simply skipped.
        // This lets layouts without a title reuse this constructor.
        final TextView titleView = (TextView) getContentView().findViewById(ViewIds.title);
        if (titleView != null) {
            titleView.setText(title);
        }

        final TextView textView = (TextView) getContentView().findViewById(ViewIds.text);
        if (textView != null) {
            // A non-null spanned body takes precedence over the plain body. The factory relies on
            // this by passing null as the plain text together with a spanned one.
            if (formattedBodyText != null) {
                textView.setText(formattedBodyText);
            } else {
                textView.setText(bodyText);
            }
        }

        final View dismissBtn = getContentView().findViewById(ViewIds.dismissButton);
        if (dismissBtn != null) {
            dismissBtn.setOnClickListener(v -> onDismissClicked(v));
        }

    }

    /**
     * Removes the tooltip through the base dismiss, which also marks its type as shown and runs
     * the dismiss listener.
     */
    private void onDismissClicked(View v) {
        dismiss();
    }

    @Override
    public Rect getAnchorRect(View anchorView) {
        // Starts from the anchor's visible bounds in global coordinates, which the base class
        // compares with the container's global rect.
        Rect rect = new Rect();
        anchorView.getGlobalVisibleRect(rect);

        // Trims the longer side equally so a circular highlight fits a square. For example, 100
        // wide by 60 high gives diff 40, so left grows by 20 and right shrinks by 20, leaving 60
        // by 60. With an odd diff, integer halving leaves one extra pixel.
        if (highlightMode == HighlightMode.CIRCULAR) {
            if (rect.height() > rect.width()) {
                int diff = rect.height() - rect.width();
                rect.top += (diff / 2);
                rect.bottom -= (diff / 2);
            } else if (rect.width() > rect.height()) {
                int diff = rect.width() - rect.height();
                rect.left += (diff / 2);
                rect.right -= (diff / 2);
            }
        }

        // Extends the rect by twice the arrow size on the side facing the content. TOP gravity
        // places the content below the anchor, so bottom grows, while BOTTOM gravity raises the
        // top. Any other vertical gravity leaves the rect unchanged.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                rect.top -= (arrowSize * 2);
                break;
            case Gravity.TOP:
                rect.bottom += (arrowSize * 2);
                break;
        }
        return rect;
    }

    @Override
    public View createContentView(Context context, int layout) {
        // Runs from the base constructor before this class's fields are assigned, so it only uses
        // its arguments.
        View view = super.createContentView(context, layout);
        view.setElevation(AndroidResources.getDimensionPixels(DimenIds.tooltipElevation));
        return view;
    }
}
