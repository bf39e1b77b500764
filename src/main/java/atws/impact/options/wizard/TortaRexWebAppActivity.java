package atws.impact.options.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.columnids.FlagSet;
import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import control.Record;
import melneno.WebAppType;
import melneno.WebAppUrl;
import tortarex.subscription.TortaRexSubscription;
import utils.StringUtils;

/**
 * Option wizard web-app screen. The activity is the web-app host itself: it holds the WebView and
 * binds a TortaRexSubscription read from the intent (conidex, leg sec type and symbol).
 */
public abstract class TortaRexWebAppActivity extends BaseActivity<TortaRexSubscription> implements WebDrivenHost {

    private TortaRexSubscription m_subscription;
    private View m_contentView;
    private WebView m_webView;
    private View m_loadingSign;
    private TextView m_loadingText;
    private ProgressBar m_loadingProgress;
    private WebAppProcessor m_webAppProcessor;
    private ToolbarHolder m_toolbarHolder;

    public abstract boolean configItemsPresent();

    public abstract FlagSet optionChainFlags();

    public abstract Intent optionChainIntent(Record record);

    public abstract ToolbarHolder toolbarHolder();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            m_subscription = new TortaRexSubscription(createSubscriptionKey());
            Intent intent = getIntent();
            m_subscription.setStrategyKey(intent.getStringExtra("atws.activity.conidExchange"));
            m_subscription.setLegSecType(intent.getStringExtra("atws.optionswizard.leg_sec_type"));
            m_subscription.setSymbol(intent.getStringExtra("atws.optionswizard.symbol"));
        }
        setContentView(R.layout.web_driven_layout_webview_match_parent);
        m_contentView = findViewById(android.R.id.content);
        m_webView = findViewById(R.id.tws_web_view);
        m_loadingSign = findViewById(R.id.loading_sign);
        m_loadingText = findViewById(R.id.loading_text);
        m_loadingProgress = findViewById(R.id.loading_progress);
        m_webAppProcessor = WebAppProcessor.newInstance(this);
        m_webAppProcessor.configureWebView(m_webView);
        m_toolbarHolder = toolbarHolder();
        m_toolbarHolder.setTitle(m_subscription.getSymbol());
        m_subscription.setConsumer(this);
    }

    @Override
    public BaseSubscription<? extends Activity> getSubscription() {
        return m_subscription;
    }

    @Override
    public void onDestroyGuarded() {
        if (m_subscription != null && m_subscription.currentConsumer() == this) {
            m_subscription.setConsumer(null);
        }
        if (m_webAppProcessor != null) {
            m_webAppProcessor.destroy();
        }
        super.onDestroyGuarded();
    }

    /**
     * Shows the record's symbol and last price in the toolbar; called on record updates.
     */
    public void updateFromRecordUi(Record record) {
        runOnUiThread(() -> {
            if (m_toolbarHolder != null) {
                String title = record.getSymbol();
                String lastPrice = record.getLastPrice();
                m_toolbarHolder.setTitle(StringUtils.isNotEmpty(lastPrice) ? title + " " + lastPrice : title);
            }
        });
    }

    /**
     * The wizard can't handle the contract (no link): the native option chain is opened instead
     * and this screen closes.
     */
    public void openOptionChainActivityDueToMissingLink(Record record) {
        runOnUiThread(() -> {
            startActivity(optionChainIntent(record));
            finish();
        });
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return false;
    }

    @Override
    public WebView renewWebView() {
        return m_webView;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_loadingProgress;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public WebDrivenSubscription subscription() {
        return m_subscription;
    }

    @Override
    public void sendHttpResponseToWebApp(String response) {
        m_webAppProcessor.sendHttpResponseToWebApp(response);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_SSO_JSI;
    }

    @Override
    public void loadWebViewData(WebAppUrl webAppUrl) {
        m_webAppProcessor.loadWebViewData(webAppUrl);
    }

    @Override
    public void onWebappReady(String messageFromWebApp, Integer width) {
        BaseUIUtil.setVisible(m_loadingSign, false);
    }

    @Override
    public void sendToWebApp(String message) {
        m_webAppProcessor.sendToWebApp(message);
    }

    @Override
    public WebAppProcessor webAppProcessor() {
        return m_webAppProcessor;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        m_subscription.startHandshake();
    }

    @Override
    public boolean pageLoaded() {
        return m_webAppProcessor != null && m_webAppProcessor.isReady();
    }

    /**
     * Title part of the wizard's toolbar; subclasses pick the title colour.
     */
    public static class ToolbarHolder {
        private final TwsToolbar m_toolbar;
        private final Context m_context;

        public ToolbarHolder(TwsToolbar toolbar, Context context) {
            m_toolbar = toolbar;
            m_context = context;
        }

        public int getTitleColorAttr() {
            return R.attr.primary_text;
        }

        public void setTitle(String title) {
            m_toolbar.setTitleColor(BaseUIUtil.getThemeColor(m_context, getTitleColorAttr()));
            m_toolbar.setTitleText(title);
        }
    }
}
