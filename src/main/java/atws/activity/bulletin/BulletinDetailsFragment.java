/*
 * Shows one bulletin at a time as HTML in a WebView, with previous and next buttons that move
 * through a shared BulletinsMessageHandler holding the list and the current position. On resume
 * the fragment registers itself as the handler's listener and selects either a remembered bulletin
 * id or the current or first one. It then renders through updateFromBulletinHandler, which is also
 * the BulletinViewer callback. Rendering refreshes the count, the empty state and the buttons, and
 * writes the current id back into the arguments. A shown bulletin is acknowledged as read 500 ms
 * later while on screen, and pausing cancels pending acknowledgements and unregisters the
 * listener.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.Dismissible;
import atws.shared.util.WebHtmlUtil;

import app.alerts.SsoAuthenticator;
import bulletinui.BulletinViewer;
import app.navigation.AppPlatformHolder;
import app.requests.Bulletin;
import app.resources.AndroidResources;

public class BulletinDetailsFragment extends BaseFragment implements BulletinViewer {

    private Button m_nextButton;
    private Button m_prevButton;
    private View m_warningImage;
    /**
     * Id to select on the next resume; -1 means none was requested, so the handler's current or
     * first bulletin is used instead.
     */
    private int m_bulletinToShow;
    /**
     * Set through onScreen; read acknowledgements are only queued while this is true.
     */
    private boolean m_onScreen;
    /**
     * True only when the view was created without saved state, telling getCurrentOrFirst to jump
     * to the first unread bulletin.
     */
    private boolean m_shiftToFirstUnread;
    /**
     * When set, the next button reads Done on the last bulletin and dismisses instead of staying
     * hidden.
     */
    private Dismissible m_listener;
    private WebView m_webView;
    private View m_containerView;
    private TextView m_bulletinCountIndex;
    private View m_noBulletinText;
    /**
     * Theme CSS built at view creation; injected only into bulletins that carry no styling of
     * their own.
     */
    private String m_bulletinStyle;
    private BulletinsMessageHandler m_bulletinsHandler;
    private static final int READ_MSG = 1;

    /**
     * Runs on the main looper, so acknowledgement happens on the UI thread; each message carries
     * its bulletin in obj, and onPauseGuarded removes pending ones by READ_MSG.
     */
    private final Handler m_readHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bulletin bulletin = (Bulletin) msg.obj;
            m_bulletinsHandler.acknowledgeBulletin(bulletin);
        }
    };

    /**
     * Every navigation the page asks for is passed to SsoAuthenticator.openSsoLink, and returning
     * true stops the WebView loading it itself, so the bulletin stays displayed.
     */
    public class LinkOpeningWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            SsoAuthenticator.openSsoLink(m_webView.getContext(), url);
            return true;
        }
    }

    /**
     * Cached resources are used before the network, and JavaScript is enabled for the bulletin
     * HTML.
     */
    private void configureWebView() {
        WebSettings settings = m_webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        m_webView.setWebViewClient(new LinkOpeningWebViewClient());
    }

    /**
     * No subscription is needed; bulletin data comes from the shared handler.
     */
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public void dismissListener(Dismissible listener) {
        m_listener = listener;
    }

    /**
     * Each call queues its own delayed message and only onPauseGuarded removes them, so a bulletin
     * left within 500 ms is still acknowledged unless the fragment pauses first.
     */
    private void markAsReadIfNeeded(Bulletin bulletin) {
        if (bulletin != null && m_onScreen) {
            Message msg = m_readHandler.obtainMessage(READ_MSG, bulletin);
            m_readHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Stores the current id in the arguments under the same key read at creation, so a view
     * rebuilt without saved state reselects it; skipped when there is no current bulletin or no
     * arguments.
     */
    private void saveLastSelectedBulletin() {
        final Bulletin bulletin = m_bulletinsHandler.getCurrent();
        Bundle intentExtras = getArguments();
        if (bulletin != null && intentExtras != null) {
            m_bulletinToShow = bulletin.getId();
            intentExtras.putInt("atws.act.order.orderId", m_bulletinToShow);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Returns the theme style only when none of the four case-sensitive markers occur; for example
     * text containing "<TABLE style" gets "" so its own colours are kept.
     */
    public String getCustomStyle(String htmlText) {
        final String IN_HTML_STYLE = "<style";
        final String IN_HTML_TABLE_STYLE = "<TABLE style";
        final String COLOR = " color=";
        final String STYLE = " style=";

        return (htmlText.indexOf(IN_HTML_STYLE) < 0
                && htmlText.indexOf(IN_HTML_TABLE_STYLE) < 0
                && htmlText.indexOf(COLOR) < 0
                && htmlText.indexOf(STYLE) < 0) ? m_bulletinStyle : "";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater,
                                    ViewGroup container,
                                    final Bundle savedInstanceState) {
        // The flag says whether a WebView could be inflated; when false only the container is
        // returned, every view field stays null, and updateFromBulletinHandler does nothing
        // because m_webView is null.
        Pair<Boolean, View> viewPair = WebHtmlUtil.inflateWebViewInGroup(inflater, R.layout.bulletin_details, container, false);
        m_containerView = viewPair.second;
        // Fetched outside the flag check because the pause, resume and save callbacks use it
        // either way.
        m_bulletinsHandler = AppPlatformHolder.getSessionController().getConfigManager().getDialogHost().getHandler();

        if (viewPair.first) {
            m_bulletinStyle = WebHtmlUtil.buildThemeStyle(getContext());
            m_prevButton = m_containerView.findViewById(R.id.prev_button);
            m_nextButton = m_containerView.findViewById(R.id.next_button);
            m_webView = m_containerView.findViewById(R.id.bulletin_web_view);
            m_nextButton.setOnClickListener(view -> {
                                                if (m_bulletinsHandler.hasNext()) {
                                                    m_bulletinsHandler.showAdjacent(BulletinsMessageHandler.Action.NEXT);
                                                } else if (m_listener != null) {
                                                    // 'Done' button clicked
                                                    m_listener.dismiss();
                                                }
                                            }
            );
            m_prevButton.setOnClickListener(view ->
                                                    m_bulletinsHandler.showAdjacent(BulletinsMessageHandler.Action.PREVIOUS)
            );

            m_bulletinCountIndex = (TextView) m_containerView.findViewById(R.id.bulletin_count_index);
            m_noBulletinText = m_containerView.findViewById(R.id.no_bulletin_text);
            m_warningImage = m_containerView.findViewById(R.id.warning_image);

            configureWebView();

            // A fresh creation takes the id from the arguments and a recreation takes it from
            // saved state; both default to -1.
            if (savedInstanceState == null) {
                Bundle intentExtras = getArguments();
                m_bulletinToShow = intentExtras != null ? intentExtras.getInt("atws.act.order.orderId", -1) : -1;
            } else {
                m_bulletinToShow = savedInstanceState.getInt("atws.act.order.orderId", -1);
            }
        }
        return m_containerView;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        m_readHandler.removeMessages(READ_MSG);
        m_bulletinsHandler.setListener(null);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_bulletinsHandler.setListener(this);
        Bulletin bulletin = m_bulletinToShow != -1 ? m_bulletinsHandler.selectById(m_bulletinToShow) : m_bulletinsHandler.getCurrentOrFirst(m_shiftToFirstUnread);
        updateFromBulletinHandler(bulletin);
    }

    /**
     * Stores the current id so recreation picks it up through savedInstanceState.
     */
    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        final Bulletin bulletin = m_bulletinsHandler.getCurrent();
        if (bulletin != null) {
            outState.putInt("atws.act.order.orderId", bulletin.getId());
        }
    }

    @Override
    public void onScreen(boolean onScreen) {
        this.m_onScreen = onScreen;
        // The handler is null until onCreateViewGuarded has run, so an early onScreen call only
        // records the flag.
        if (onScreen && m_bulletinsHandler != null) {
            markAsReadIfNeeded(m_bulletinsHandler.getCurrent());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        this.m_shiftToFirstUnread = savedInstanceState == null;
    }

    @Override
    public void updateFromBulletinHandler(Bulletin bulletin) {
        if (m_webView != null) {
            markAsReadIfNeeded(bulletin);

            if (bulletin != null) {
                String htmlText = bulletin.getText();
                // Style is injected before the RTL direction is applied, and the choice of style
                // is made on the original text.
                htmlText = WebHtmlUtil.injectHeadContent(htmlText, getCustomStyle(htmlText));
                htmlText = WebHtmlUtil.applyRtlDirection(htmlText);
                m_webView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
            }

            int bulletinCount = m_bulletinsHandler.size();
            if (bulletinCount > 0) {
                // The index is zero-based, so the third of five bulletins (index 2) is shown as 3
                // of 5.
                m_bulletinCountIndex.setText(String.format(AndroidResources.getString(R.string.BULLETIN_TITLE), m_bulletinsHandler.getCurrentIndex() + 1, bulletinCount));
                m_noBulletinText.setVisibility(View.GONE);
                m_warningImage.setVisibility(View.VISIBLE);
                m_webView.setVisibility(View.VISIBLE);
            } else {
                m_noBulletinText.setVisibility(View.VISIBLE);
                m_warningImage.setVisibility(View.GONE);
                m_webView.setVisibility(View.GONE);
            }
            boolean hasDismissListener = m_listener != null;
            // Hidden buttons become INVISIBLE to keep their space while bulletins exist, and GONE
            // when the list is empty.
            m_nextButton.setVisibility(m_bulletinsHandler.hasNext() || hasDismissListener ? View.VISIBLE : bulletinCount > 0 ? View.INVISIBLE : View.GONE);
            m_nextButton.setText(AndroidResources.getString(m_bulletinsHandler.hasNext() ? R.string.NEXT : R.string.DONE));
            m_prevButton.setVisibility(m_bulletinsHandler.hasPrevious() ? View.VISIBLE : bulletinCount > 0 ? View.INVISIBLE : View.GONE);
            // Runs after each render so the arguments always name the bulletin last shown.
            saveLastSelectedBulletin();
        }
    }
}
