/*
 * Builds the crypto introduction dialog and ties it to home page navigation in the hosting
 * activity. onResume switches that activity to its home page. The close and learn-more actions
 * switch it back, while the FAQ action instead scrolls the home page to the crypto watchlist. Each
 * navigation step runs only when the activity implements IHomePageNavigationActivity. The
 * learn-more button is wired later, from a link request made while the view is created.
 */
package atws.activity.crypto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.shared.app.BaseClient;
import atws.shared.msg.FeatureIntroDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.LinksManager;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.util.List;
import java.util.Map;

import app.links.Link;
import app.links.LinksListener;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class CryptoIntroDialogFragment extends FeatureIntroDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(LayoutIds2.crypto_intro_dialog, container, false);
        final FragmentActivity activity = getActivity();

        // Close dismisses the dialog, then asks the activity to undo the home page switch made in
        // onResume.
        contentView.findViewById(ViewIds.close_button).setOnClickListener(view -> {
            dismiss();

            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).switchFragmentBack();
            }
        });

        // In paper trading a label is shown and the header is hidden.
        if (Control.isPaperTrading()) {
            final TextView paperText = (TextView) contentView.findViewById(ViewIds.paper_trading_label);

            paperText.setVisibility(View.VISIBLE);
            paperText.setText(Control.getPaperTradingLabel());

            contentView.findViewById(ViewIds.header).setVisibility(View.GONE);
        }

        final TextView description = (TextView) contentView.findViewById(ViewIds.description);
        // The description is built from a joined string resource together with the
        // ${companyNameShort} placeholder argument.
        String template = AndroidResources.getJoinedString(StringIds.crypto_intro_description, "${companyNameShort}");
        description.setText(template);

        final View faqButton = contentView.findViewById(ViewIds.faq_button);
        // INVISIBLE rather than GONE keeps the button's space in the layout; the button shows only
        // when a home page exists, since its action scrolls that page.
        faqButton.setVisibility(BaseClient.getInstance().hasHomepage() ? View.VISIBLE : View.INVISIBLE);
        faqButton.setOnClickListener(view -> {
            dismiss();

            if (activity instanceof IHomePageNavigationActivity) {
                ((IHomePageNavigationActivity) activity).scrollToHomePageSection(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
            }
        });

        final TextView learnMoreButton = (TextView) contentView.findViewById(ViewIds.learn_more_button);
        // The button is made visible only once the server returns a non-empty list under this key;
        // on error it is left untouched and the reason is logged.
        LinksManager.getInstance().requestLinks("learn_more_crypto", new LinksListener() {
            @Override
            public void onLinks(Map<String, List<Link>> linksMap) {
                // Binding is deferred through runWhenReady instead of touching the view directly
                // in the callback.
                BaseUIUtil.runWhenReady(() -> bindLearnMoreLink(linksMap, learnMoreButton, activity));
            }

            @Override
            public void report(String error) {
                CommonUtils2.logErrorMessage("CryptoIntroDialogFragment: could not get learn_more_crypto link from server, reason: " + error);
            }

            private void bindLearnMoreLink(Map<String, List<Link>> linksMap, TextView linkButton, FragmentActivity activity) {
                final List<Link> links = linksMap.get("learn_more_crypto");
                if (CommonUtils2.isNotEmpty(links)) {
                    // Only the first link in the list is used.
                    final String resolvedUrl = links.get(0).getResolvedUrl();
                    linkButton.setVisibility(View.VISIBLE);
                    linkButton.setOnClickListener(view -> openLink(activity, resolvedUrl, view));
                }
            }

            private void openLink(FragmentActivity activity, String resolvedUrl, View view) {
                if (activity instanceof IHomePageNavigationActivity) {
                    ((IHomePageNavigationActivity) activity).switchFragmentBack();
                }
                BaseUIUtil.openUrl(resolvedUrl);
            }
        });

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the dialog resumes, the activity switches to its home page; the close and
        // learn-more handlers switch it back.
        final FragmentActivity activity = getActivity();
        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).switchFragmentToHomePage();
        }
    }
}
