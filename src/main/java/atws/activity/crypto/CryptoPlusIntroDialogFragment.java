/*
 * Builds the Crypto Plus introduction dialog: a close button, a paper-trading label in place of
 * the header, a theme-specific icon and an accent-colored paragraph. Its get-started button
 * dismisses the dialog and starts a crypto SSO flow in the internal browser. Unlike the crypto
 * intro dialog, it does no home page navigation.
 */
package atws.activity.crypto;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.Control;

import app.ids.AttrIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

public class CryptoPlusIntroDialogFragment extends FeatureIntroDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutIds2.crypto_plus_intro_dialog, container, false);

        // Close only dismisses; no other action follows.
        contentView.findViewById(ViewIds.close_button).setOnClickListener(view -> {
            dismiss();
        });

        // In paper trading a label is shown and the header is hidden.
        if (Control.isPaperTrading()) {
            final TextView paperText = (TextView) contentView.findViewById(ViewIds.paper_trading_label);

            paperText.setVisibility(View.VISIBLE);
            paperText.setText(Control.getPaperTradingLabel());

            contentView.findViewById(ViewIds.header).setVisibility(View.GONE);
        }

        View getStartedButton = contentView.findViewById(ViewIds.get_started_button);
        ImageView icon = (ImageView) contentView.findViewById(ViewIds.icon);

        final FragmentActivity activity = getActivity();
        // The dark or light icon is chosen from the activity's current theme each time the view is
        // created.
        icon.setImageDrawable(AppCompatResources.getDrawable(activity, ThemeUtils.isDarkTheme(activity)
                ? DrawableIds.crypto_plus_icon_dark
                : DrawableIds.crypto_plus_icon_light));

        TextView paragraph = (TextView) contentView.findViewById(ViewIds.paragraph);
        String mainText = AndroidResources.getString(StringIds.crypto_plus_main_text);
        String suggestionText = AndroidResources.getString(StringIds.crypto_plus_suggestion);
        // The main text and the suggestion are joined with one space, and the span runs from 0 to
        // the full length, so the whole paragraph takes the accent color, not just the suggestion.
        SpannableString text = new SpannableString(mainText + " " + suggestionText);
        text.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(activity, AttrIds.accent_color)), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        paragraph.setText(text);
        getStartedButton.setOnClickListener((View v) -> {
            dismiss();
            // The dialog is dismissed first, then SSO starts using the clicked view's context.
            SsoAuthenticator.launchSso(v.getContext(), SsoAction.crypto, SsoActionBrowserType.INTERNAL);
        });

        return contentView;
    }
}
