/*
 * Builds a help screen about second factor authentication devices in one of two layouts, chosen by
 * AllowedFeatures.isImpact. Both layouts reveal the two-phones image unless
 * AllowedFeatures.isGlobalTrader is true, and both fill their texts from joined string resources.
 * The Impact layout also replaces a {0} tag in two lines with a tinted inline icon, using two
 * replaceWithIcon overloads. The overload taking a resource id loads the string and hands it to
 * the overload taking text, which builds the span.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.resources.AndroidResources;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;

/**
 * Shows information about second factor authentication devices.
 */
public class LorvaViaSecondAuthHelpFragment extends LorvaViaBaseFragment {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return AllowedFeatures.isImpact() ? createImpactView(inflater, container) : createTwsView(inflater, container);

    }

    private View createImpactView(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.impact_lorvavia_second_auth_help_fragment, container, false);
        initTwoPhonesImageView(content, R.id.twoPhones);
        // Taken from the dialog text size dimension and used as both the width and the height of
        // each inline icon, in pixels.
        int dp32 = AndroidResources.getDimensionPixels(R.dimen.dialog_text_size);
        // Icons are tinted with the theme's primary text colour so they match the surrounding
        // text.
        ColorStateList tint = ColorStateList.valueOf(BaseUIUtil.getColorAttr(content, android.R.attr.textColorPrimary));

        TextView help1 = content.findViewById(R.id.help1);
        String str1 = AndroidResources.getJoinedString(R.string.IMPACT_IBKEY_SECOND_AUTH_HELP1_1_0_b, "${mobileTws}");
        help1.setText(str1);
        TextView help1_1_1 = content.findViewById(R.id.help1_1_1);
        CharSequence str1_1_1 = replaceWithIcon(content.getContext(), R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_1, "{0}", R.drawable.ic_impact_account_2, tint, dp32);
        help1_1_1.setText(str1_1_1);
        TextView help1_1_2 = content.findViewById(R.id.help1_1_2);
        String str1_1_2 = AndroidResources.getJoinedString(R.string.IMPACT_LORVAVIA_SECOND_AUTH_HELP1_1_2, "${keyApp}");
        // Placeholders in the joined string are resolved first; the {0} tag is then found in the
        // result and covered by the icon.
        CharSequence help1_1_2Text = replaceWithIcon(content.getContext(), str1_1_2, "{0}", R.drawable.tws_toolbar_navigation_up, tint, dp32);
        help1_1_2.setText(help1_1_2Text);

        return content;
    }

    private View createTwsView(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.lorvavia_second_auth_help_fragment, container, false);
        initTwoPhonesImageView(content, R.id.twoPhones);

        TextView help = content.findViewById(R.id.help);
        String str = AndroidResources.getJoinedString(R.string.IB_KEY_CAN_ONLY_BE_ENABLED_ON_ONE_DEVICE, "${keyApp}");
        help.setText(str);

        TextView help1 = content.findViewById(R.id.help1);
        String str1 = AndroidResources.getJoinedString(R.string.IB_KEY_SECOND_AUTH_HELP1, "${mobileTws}");
        help1.setText(str1);

        TextView help2 = content.findViewById(R.id.help2);
        String str2 = AndroidResources.getJoinedString(R.string.IB_KEY_SECOND_AUTH_HELP2_2, "${keyApp}");
        help2.setText(str2);

        return content;
    }

    private void initTwoPhonesImageView(View parent, int twoPhoneId) {
        // The two phones image is shown only outside TWS GT
        boolean isTwsGt = AllowedFeatures.isGlobalTrader();
        // The view is only ever made visible here, never hidden, so in GT mode the layout's own
        // visibility applies.
        if (!isTwsGt) {
            View twoPhones = parent.findViewById(twoPhoneId);
            twoPhones.setVisibility(View.VISIBLE);
        }
    }

    private CharSequence replaceWithIcon(Context ctx, int stringRes, String iconTag, int drawableRes, ColorStateList tint, int iconSize) {
        String str = AndroidResources.getString(stringRes);
        return replaceWithIcon(ctx, str, iconTag, drawableRes, tint, iconSize);
    }

    private CharSequence replaceWithIcon(Context ctx, String iconContextText, String iconTag, int drawableRes, ColorStateList tint, int iconSize) {
        Drawable icon = AppCompatResources.getDrawable(ctx, drawableRes);
        // Tint and bounds are set before the span is built because an ImageSpan draws its drawable
        // at the drawable's bounds; without bounds the icon would have zero size.
        icon.setTintList(tint);
        icon.setBounds(0, 0, iconSize, iconSize);
        // Only the first occurrence of the tag is covered.
        int iconTagStart = iconContextText.indexOf(iconTag);
        Spannable spannable = new SpannableString(iconContextText);
        // ALIGN_BASELINE puts the bottom of the icon on the text baseline.
        ImageSpan imageSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE);
        // The span covers the tag's characters. For example, "Tap {0} now" puts the icon over
        // indices 4 to 7, hiding "{0}"; EXCLUSIVE_EXCLUSIVE keeps text inserted at its edges out
        // of the span.
        spannable.setSpan(imageSpan, iconTagStart, iconTagStart + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
