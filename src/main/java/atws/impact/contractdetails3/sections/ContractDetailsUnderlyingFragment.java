/*
 * Shows a compact panel for a contract's underlying, with a logo, symbol, last price and a
 * price-change line, and opens the underlying's own contract details when the panel is tapped.
 * Underlying market data reaches updateFromUnderlyingRecordUi, which stores the record in the
 * nested subscription and redraws the panel. The subscription keeps that record across view
 * rebuilds: beforeSubscriptionBind replays it into a newly bound section, and showUnderlyingDialog
 * uses it to launch the details screen. The logo is requested at most once per fragment through a
 * shared AtomicBoolean.
 */
package atws.impact.contractdetails3.sections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractTextStyle;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.contract3.ContractDetailsLauncher;

import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import app.platform.SubscriptionManager;

public class ContractDetailsUnderlyingFragment extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.ContractDetailsUnderlyingSubscription> {
    /**
     * These fields are handed out through underlyingMktDataFlags rather than mktDataFlags, so the
     * section subscribes to the underlying's data.
     */
    private static final FlagSet UNDERLYING_FLAGS = new FlagSet(MarketField.SYMBOL, MarketField.CONTRACT_DESCRIPTION, MarketField.LAST_PRICE, MarketField.CHANGE, MarketField.CHANGE_PERCENT, MarketField.CONID_EXCHANGE);

    private UnderlyingPanel m_underlyingPanel;
    // The company logo is requested only once per fragment
    private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscription must exist before the view is built, because the view's click handler
        // and data updates look it up.
        getOrCreateSubscription();
        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The inflated root is used as the panel container, so the logo, symbol, last price and
        // price-change views must be children of it.
        m_underlyingPanel = new UnderlyingPanel((ViewGroup) view);
        // The whole panel is clickable. When the subscription is gone, the tap only logs an error.
        view.setOnClickListener(v -> {
            ContractDetailsUnderlyingSubscription contractDetailsUnderlyingSubscription = getSubscription();
            if (contractDetailsUnderlyingSubscription != null) {
                contractDetailsUnderlyingSubscription.showUnderlyingDialog();
            } else {
                logger().err(".onViewCreatedGuarded can't open contract details due subscription is null");
            }
        });
    }

    @Override
    public FlagSet underlyingMktDataFlags() {
        return UNDERLYING_FLAGS;
    }

    /**
     * Left empty because this section draws only from the underlying record.
     */
    @Override
    public void updateUiFromRecordImpl(Record record) {

    }

    @Override
    public void updateFromUnderlyingRecordUi(Record record) {
        ContractDetailsUnderlyingSubscription contractDetailsUnderlyingSubscription = getSubscription();
        if (contractDetailsUnderlyingSubscription != null) {
            // Stores the record first, so a later rebind or a tap can use it even while the panel
            // is not yet created.
            contractDetailsUnderlyingSubscription.setRecord(record);
        }
        if (m_underlyingPanel != null) {
            m_underlyingPanel.updateFromRecord(record);
        }
    }

    @Override
    public ContractDetailsUnderlyingSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new ContractDetailsUnderlyingSubscription(key);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsUnderlyingFragment";
    }

    /**
     * Holds the latest underlying record for the section. onSubscribe and onUnsubscribe are empty
     * because data arrives through the fragment, not through this subscription.
     */
    public static class ContractDetailsUnderlyingSubscription extends StateDialogSubscription {
        public Record underlyingRecord;

        public ContractDetailsUnderlyingSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
            SubscriptionManager.setSubscription(this);
        }

        @Override
        public void beforeSubscriptionBind(BaseActivityDelegate activityDelegate) {
            super.beforeSubscriptionBind(activityDelegate);
            // Reads the field once into a local, so the null check and the call use the same
            // value.
            Record record = underlyingRecord;
            if (record != null
                    && activityDelegate instanceof ContractDetailsSection) {
                ((ContractDetailsSection) activityDelegate).updateFromUnderlyingRecordUi(record);
            }
        }

        /**
         * Returns without action when there is no FragmentActivity, which includes a null
         * activity, or when no underlying record has arrived yet.
         */
        public void showUnderlyingDialog() {
            Activity activity = activity();
            if (!(activity instanceof FragmentActivity)) {
                return;
            }
            Record record = underlyingRecord;
            if (record == null) {
                return;
            }
            ContractDetailsLauncher contractDetailsLauncher = new ContractDetailsLauncher();
            // The underlying is opened by its conid-exchange and security type, taken from the
            // stored record.
            contractDetailsLauncher.open(new ActionProgressState(),
                    (FragmentActivity) activity,
                    record.getConidEx(),
                    record.getSecType()
            );
        }

        public void setRecord(Record record) {
            underlyingRecord = record;
        }

        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }
    }

    /**
     * An inner class, not a static one, so it can use the fragment's m_logoRequested flag and
     * logger.
     */
    public class UnderlyingPanel extends ContractTextStyle {
        public final ViewGroup container;
        public ImageView companyLogo;
        public TextView symbol;
        public TextView lastPrice;
        public TextView priceChange;

        public UnderlyingPanel(ViewGroup container) {
            super(container.getContext());
            this.container = container;

            companyLogo = container.findViewById(R.id.companyLogo);
            symbol = container.findViewById(R.id.symbol);
            lastPrice = container.findViewById(R.id.lastPrice);
            priceChange = container.findViewById(R.id.priceChange);
        }

        private void setLogoBitmap(final Bitmap bmp) {
            // A null bitmap skips scaling and hides the logo view. A non-null bitmap is scaled to
            // fit companyLogo and shown.
            if (bmp != null && companyLogo != null) {
                companyLogo.setImageBitmap(BaseUIUtil.scaleLogo(bmp, companyLogo));
            }

            BaseUIUtil.setVisible(companyLogo, (bmp != null));
            // Visibility changes resize the panel, so the container is asked to lay out again.
            container.requestLayout();
        }

        public final void loadLogo(Record record) {
            // getAndSet comes last in the chain, so the once-only flag is consumed only after the
            // view and conid-exchange checks pass. A record without conid-exchange leaves the flag
            // false, so a later record can still trigger the request.
            if (companyLogo == null
                    || record.getConidEx() == null
                    || m_logoRequested.getAndSet(true)) {
                return;
            }
            // The logo is keyed by the contract's conid, with the view's hash code passed along,
            // and setLogoBitmap receives the result.
            CompanyLogoLoader.getInstance().requestLogoByConid(record.getContract().getConId(), CompanyLogoLoader.CompanyLogoType.ORIGINAL, companyLogo.hashCode(), this::setLogoBitmap);
        }

        public void updateFromRecord(Record record) {
            loadLogo(record);
            BaseMarketDataFragment.updateTextView(symbol, record.getSymbol());
            BaseMarketDataFragment.updateTextView(lastPrice, BaseUIUtil.applyBidi(record.getLastPrice()));

            if (priceChange != null) {
                // priceChange is filled through the inherited bindNameAndSymbol. A layout without
                // that view gets an error log instead of a crash.
                bindNameAndSymbol(priceChange, record);
            } else {
                ContractDetailsUnderlyingFragment.this.logger().err(".updateFromRecordUi can't update price change. Text field was not initialized");
            }
        }
    }
}
