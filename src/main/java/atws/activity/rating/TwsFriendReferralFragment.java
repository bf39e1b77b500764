/*
 * Builds the friend-referral screen and fills in its variable text. createFragment puts fixed
 * layouts, a drawable, a title and a bulleted description into the argument bundle through
 * createBundle. setupDisclaimerTextView formats the disclaimer from a built account-form URL and
 * an FAQ path, then renders it as HTML. updateReferralLinkInUi shows the referral link on a button
 * with a tinted copy icon after it. iconSpan uses getActivity, so it needs the fragment to be
 * attached.
 */
package atws.activity.rating;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

import app.resources.AndroidResources;

public class TwsFriendReferralFragment extends FriendReferralFragment {

    /**
     * These query parts are joined onto BASE_URL in setupDisclaimerTextView, and the lang value is
     * added there at call time.
     */
    private static final String BASE_URL = "https://registration.example/Universal/servlet/Registration_v2.formSampleView";
    private static final String FORMDB_PARAM = "formdb";
    private static final String FORMDB_VALUE = "4051";
    private static final String PREFERRED_FORMAT_PARAM = "preferredFormat";
    private static final String PREFERRED_FORMAT_VALUE = "pdf";
    private static final String LANG_PARAM = "lang";

    /**
     * The description is built here from the passed Resources before the fragment exists, so it
     * uses static string lookup rather than the fragment's context.
     */
    public static TwsFriendReferralFragment createFragment(int referralVariant, Resources res) {
        TwsFriendReferralFragment fragment = new TwsFriendReferralFragment();
        fragment.setArguments(createBundle(referralVariant,
                R.layout.friend_referral_description_2,
                R.layout.friend_referral_actions_2,
                R.drawable.friend_referral,
                R.string.FRIEND_REFERRAL_2_DESCRIPTION_TITLE,
                descriptionContent(res),
                false));
        return fragment;
    }

    /**
     * Joins the three description strings with newlines and gives each string its own BulletSpan.
     */
    private static CharSequence descriptionContent(Resources res) {
        int gap = res.getDimensionPixelSize(R.dimen.general_gap);
        // The bullet gap is four pixels less than the general gap, so a general_gap of 16 px
        // leaves 12 px between each bullet and its text.
        int smallGap = gap - 4;

        CharSequence[] items = new CharSequence[] {
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_1),
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_2),
                AndroidResources.getString(R.string.FRIEND_REFERRAL_2_DESCRIPTION_3)
        };

        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (CharSequence item : items) {
            // The newline goes only between items, and it is appended before start is measured, so
            // it never falls inside a bullet span.
            if (builder.length() != 0) {
                builder.append("\n");
            }
            int start = builder.length();
            // If the first item has 10 chars, the newline takes the builder to 11, and a second
            // item of 8 chars spans 11 to 19.
            int end = start + item.length();
            builder.append(item);
            // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the next newline, from
            // widening this bullet.
            builder.setSpan(new BulletSpan(smallGap), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    private ImageSpan iconSpan(TextView textView, int iconId, int colorAttr) {
        FragmentActivity context = getActivity();
        Drawable drawable = AppCompatResources.getDrawable(context, iconId);

        int color = BaseUIUtil.getThemeColor(context, colorAttr);
        DrawableCompat.setTint(drawable, color);

        // ImageSpan draws the drawable at its bounds, so the icon is set to a square the size of
        // the text. A 42.7 px text size truncates to a 42x42 icon.
        int textSize = (int) textView.getTextSize();
        drawable.setBounds(0, 0, textSize, textSize);

        return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    @Override
    public void initShareButtons(View root, int referralVariant, boolean isShareAvailable) {
        // Each button pair gets an action code (1, 2, 8) plus the variant and availability flag,
        // and initShareAction handles the rest.
        initShareAction(root, R.id.smsImageButton, R.id.smsButton, 1, referralVariant, isShareAvailable);
        initShareAction(root, R.id.emailImageButton, R.id.emailButton, 2, referralVariant, isShareAvailable);
        initShareAction(root, R.id.shareImageButton, R.id.shareButton, 8, referralVariant, isShareAvailable);
    }

    @Override
    public void setupDisclaimerTextView(TextView disclaimerTextView) {
        // Uri.Builder encodes each query value, so the language from LoginState is appended as-is.
        Uri openAccountUrl = Uri.parse(BASE_URL)
                .buildUpon()
                .appendQueryParameter(FORMDB_PARAM, FORMDB_VALUE)
                .appendQueryParameter(PREFERRED_FORMAT_PARAM, PREFERRED_FORMAT_VALUE)
                .appendQueryParameter(LANG_PARAM, LoginState.getLanguage())
                .build();
        Spanned disclaimerSpan = Html.fromHtml(
                AndroidResources.getFormattedString(R.string.FRIEND_REFERRAL_2_DISCLAIMER,
                        openAccountUrl.toString(),
                        MobileTool.FAQ.url() + "/refer_a_friend")
        );
        disclaimerTextView.setText(disclaimerSpan);
    }

    @Override
    public void updateReferralLinkInUi(String value) {
        findViewById(R.id.urlButtonTitle).setVisibility(View.VISIBLE);
        Button urlButton = (Button) findViewById(R.id.urlButton);
        urlButton.setVisibility(View.VISIBLE);

        ImageSpan iconSpan = iconSpan(urlButton, R.drawable.copy, R.attr.colorAccent);

        // Two spaces are appended and the icon replaces only the last one, leaving one space as a
        // gap. For "abc", the string has length 5 and the span covers 4 to 5.
        SpannableString spannable = new SpannableString(value + "  ");
        spannable.setSpan(iconSpan, spannable.length() - 1, spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        urlButton.setText(spannable);
        // A click on the link button reports action 4 to onButtonClicked.
        urlButton.setOnClickListener(v -> onButtonClicked(4));
    }
}
