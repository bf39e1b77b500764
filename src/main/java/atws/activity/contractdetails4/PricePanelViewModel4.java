/*
 * Binds a contract's live Record to the price panel of the contract details screen and to a
 * compact copy of the price that sits in the collapsing app bar. applyRecord is the entry point
 * for each update: it stores the record, lets the RecordTextUpdater base write price and change
 * texts, and then refreshes the header texts, market open state, today's range band, fund fields,
 * bond report link and snapshot icons. updateRecordViews adds the bid/ask rows. A one-second Timer
 * posts countdowns to the open or close time onto the UI thread, and the inner
 * AppBarOffsetListener cross-fades the header price and the company name as the app bar scrolls.
 * The constructor and saveState round-trip header visibilities and scroll state through a Bundle;
 * registerListener, unregisterListener and release attach, detach and drop the listeners, the
 * timer and the fragment.
 */
package atws.activity.contractdetails4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.ui.component.PrivacyModeAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.util.BaseUIUtil;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.appbar.AppBarLayout;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import control.Control;
import control.MarketDataAvailability;
import control.Record;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.resources.AndroidResources;

import app.snapshot.SnapshotDialog;

import utils.CommonUtils2;
import utils.DateTimeUtils;
import utils.NumberUtils;

/**
 * Controller for the price panel of the contract details screen.
 */
public class PricePanelViewModel4 extends RecordTextUpdater {

    /**
     * Created once in the constructor from the saved Bundle; registerListener adds it to
     * appBarLayout and unregisterListener removes it.
     */
    public final AppBarOffsetListener appBarListener;
    public ContractDetailsFragment4 fragment;
    public AppBarLayout appBarLayout;
    public Record record;
    /**
     * Holds the security type code of contractDescription; updateExpandVisibility passes it to
     * BaseLayoutManager to find the configured market data panel columns.
     */
    public final String accountId;
    public final CheckableImageView privacyModeToggle;
    public final ViewGroup pricesLayout;
    public final ViewGroup pricesLayoutBig;

    public final TextView priceBody;
    public final TextView priceHeader;

    public final TextView priceChangeBody;
    public final TextView priceChangeHeader;

    public final TextView priceChangePercentBody;
    public final TextView priceChangePercentHeader;

    public final TextView descriptionHeader;
    public final TextView companyNameHeader;
    public final View askLabel;
    public final TextView askPrice;
    public final View askX;
    public final TextView askVolume;

    public final View bidLabel;
    public final TextView bidPrice;
    public final View bidX;
    public final TextView bidVolume;

    public final TextView lastYield;
    public final TextView askYield;
    public final TextView bidYield;
    public final TextView yieldLabel;
    public final View lastYieldSlash;
    public final View askYieldSlash;
    public final TextView spreadValue;
    public final View spreadImg;

    /**
     * Views that setValueRowsVisibility switches together. This includes the yield and spread
     * views, whose visibility updateBidAsk then sets one by one.
     */
    public final View[] priceValueViews;

    public final TextView extPosHeader;
    public final View pageConfigHighlighter;
    public final View marketDataHolder;
    public final View marketExpandContainer;
    public final View marketExpandTapArea;
    public final ImageView marketDataExpand;
    public final View marketExpandHighlighter;

    public final ContractDetailsActivity2.ContractInfoBar contractHeader;

    public final ContractDescription2 contractDescription;
    /**
     * Taken from contractDescription.isEventTradable(); when true, getSubtitle returns null, so
     * the description header gets no suffix.
     */
    public final boolean isSuppressed;
    public final TextView mktOpenState;
    public final TextView mktOpenState2;
    public final HighLowTodayBand4 highLowBand;
    public final View bondReport;
    public final View fundLabels;
    public final View fundValues;
    public final TextView high52;
    public final TextView low52;
    public final TextView netExp;
    public final TextView fundDesc;
    public final TwsNotificationButton notificationButton;
    public final View snapshotSeparator;
    public final View snapshotRefreshIcon;
    public final View snapshotDetailsIcon;

    /**
     * Last plain description text written to descriptionHeader, kept so that updateHeaderTexts
     * skips setText when nothing changed.
     */
    public String lastDescription;

    /**
     * Starts as "" rather than null, so a null ext-pos label on the first update still counts as a
     * change and is written.
     */
    public String lastExtPosText = "";
    public String lastCompanyName;

    /**
     * Null while no countdown runs. updateMktOpenState creates it lazily, and it is cancelled and
     * cleared by the task's own cancelTimer or by release.
     */
    public Timer tillOpenTimer;
    public ContractDetailsHighlighter sectionListener;

    /**
     * Runs on the Timer's background thread. It only computes remaining milliseconds and then
     * posts each view change to mktOpenState2, so the TextView is touched on the UI thread.
     */
    public TimerTask tillOpenTask = new TimerTask() {

        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();

            // -1 means unknown. A time already in the past also gives a negative value, so it is
            // handled the same as a missing one.
            long timeTillClose = -1;
            long timeTillOpen = -1;

            Long closeTime = record.getCloseTime();
            if (closeTime != null) {
                timeTillClose = closeTime - currentTime;
            }

            Long openTime = record.getOpenTime();
            if (openTime != null) {
                timeTillOpen = openTime - currentTime;
            }

            // Any status other than CLOSED, including a null status, counts as open and shows the
            // time till close. For example, a closeTime 90,000 ms ahead gives timeTillClose =
            // 90,000 and a "till close" text. When the market is open and only an open time lies
            // ahead, no text is posted but the timer keeps running.
            if (record.getMarketOpenStatus() != Record.MktOpenStatus.CLOSED && timeTillClose >= 0) {
                final long finalTimeTillClose = timeTillClose;
                mktOpenState2.post(() -> showTillClose(finalTimeTillClose));
            } else if (record.getMarketOpenStatus() == Record.MktOpenStatus.CLOSED && timeTillOpen >= 0) {
                final long finalTimeToOpen = timeTillOpen;
                mktOpenState2.post(() -> showTillOpen(finalTimeToOpen));
            }

            // Stops the timer only when neither time lies in the future. The cancel is posted like
            // the text updates, so it runs on the UI thread.
            if (timeTillClose < 0 && timeTillOpen < 0) {
                mktOpenState2.post(this::cancelTimer);
            }
        }

        private void showTillClose(final long timeTillClose) {

            // Hours and minutes each get their unit suffix and are joined with a space before
            // being inserted into the TILL_CLOSE format.
            String hoursString = DateTimeUtils.hoursOf(timeTillClose) + AndroidResources.getString(R.string.H);
            String minutes = DateTimeUtils.minutesOf(timeTillClose) + AndroidResources.getString(R.string.M);

            final String timeTillCloseFormatted = AndroidResources.getFormattedString(R.string.TILL_CLOSE, hoursString + " " + minutes);

            mktOpenState2.setText(timeTillCloseFormatted);
        }

        private void showTillOpen(final long timeTillOpen) {

            String hours = DateTimeUtils.hoursOf(timeTillOpen) + AndroidResources.getString(R.string.H);
            String minutes = DateTimeUtils.minutesOf(timeTillOpen) + AndroidResources.getString(R.string.M);

            final String timeTillOpenFormatted = AndroidResources.getFormattedString(R.string.TILL_OPEN, hours + " " + minutes);
            mktOpenState2.setText(timeTillOpenFormatted);
        }

        // Clears the field as well as cancelling, so that a later updateMktOpenState sees null and
        // can start a fresh Timer.
        private void cancelTimer() {
            if (tillOpenTimer != null) {
                tillOpenTimer.cancel();
                tillOpenTimer = null;
            }
        }
    };

    /**
     * Nearest CoordinatorLayout ancestor of the panel, used by setExpanded as the scene root for
     * the bounds transition. It is null when there is no such ancestor, and the transition is then
     * skipped.
     */
    public final View coordinatorView;

    public PricePanelViewModel4(final View view,
                AppBarLayout appBarLayout,
                ContractDetailsFragment4 fragment,
                Record aRecord,
                ContractDescription2 contractDescription,
                Bundle savedInstanceState) {

        super(view);

        // The activity is needed for the contract info bar and the snapshot dialog, so
        // construction fails at once without one.
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) throw new IllegalStateException("Fragment has no activity");

        this.appBarLayout = appBarLayout;
        this.fragment = fragment;
        this.record = aRecord;
        accountId = contractDescription.getSecType();

        privacyModeToggle = view.findViewById(R.id.privacy_mode_toggleS);
        pricesLayout = view.findViewById(R.id.pricesLayout);
        pricesLayoutBig = view.findViewById(R.id.pricesLayoutBig);

        priceBody = view.findViewById(R.id.priceBody);
        priceHeader = view.findViewById(R.id.priceHeader);

        priceChangeBody = view.findViewById(R.id.priceChangeBody);
        priceChangeHeader = view.findViewById(R.id.priceChangeHeader);

        priceChangePercentBody = view.findViewById(R.id.priceChangePercentBody);
        priceChangePercentHeader = view.findViewById(R.id.priceChangePercentHeader);

        descriptionHeader = view.findViewById(R.id.descriptionHeader);

        askLabel = view.findViewById(R.id.askLabelBody);
        askPrice = view.findViewById(R.id.askPriceBody);
        askX = view.findViewById(R.id.askXBody);
        askVolume = view.findViewById(R.id.askVolumeBody);

        bidLabel = view.findViewById(R.id.bidLabelBody);
        bidPrice = view.findViewById(R.id.bidPriceBody);
        bidX = view.findViewById(R.id.bidXBody);
        bidVolume = view.findViewById(R.id.bidVolumeBody);

        lastYield = view.findViewById(R.id.lastYieldValue);
        askYield = view.findViewById(R.id.askYieldValue);
        bidYield = view.findViewById(R.id.bidYieldValue);
        yieldLabel = view.findViewById(R.id.YieldLabel);
        lastYieldSlash = view.findViewById(R.id.lastYieldValueSlash);
        askYieldSlash = view.findViewById(R.id.askYieldValueSlash);
        companyNameHeader = view.findViewById(R.id.companyNameHeader);

        spreadValue = view.findViewById(R.id.spreadValue);
        spreadImg = view.findViewById(R.id.spreadImg);

        priceValueViews = new View[]{bidYield, askYield, lastYield, yieldLabel, bidVolume, bidX, bidPrice, bidLabel,
                askVolume, askX, askPrice, askLabel, askYieldSlash, lastYieldSlash, spreadValue, spreadImg};

        extPosHeader = view.findViewById(R.id.extPosHeader);
        pageConfigHighlighter = view.findViewById(R.id.page_config_menu_highlighter);
        marketDataHolder = view.findViewById(R.id.mkt_data_holder);
        marketExpandContainer = view.findViewById(R.id.mkt_expand_container);
        marketExpandTapArea = view.findViewById(R.id.mkt_expand_tap_area);
        marketDataExpand = view.findViewById(R.id.mkt_data_expand);
        marketExpandHighlighter = view.findViewById(R.id.mkt_expand_highlighter);
        // The container and the separate tap area share one listener, so a tap on either toggles
        // the same expanded state.
        final View.OnClickListener marketExpandListener = (v) -> onMarketDataExpandClick(v);
        marketExpandContainer.setOnClickListener(marketExpandListener);
        marketExpandTapArea.setOnClickListener(marketExpandListener);
        // The expandable market data panel is offered only for security types that have web app
        // columns. Otherwise all four related views are hidden and updateExpandVisibility is not
        // run here.
        if (!WebAppColumnsDescriptorWrapper.hasColumn(SecType.fromCode(aRecord.getSecType()))) {
            BaseUIUtil.setVisible(marketDataHolder, false);
            BaseUIUtil.setVisible(marketExpandContainer, false);
            BaseUIUtil.setVisible(marketExpandHighlighter, false);
            BaseUIUtil.setVisible(marketExpandTapArea, false);
        } else {
            // sectionListener is still null at this point, so updateExpandVisibility sets the
            // highlighter's visibility directly.
            updateExpandVisibility();
        }
        contractHeader = new ContractDetailsActivity2.ContractInfoBar(view, activity, aRecord);

        this.contractDescription = contractDescription;
        isSuppressed = this.contractDescription.isEventTradable();
        updateHeaderTexts();
        mktOpenState = view.findViewById(R.id.mktOpenState);
        mktOpenState2 = view.findViewById(R.id.mktOpenState2);
        highLowBand = view.findViewById(R.id.highLow_today);
        bondReport = view.findViewById(R.id.bond_report);
        bondReport.setOnClickListener(v -> onBondReportClick(v));

        fundLabels = view.findViewById(R.id.fund_labels);
        fundValues = view.findViewById(R.id.fund_values);
        high52 = view.findViewById(R.id.high_52);
        low52 = view.findViewById(R.id.low_52);
        netExp = view.findViewById(R.id.net_exp);
        fundDesc = view.findViewById(R.id.fund_desc);

        notificationButton = view.findViewById(R.id.notification_button);
        notificationButton.updateNotificationButton();
        snapshotSeparator = view.findViewById(R.id.snapshot_separator);
        snapshotRefreshIcon = view.findViewById(R.id.snapshot_refresh_icon);
        snapshotDetailsIcon = view.findViewById(R.id.snapshot_details_icon);
        // Both snapshot icons open the same dialog, using the activity captured here rather than
        // one looked up at click time.
        View.OnClickListener snapshotIconListener = (v) -> onSnapshotRefreshClick(activity, v);
        snapshotRefreshIcon.setOnClickListener(snapshotIconListener);
        snapshotDetailsIcon.setOnClickListener(snapshotIconListener);

        appBarListener = new AppBarOffsetListener(view, savedInstanceState);

        // Restores the header visibilities written by saveState. The defaults (header price
        // INVISIBLE, company name VISIBLE) match the starting visibilityRatio of 1 in
        // AppBarOffsetListener.
        if (savedInstanceState != null) {

            if (pricesLayout != null) {
                int visibility = savedInstanceState.getInt("PricePanelViewModel4.priceInHeaderVisibility", View.INVISIBLE);
                pricesLayout.setVisibility(visibility);
            }

            if (companyNameHeader != null) {
                int visibility = savedInstanceState.getInt("PricePanelViewModel4.companyInHeaderVisibility", View.VISIBLE);
                companyNameHeader.setVisibility(visibility);
            }
        }

        coordinatorView = BaseUIUtil.findAncestorOfClass(view, CoordinatorLayout.class);
    }

    private void onMarketDataExpandClick(View v) {
        // The activated state of the arrow image serves as the expanded flag, so a click simply
        // negates it.
        final boolean expand = !marketDataExpand.isActivated();
        setExpanded(expand);
    }

    private void onBondReportClick(View view) {
        BaseUIUtil.openExternalLink(view.getContext(), record.getBondReportLink());
    }

    private void onSnapshotRefreshClick(FragmentActivity activity, View v) {
        // Skips the dialog when the fragment no longer gives back an activity through
        // getActivityIfSafe.
        if (fragment.getActivityIfSafe() != null) {
            SnapshotDialog.show(activity, record);
        }
    }

    public View getDefaultView() {
        return null;
    }

    public View getMarketExpandHighlighter() {
        return marketExpandHighlighter;
    }

    public View getPageConfigHighlighter() {
        return pageConfigHighlighter;
    }

    /**
     * Keys must match the ones read in the constructor. The nested listener adds its own ratio,
     * direction flag and visible rect to the same Bundle.
     */
    public void saveState(Bundle state) {
        if (pricesLayout != null) {
            state.putInt("PricePanelViewModel4.priceInHeaderVisibility", pricesLayout.getVisibility());
        }

        if (companyNameHeader != null) {
            state.putInt("PricePanelViewModel4.companyInHeaderVisibility", companyNameHeader.getVisibility());
        }

        appBarListener.saveState(state);
    }

    /**
     * Compares plain strings, so a change of spans alone does not count as a difference.
     */
    public static boolean textDiffers(CharSequence text, TextView tv) {
        return !tv.getText().toString().equals(text.toString());
    }

    /**
     * True for both INVISIBLE and GONE, so applyFormattedValue shows any view that is not fully
     * visible.
     */
    public static boolean isHidden(TextView tv) {
        return tv.getVisibility() != View.VISIBLE;
    }

    /**
     * True for VISIBLE and INVISIBLE; only GONE counts as not visible, so applyFormattedValue
     * hides every view that is not already GONE.
     */
    public static boolean isVisible(TextView tv) {
        return tv.getVisibility() != View.GONE;
    }

    public static void hide(TextView tv) {
        tv.setVisibility(View.GONE);
    }

    public static void show(TextView tv) {
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * The new state is the negation of the activity's current mode. The toggle, the activity and,
     * through the broadcast, the PrivacyModeTextView instances are then updated in that order.
     */
    private void onPrivacyToggleClicked(CheckableImageView toggle, View v) {
        final boolean privacyOn = !isPrivacyModeOn();
        privacyModeToggle.setChecked(privacyOn);
        applyPrivacyMode(privacyOn);
        PrivacyModeTextView.sendBroadcast(toggle.getContext());
    }

    /**
     * Does nothing once release has cleared the fragment, or when the activity does not implement
     * PrivacyModeAware.
     */
    public final void applyPrivacyMode(boolean privacyEnabled) {

        Object activity = fragment != null ? fragment.getActivity() : null;

        if (activity instanceof PrivacyModeAware) {
            ((PrivacyModeAware) activity).privacyMode(privacyEnabled);
        }
    }

    /**
     * Reports false in the same cases that make applyPrivacyMode a no-op.
     */
    public final boolean isPrivacyModeOn() {

        Object activity = fragment != null ? fragment.getActivity() : null;

        return activity instanceof PrivacyModeAware && ((PrivacyModeAware) activity).privacyMode();
    }

    /**
     * Empty input gives Double.MAX_VALUE. A leading "C" or "H" is dropped before parsing, so
     * "C101.5" gives 101.5. When parseDouble throws, as for "1,234.5", the original string goes to
     * NumberUtils.parseAmount, and a null result there also leaves MAX_VALUE.
     */
    public final double parsePrice(String str) {

        double price = Double.MAX_VALUE;

        if (CommonUtils2.isEmptyText(str)) {
            return price;
        }

        String s = str;
        if (s.startsWith("C") || s.startsWith("H")) {
            s = s.substring(1);
        }

        Double parsedPrice = null;

        try {
            parsedPrice = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            parsedPrice = NumberUtils.parseAmount(str);
        }

        if (parsedPrice != null) {
            price = parsedPrice;
        }

        return price;
    }

    @Override
    public void setTextSequence(TextView tv, CharSequence txt) {
        super.setTextSequence(tv, txt);
        BaseUIUtil.setVisible(tv, CommonUtils2.isNotEmpty(txt));
    }

    @Override
    public void setTextValue(TextView tv, CharSequence txt) {
        super.setTextValue(tv, txt);
        BaseUIUtil.setVisible(tv, CommonUtils2.isNotEmpty(txt));
    }

    public final void updateBidAsk(Record record) {

        boolean isFund = SecType.isFund(SecType.fromCode(record.getSecType()));

        // Funds show the rows only when an ask is present, while other types need a bid or an ask.
        // A fund with bid "10" and an empty ask therefore gets all rows set to GONE.
        boolean showValues = (!isFund && CommonUtils2.isNotEmpty(record.getBid()))
                || CommonUtils2.isNotEmpty(record.getAsk());

        if (showValues) {

            setValueRowsVisibility(View.VISIBLE);

            CharSequence bidPrice = BaseUIUtil.formatPipsPrice(record.getBid(), record.getSnapshotFlag());
            String bidVolume = record.getBidSize();

            this.bidPrice.setText(bidPrice);
            this.bidVolume.setText(bidVolume);

            // INVISIBLE rather than GONE keeps the separator's space when both bid fields are
            // empty; the ask separator below follows the same rule inline.
            BaseUIUtil.setVisibleOrInvisible(bidX, CommonUtils2.isNotEmpty(bidPrice) || CommonUtils2.isNotEmpty(bidVolume));

            // ask price and volume
            CharSequence askPrice1 = BaseUIUtil.formatPipsPrice(record.getAsk(), record.getSnapshotFlag());
            String askVolume = record.getAskSize();

            this.askPrice.setText(askPrice1);
            this.askVolume.setText(askVolume);

            askX.setVisibility(CommonUtils2.isNotEmpty(askPrice1) || CommonUtils2.isNotEmpty(askVolume) ? View.VISIBLE : View.INVISIBLE);

            // Yield mode is decided from the stored record's security type. In that mode the yield
            // views are shown and the spread is hidden; otherwise non-fund contracts get the
            // spread instead.
            boolean visible = ContractDetailsModel.isEnabledFor(this.record.getSecType());
            BaseUIUtil.setVisible(lastYield, visible);
            BaseUIUtil.setVisible(bidYield, visible);
            BaseUIUtil.setVisible(askYield, visible);
            BaseUIUtil.setVisible(yieldLabel, visible);

            BaseUIUtil.setVisible(lastYieldSlash, visible);
            BaseUIUtil.setVisible(askYieldSlash, visible);

            if (visible) {

                lastYield.setText(record.getLastYield());
                // Each slash is shown only when the yield value before it is present.
                BaseUIUtil.setVisible(lastYieldSlash, CommonUtils2.isNotEmpty(record.getLastYield()));
                bidYield.setText(record.getBidYield());
                askYield.setText(record.getAskYield());
                BaseUIUtil.setVisible(askYieldSlash, CommonUtils2.isNotEmpty(record.getAskYield()));
                spreadImg.setVisibility(View.GONE);
                spreadValue.setVisibility(View.GONE);

            } else {

                if (!SecType.isFund(SecType.fromCode(this.record.getSecType()))) {

                    spreadValue.setVisibility(View.VISIBLE);

                    String spread = this.record.getSpread();
                    // The spread icon appears only with a non-empty spread, and the value uses the
                    // same pips formatting as bid and ask.
                    BaseUIUtil.setVisible(spreadImg, CommonUtils2.isNotEmpty(spread));
                    spreadValue.setText(BaseUIUtil.formatPipsPrice(spread, record.getSnapshotFlag()));
                } else {
                    spreadImg.setVisibility(View.GONE);
                    spreadValue.setVisibility(View.GONE);
                }
            }
        } else {
            setValueRowsVisibility(View.GONE);
        }
    }

    /**
     * bidPrice stands in for the whole group, and the loop is skipped when it already has the
     * target visibility. For example, with rows VISIBLE and yield views set to GONE one by one, a
     * second call with VISIBLE leaves the yield views GONE.
     */
    public final void setValueRowsVisibility(int visibility) {
        if (bidPrice.getVisibility() != visibility) {
            for (final View priceValueView : priceValueViews) {
                priceValueView.setVisibility(visibility);
            }
        }
    }

    /**
     * The report button is shown only for a link starting with "http". Any other non-null link is
     * logged as an error and hidden, the same as a null link.
     */
    public final void updateBondReport() {
        final String bondReportLink = record.getBondReportLink();
        if (bondReportLink != null) {
            if (bondReportLink.startsWith("http")) {
                bondReport.setVisibility(View.VISIBLE);
            } else {
                getLogger().err(".setBondReport bond report link is invalid");
                bondReport.setVisibility(View.GONE);
            }
        } else {
            bondReport.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTagName() {
        return "PricePanelViewModel4";
    }

    @Override
    public void applyFormattedValue(Record r, int store) {

        // procedure to get right price value
        String price = r.getLastPrice();
        boolean isGrey = false;
        if (CommonUtils2.isEmptyText(price)) {
            isGrey = true;
            price = r.getMidPrice();
        }

        List<TextView> stateViews = getStateViews();
        // Text is written when either a price or a price attribute exists, so formatValue may
        // receive a null price here. Only views whose text differs are rewritten, and then every
        // view that is not VISIBLE is shown.
        if (price != null || r.getPriceAttribute() != null) {

            final boolean finalIsGrey = isGrey;
            CharSequence text = formatValue(store, price);

            stateViews.stream()
                    .filter(tv -> textDiffers(text, tv))
                    .forEach(tv -> applyTextToView(text, r, finalIsGrey, tv));

            stateViews.stream()
                    .filter(tv -> isHidden(tv))
                    .forEach(tv -> show(tv));
        } else {
            // With neither a price nor an attribute, every view that is not already GONE is
            // hidden.
            stateViews.stream()
                    .filter(tv -> isVisible(tv))
                    .forEach(tv -> hide(tv));
        }
    }

    /**
     * For a mid price, "Mid" is appended and rendered as a half-size superscript. With text
     * "101.50" (length 6), "101.50Mid" has length 9, so both spans cover characters 6 to 9.
     */
    private void applyTextToView(CharSequence text, Record r, boolean isGrey, TextView tv) {
        text = BaseUIUtil.ellipsizeAndBidi(text, r.getSnapshotFlag());
        if (isGrey) {
            CharSequence textWithMid = TextUtils.concat(text, "Mid");
            SpannableStringBuilder ssb = new SpannableStringBuilder(textWithMid);
            ssb.setSpan(new SuperscriptSpan(), text.length(), textWithMid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(0.5f), text.length(), textWithMid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTextIfChanged(tv, ssb, true);
        } else {
            setTextIfChanged(tv, text, true);
        }
    }

    /**
     * Each getter pairs the body view in the panel with its copy in the app bar header, so every
     * value the base class writes goes to both places. Change percent is the secondary pair, the
     * change is the primary pair and the price is the state pair.
     */
    @Override
    public List<TextView> getSecondaryViews() {
        return toViewList(priceChangePercentBody, priceChangePercentHeader);
    }

    @Override
    public List<TextView> getPrimaryViews() {
        return toViewList(priceChangeBody, priceChangeHeader);
    }

    @Override
    public List<TextView> getStateViews() {
        return toViewList(priceBody, priceHeader);
    }

    /**
     * Builds the description, ext-pos label and company name texts, writing each one only when it
     * differs from the cached last value.
     */
    public final void updateHeaderTexts() {

        String description = null;
        String extPos = null;
        String companyName = null;
        if (record != null) {
            // The description is taken from the record first, mapped for its security type.
            description = BaseUIUtil.getMappedDescription(ContractDescription2.descriptionFromRecord(record), record.getSecType());
            extPos = record.getPaxosLabel();
            companyName = record.getCompanyName();
        }

        // Falls back to the portfolio description, or to "" without a contract description. For
        // CFDs the symbol is prefixed, so symbol "XYZ" and description "D" give "XYZ D".
        if (CommonUtils2.isEmptyText(description)) {
            if (contractDescription != null) {
                description = BaseUIUtil.getPortfolioDescription(contractDescription);
            } else {
                description = "";
            }

            if (CommonUtils2.equalStrings(SecType.CFD.getCode(), contractDescription.getSecType())
                    && CommonUtils2.isNotEmpty(contractDescription.getSymbol())) {
                description = contractDescription.getSymbol() + " " + description;
            }
        }

        // The subtitle is null when isSuppressed is set, and then no suffix is added.
        CharSequence suffix = getSubtitle(descriptionHeader.getContext());

        String escapedDescription = CommonUtils2.nullToEmpty(description);
        CharSequence descriptionWithBoldSuffix = escapedDescription;

        // When the description already ends with the suffix, that tail is cut off first so it is
        // not shown twice. For example, "ABC NOTE" with suffix "NOTE" becomes "ABC " and then gets
        // "NOTE" appended as a bold note.
        if (CommonUtils2.isNotEmpty(suffix)) {
            if (escapedDescription.endsWith(suffix.toString())) {
                escapedDescription = escapedDescription.substring(0, escapedDescription.length() - suffix.length());
                descriptionWithBoldSuffix = escapedDescription;
            }
            descriptionWithBoldSuffix = BaseUIUtil.appendBoldNote(escapedDescription, suffix);
        }
        // The cache compares plain text only, so a change of styling alone does not trigger
        // setText.
        String nonBoldText = descriptionWithBoldSuffix.toString();

        if (!nonBoldText.equals(lastDescription)) {
            lastDescription = nonBoldText;
            descriptionHeader.setText(descriptionWithBoldSuffix);
        }

        // Objects.equals treats two nulls as equal and accepts null on either side.
        if (!Objects.equals(lastExtPosText, extPos)) {
            lastExtPosText = extPos;
            BaseUIUtil.setTextIfChanged(extPosHeader, extPos);
        }

        if (!Objects.equals(lastCompanyName, companyName)) {
            lastCompanyName = companyName;
            companyNameHeader.setText(companyName);
        }
    }

    /**
     * Shows or hides 'fund' fields
     */
    public final void updateFundFields() {

        // Fund fields are shown only for fund security types and set to GONE for all others.
        final SecType secType = SecType.fromCode(record.getSecType());
        if (SecType.isFund(secType)) {

            fundLabels.setVisibility(View.VISIBLE);
            fundValues.setVisibility(View.VISIBLE);
            fundDesc.setVisibility(View.VISIBLE);

            String val = record.getWeek52High();
            // Empty 52-week high, low and net expense values show "-" so that the columns stay
            // aligned.
            high52.setText(CommonUtils2.isEmptyText(val) ? "-" : val);
            val = record.getWeek52Low();
            low52.setText(CommonUtils2.isEmptyText(val) ? "-" : val);
            val = record.getNetExpense();
            netExp.setText(CommonUtils2.isEmptyText(val) ? "-" : val);
            fundDesc.setText(record.getFundDescription());

        } else {
            fundLabels.setVisibility(View.GONE);
            fundValues.setVisibility(View.GONE);
            fundDesc.setVisibility(View.GONE);
        }
    }

    public final void updateHighLow() {
        if (record == null) return;
        SecType secType = SecType.fromCode(record.getSecType());
        // The band is hidden for yield-mode types, crypto, funds, and any record that has related
        // records.
        if (ContractDetailsModel.isEnabledFor(record.getSecType())
                || SecType.isCrypto(secType)
                || SecType.isFund(secType)
                || !record.getRelatedRecords().isEmpty()) {
            highLowBand.setVisibility(View.GONE);
            return;
        }
        String low = record.getLow();
        String high = record.getHigh();
        String last = record.getLastPrice();
        // the band is hidden when low, high or last is missing
        boolean allPresent = CommonUtils2.isNotEmpty(low) && CommonUtils2.isNotEmpty(high) && CommonUtils2.isNotEmpty(last);
        if (!allPresent) {
            highLowBand.setVisibility(View.GONE);
        } else {
            highLowBand.setVisibility(View.VISIBLE);
            String open = record.getOpen();
            // An empty open parses to Double.MAX_VALUE and is still passed to the band. The last
            // and open prices are each passed twice to setData, each time beside its formatted
            // label.
            double openPrice = parsePrice(open);
            double lastPrice = parsePrice(last);
            double highPrice = parsePrice(high);
            double lowPrice = parsePrice(low);

            CharSequence formattedHigh = BaseUIUtil.ellipsizeAndBidi(high, record.getSnapshotFlag());
            CharSequence formattedLow = BaseUIUtil.ellipsizeAndBidi(low, record.getSnapshotFlag());
            // formatImpactText keeps any spans from ellipsizeAndBidi inside the localized "last"
            // and "open" labels.
            CharSequence formattedLast = formatImpactText(R.string.IMPACT_LAST_0, last, record.getSnapshotFlag());
            CharSequence formattedOpen = formatImpactText(R.string.IMPACT_OPEN_0, open, record.getSnapshotFlag());

            highLowBand.setData(highPrice, formattedHigh, lowPrice, formattedLow, openPrice, lastPrice, lastPrice, formattedLast, openPrice, formattedOpen, false, AndroidResources.getString(R.string.TODAYS_RANGE));
        }
    }

    @Override
    public void applyRecord(Record r, int status) {

        // The record is stored before the base update and the refresh calls, because those calls
        // read this.record rather than the parameter.
        this.record = r;
        super.applyRecord(r, status);
        contractHeader.updateInfoBar(r);
        updateHeaderTexts();
        updateMktOpenState();
        updateHighLow();
        updateFundFields();
        updateBondReport();
        updateSnapshotIcons(r);
    }

    public void setSectionListener(ContractDetailsHighlighter listener) {
        sectionListener = listener;
    }

    public final void updateMktOpenState() {

        if (record == null) {
            return;
        }

        final SecType secType = SecType.fromCode(record.getSecType());
        // The open/close state lines are hidden for the same yield-mode, crypto and fund types as
        // the range band.
        if (ContractDetailsModel.isEnabledFor(record.getSecType()) || SecType.isCrypto(secType) || SecType.isFund(secType)) {
            mktOpenState.setVisibility(View.GONE);
            mktOpenState2.setVisibility(View.GONE);
            return;
        }
        Record.MktOpenStatus state = record.getMarketOpenStatus();
        if (state != null) {
            mktOpenState.setVisibility(View.VISIBLE);
            mktOpenState.setText(record.getMarketOpenStatus().displayName());
        } else {
            mktOpenState.setVisibility(View.GONE);
        }

        // The countdown line is shown when either time is known, even if that time has already
        // passed. The timer task then clears itself on its first run.
        if (record.getCloseTime() != null || record.getOpenTime() != null) {
            mktOpenState2.setVisibility(View.VISIBLE);
            // The timer is created when none is running; later record updates reuse it. After
            // release() the task is null and the timer no longer exists.
            if (tillOpenTimer == null) {
                tillOpenTimer = new Timer();
                // A new wrapper task is scheduled each time because a java.util.TimerTask can only
                // be scheduled once, while tillOpenTask holds the shared logic. It runs with no
                // initial delay and then every 1000 ms.
                tillOpenTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        tillOpenTask.run();
                    }
                }, 0, 1000);
            }
        } else {
            mktOpenState2.setVisibility(View.GONE);
        }
    }

    public void onViewAttached() {
    }

    @Override
    public void updateRecordViews(Record record, int store) {
        // The base class writes price and change texts before the bid/ask rows are refreshed from
        // the same record.
        super.updateRecordViews(record, store);
        updateBidAsk(record);
    }

    public final void updateSnapshotIcons(Record r) {
        // All snapshot icons are hidden unless the snapshot feature is allowed and the record has
        // a non-empty streaming permission.
        boolean isSnapshotEnabled = Control.getInstance().getAllowedFeatures().isSnapshotEnabled();
        boolean isStreamingPermitted = CommonUtils2.isNotEmpty(r.getStreamingPermission());

        if (!isSnapshotEnabled || !isStreamingPermitted) {
            snapshotSeparator.setVisibility(View.GONE);
            snapshotRefreshIcon.setVisibility(View.GONE);
            snapshotDetailsIcon.setVisibility(View.GONE);
        } else {
            String mdAvailability = r.getMarketDataAvailability();
            // Primary data shows the refresh icon. Data that is pending primary and not indicative
            // shows the details icon instead. Any other availability shows neither icon and no
            // separator.
            boolean isPrimary = MarketDataAvailability.isPrimary(mdAvailability);
            if (isPrimary) {
                snapshotSeparator.setVisibility(View.VISIBLE);
                snapshotRefreshIcon.setVisibility(View.VISIBLE);
                snapshotDetailsIcon.setVisibility(View.GONE);
            } else {
                boolean isIndicative = MarketDataAvailability.isIndicative(mdAvailability);
                if (!isIndicative && MarketDataAvailability.isPrimaryPending(mdAvailability)) {
                    snapshotSeparator.setVisibility(View.VISIBLE);
                    snapshotRefreshIcon.setVisibility(View.GONE);
                    snapshotDetailsIcon.setVisibility(View.VISIBLE);
                } else {
                    snapshotSeparator.setVisibility(View.GONE);
                    snapshotRefreshIcon.setVisibility(View.GONE);
                    snapshotDetailsIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Formatting turns text into a plain String, so when text is a SpannableString its first
     * occurrence in the result is replaced with the spanned original. For example, with a result
     * of "Last 12.5", placeholderPos is 5 and characters 5 to 9 get the spans back.
     */
    public final CharSequence formatImpactText(int resId, CharSequence text, String snapshotFlag) {
        text = BaseUIUtil.ellipsizeAndBidi(text, snapshotFlag);
        String formatWithPlaceholder = AndroidResources.getFormattedString(resId, text);
        if (text instanceof SpannableString) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(formatWithPlaceholder);
            int placeholderPos = formatWithPlaceholder.indexOf(text.toString());
            ssb.replace(placeholderPos, placeholderPos + text.length(), text);
            return ssb;
        } else {
            return formatWithPlaceholder;
        }
    }

    /**
     * Returns null when isSuppressed is set. Otherwise it uses the record's colored text, or the
     * delayed text from the contract description when no record exists.
     */
    public CharSequence getSubtitle(Context context) {
        if (isSuppressed) return null;
        if (this.record != null) {
            return BaseUIUtil.getRecordTextWithColor(context, record);
        } else {
            return BaseUIUtil.getDelayedText(context, contractDescription);
        }
    }

    public void setupPrivacyToggle() {
        if (privacyModeToggle != null) {
            privacyModeToggle.setOnClickListener(v -> onPrivacyToggleClicked(privacyModeToggle, v));
            updatePrivacyToggle();
        }
    }

    public void updatePrivacyToggle() {

        if (privacyModeToggle != null) {

            // The toggle appears only when the persisted privacy mode setting is on, and its
            // checked state mirrors the activity's current mode.
            if (TwsPersistentSettings.instance.isPrivacyMode()) {
                privacyModeToggle.setChecked(isPrivacyModeOn());
                privacyModeToggle.setVisibility(View.VISIBLE);
            } else {
                privacyModeToggle.setVisibility(View.GONE);
            }
        }
    }

    public void collapse() {
        setExpanded(false);
    }

    /**
     * The arrow is rotated 0 degrees when expanded and 180 degrees when collapsed.
     * beginDelayedTransition must run before the visibility change so ChangeBounds can capture the
     * starting bounds. The new state is saved in user settings when they are available.
     */
    public final void setExpanded(boolean expand) {
        marketDataExpand.setActivated(expand);
        marketDataExpand.setRotation(expand ? 0 : 180);
        if (sectionListener != null) {
            sectionListener.onHighlighterShown(marketExpandHighlighter);
        }
        if (coordinatorView != null) {
            TransitionManager.beginDelayedTransition(((ViewGroup) coordinatorView), new ChangeBounds());
        }
        BaseUIUtil.setVisible(marketDataHolder, expand);
        final AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setMarketDataPanelExpanded(expand);
        }
    }

    public View getNotificationButton() {
        return notificationButton;
    }

    /**
     * Clears the fragment, so privacy calls become no-ops, and stops the countdown. appBarLayout
     * is also cleared here, so unregisterListener has to be called before this.
     */
    public void release() {
        fragment = null;
        appBarLayout = null;
        sectionListener = null;
        if (tillOpenTimer != null) {
            tillOpenTimer.cancel();
            tillOpenTimer = null;
            tillOpenTask = null;
        }
        snapshotRefreshIcon.setOnClickListener(null);
        snapshotDetailsIcon.setOnClickListener(null);
    }

    /**
     * The expand control and its highlighter are shown only when the market data panel layout for
     * accountId has active columns. Once a section listener is set, it controls the highlighter
     * instead of setting the visibility directly.
     */
    public void updateExpandVisibility() {
        boolean fieldsConfigured = !BaseLayoutManager.getMarketDataPanelLayout(accountId).getActiveColumns().isEmpty();
        BaseUIUtil.setVisible(marketExpandContainer, fieldsConfigured);
        if (sectionListener != null) {
            if (fieldsConfigured) {
                sectionListener.showHighlighter(marketExpandHighlighter);
            } else {
                sectionListener.hideHighlighter(marketExpandHighlighter);
            }
        } else {
            BaseUIUtil.setVisible(marketExpandHighlighter, fieldsConfigured);
        }
    }

    /**
     * Compares how much of pricesLayoutBig remains visible with the last measured ratio. It fades
     * in the header price and fades out the company name once the big block is mostly scrolled
     * away, and it reverses this when the block comes back.
     */
    public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * visibilityRatio is the last measured visible fraction. allowForwardAnimation is true
         * while the header price is hidden, so only the show animation can fire. lastOffset
         * filters out repeated offsets, and visibleRect is reused for each measurement.
         */
        public float visibilityRatio = 1f;
        public boolean allowForwardAnimation = true;
        public int lastOffset = 0;
        public Rect visibleRect = new Rect();

        public AppBarOffsetListener(View view, Bundle savedInstanceState) {

            if (savedInstanceState != null) {
                visibilityRatio = savedInstanceState.getFloat("AppbarOffsetChangeListener.visibilityRatio", 1);
                allowForwardAnimation = savedInstanceState.getBoolean("AppbarOffsetChangeListener.allowForwardAnimation", true);
                visibleRect = savedInstanceState.getParcelable("AppbarOffsetChangeListener.visibleRect");
                if (visibleRect == null) {
                    visibleRect = new Rect();
                }
            }
        }

        /**
         * The ratio is (bottom - top) / bottom. With bottom 200 and top 150 it is 0.25; after a
         * previous 1.0 the delta is -0.75, so with forward animation allowed the result is TRUE. A
         * negative top leaves the ratio at 0.
         */
        public final Boolean computeVisibility(Rect visibleRect) {
            float offsetRatio = 0;
            float delta;
            float height = visibleRect.bottom;
            // A zero height returns TRUE without updating visibilityRatio.
            if (height == 0) return Boolean.TRUE;
            if (visibleRect.top >= 0) {
                offsetRatio = (height - visibleRect.top) / height;
            }
            delta = offsetRatio - visibilityRatio;

            Boolean animate = null;
            // The 0.5 threshold together with the direction flag gives hysteresis. The result is
            // null when nothing should change, TRUE to show the header price and FALSE to hide it.
            if (offsetRatio < 0.5f && delta < 0 && allowForwardAnimation) {
                animate = Boolean.TRUE;
            } else if (offsetRatio > 0.5f && delta > 0 && !allowForwardAnimation) {
                animate = Boolean.FALSE;
            }
            visibilityRatio = offsetRatio;
            return animate;
        }

        public void saveState(Bundle savedInstanceState) {
            savedInstanceState.putFloat("AppbarOffsetChangeListener.visibilityRatio", visibilityRatio);
            savedInstanceState.putBoolean("AppbarOffsetChangeListener.allowForwardAnimation", allowForwardAnimation);
            savedInstanceState.putParcelable("AppbarOffsetChangeListener.visibleRect", visibleRect);
        }

        /**
         * Showing the header price clears allowForwardAnimation, and hiding it sets it again, so
         * each animation can only be followed by its opposite.
         */
        public final void animateHeader(final boolean visible) {
            allowForwardAnimation = !visible;
            // Alpha starts at the opposite end and then fades. onAnimationStart makes the view
            // VISIBLE so the fade-in can be seen, and onAnimationEnd leaves it INVISIBLE rather
            // than GONE, so the layout does not shift.
            pricesLayout.setAlpha(visible ? 0f : 1f);
            pricesLayout.animate()
                    .alpha(visible ? 1f : 0f)
                    .setDuration(350L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            pricesLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            pricesLayout.setVisibility(View.VISIBLE);
                        }
                    });
            // The company name fades the opposite way to the header price, so at any moment only
            // one of them ends up visible.
            companyNameHeader.setAlpha(visible ? 1f : 0f);
            companyNameHeader.animate()
                    .alpha(visible ? 0f : 1f)
                    .setDuration(350L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            companyNameHeader.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            companyNameHeader.setVisibility(View.VISIBLE);
                        }
                    });
        }

        @Override
        public void onOffsetChanged(AppBarLayout layout, int offset) {
            // Repeated identical offsets are ignored. Otherwise the big block's local visible rect
            // is measured into the reused visibleRect.
            if (offset == lastOffset) return;
            lastOffset = offset;
            pricesLayoutBig.getLocalVisibleRect(visibleRect);
            Boolean visible = computeVisibility(visibleRect);
            if (visible != null) {
                animateHeader(visible);
            }
        }
    }

    /**
     * Restores the expanded state saved by setExpanded, without a transition, before attaching the
     * offset listener. Each call must be paired with unregisterListener.
     */
    public void registerListener() {
        final AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            boolean expanded = settings.isMarketDataPanelExpanded();
            marketDataExpand.setActivated(expanded);
            marketDataExpand.setRotation(marketDataExpand.isActivated() ? 0 : 180);
            BaseUIUtil.setVisible(marketDataHolder, expanded);
        }
        appBarLayout.addOnOffsetChangedListener(appBarListener);
    }

    /**
     * Must run while appBarLayout is still set, before release clears it.
     */
    public void unregisterListener() {
        appBarLayout.removeOnOffsetChangedListener(appBarListener);
    }
}
