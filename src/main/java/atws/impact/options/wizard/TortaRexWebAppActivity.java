package atws.impact.options.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.columnids.FlagSet;
import atws.activity.melneno.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import control.Record;
import utils.StringUtils;

/**
 * Option wizard web-app screen. Its TortaRexWebAppFragment is the web-app host that binds the
 * TortaRexSubscription; the subscription reaches this activity through the fragment to show the
 * stock's symbol and price in the toolbar.
 */
public abstract class TortaRexWebAppActivity extends WebDrivenFragmentActivity<TortaRexWebAppFragment> {

    private ToolbarHolder m_toolbarHolder;

    public abstract boolean configItemsPresent();

    public abstract FlagSet optionChainFlags();

    public abstract Intent optionChainIntent(Record record);

    public abstract ToolbarHolder toolbarHolder();

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_toolbarHolder = toolbarHolder();
        m_toolbarHolder.setTitle(getIntent().getStringExtra("atws.optionswizard.symbol"));
    }

    @Override
    public TortaRexWebAppFragment createFragment() {
        TortaRexWebAppFragment fragment = new TortaRexWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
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
