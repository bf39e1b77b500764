/*
 * Text view that shows a brand label built from a string resource and two placeholder tokens, and
 * hides itself when Control.isOem() is true. Every constructor calls init, so text and visibility
 * are fixed at creation and are not checked again later.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ids.StringIds;

import app.resources.AndroidResources;

import control.Control;

/**
 * Label that shows the brand text; hidden for OEM builds.
 */
public class ImpactBrandLabelView extends AppCompatTextView {

    public ImpactBrandLabelView(Context context) {
        super(context);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        String names = AndroidResources.getJoinedString(StringIds.impact_brand_label,
                "${mobileTws}", "${companyNameLong}");

        setText(names);

        boolean hideBrandLabelForOem = Control.isOem();

        // Visibility is decided only here.
        setVisibility(hideBrandLabelForOem ? GONE : VISIBLE);
    }
}
