/*
 * Shows disclaimer HTML, passed in at creation, in a web view and reports taps on the review
 * button to a listener. The content travels through the fragment arguments, is read back in
 * onCreateGuarded, then themed and loaded when the view is inflated.
 */
package atws.activity.lorvavia.depositcheck;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.WebHtmlUtil;

/**
 * Fragment that shows HTML content of disclaimer.
 */
public class LorvaViaCheckDisclaimerFragment extends LorvaViaBaseFragment {
    /**
     * Argument key for the HTML content; because the arguments survive fragment recreation,
     * m_content is restored each time onCreateGuarded runs.
     */
    private static final String CONTENT = "LorvaViaCheckDisclaimerFragment.content";
    private String m_content;
    private DisclaimerListener m_listener;

    public static LorvaViaCheckDisclaimerFragment createFragment(String content) {
        LorvaViaCheckDisclaimerFragment f = new LorvaViaCheckDisclaimerFragment();
        Bundle args = createBundle(0);
        args.putString(CONTENT, content);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_content = getArguments().getString(CONTENT);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Pair<Boolean, View> pair = WebHtmlUtil.inflateWebViewInGroup(inflater, R.layout.lorvavia_check_disclaimer_fragment, container, false);
        View content = pair.second;
        // Only when the first value of the pair is true is the HTML loaded and the review button
        // wired; otherwise the inflated view is returned with neither.
        if (pair.first) {
            WebView webView = content.findViewById(R.id.contentWebView);
            // Colors from the container's context theme are applied to the HTML before it is
            // loaded.
            WebHtmlUtil.loadHtmlData(webView, WebHtmlUtil.applyThemeToHtml(container.getContext(), m_content));
            content.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the tap is ignored.
                    if (m_listener != null) {
                        m_listener.onReviewClicked();
                    }
                }
            });
        }
        return content;
    }

    /**
     * @param listener to interaction with review button.
     */
    public void setOnLorvaViaCheckDisclaimerFragmentListener(DisclaimerListener listener) {
        this.m_listener = listener;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.DISCLAIMER;
    }

    /**
     * Interface to interaction with disclaimer fragment.
     */
    public interface DisclaimerListener {
        /**
         * Fired when user clicks the review button.
         */
        void onReviewClicked();
    }
}
