/*
 * Keeps a contract's price header in step with a live market-data Record, writing each value to
 * both the small and the tiny variant of its view. The inherited RecordTextUpdater hooks
 * (applyRecord, applyFormattedValue, updateStateAndColors, updateRecordViews) fill the last price,
 * change, bid/ask, high/low, yield and exchange views. A global layout listener then hides labels
 * that collide once real positions are measured. One CollapsingButtonViewModel shows at most one
 * decoration at a time, chosen from snapshot refresh, details and bond report. The shared flags
 * snapshotMode, disabled and showLastExchange decide what is shown, so they take effect from the
 * next record update; the snapshot refresh state is recomputed through updateSnapshotButton on the
 * UI thread.
 */
package atws.activity.contractdetails;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.AndroidResources;
import app.snapshot.BboExchangesDialog;
import utils.CommonUtils2;
import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import app.contract3.SecType;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.ProgressAnimation;
import atws.shared.ui.table.ChartRowHolder;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.appbar.AppBarLayout;

import control.Control;
import control.MarketDataAvailability;
import control.Record;
import control.SnapshotUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import utils.Logger;

/**
 * The getPrimaryViews, getSecondaryViews and getStateViews overrides hand the base class the
 * change, change-percent and price view pairs, while the overridden record hooks add the
 * panel-specific parts.
 */
public class PricePanelViewModel extends RecordTextUpdater {
  /**
   * The tag includes this object's toString, so log lines from different panels can be told apart.
   */
  public final Logger logger2 = new Logger("PricePanelViewModel " + this + ":");
  /**
   * Resolved once when the class loads and used as a String.format pattern with one argument, the
   * exchange name, for the last, bid and ask exchange labels.
   */
  public static final String exchangeFormat = AndroidResources.getString(atws.app.R.string.EXCHANGES_SHORT);

  // following objects storing corresponding data in small and tiny view.
  public final Activity activity;
  public final View rootView;
  public final TextView priceS;
  public final TextView priceT;
  public final TextView changeS;
  public final TextView changeT;
  public final TextView changePercentS;
  public final TextView changePercentT;
  public final View highLowPanelS;
  public final TextView highPriceS;
  public final TextView lowPriceS;
  public final TextView bidPriceS;
  public final TextView bidPriceT;
  public final TextView bidVolumeS;
  public final TextView bidVolumeT;
  public final View bidXS;
  public final View bidXT;
  public final View bidLabelS;
  public final TextView askPriceS;
  public final TextView askPriceT;
  public final TextView askVolumeS;
  public final TextView askVolumeT;
  public final View askXS;
  public final View askXT;
  public final View askLabelS;
  public final ViewGroup lastYieldContainer;
  public final TextView lastYieldValue;
  public final ViewGroup askYieldContainer;
  public final TextView askYieldValue;
  public final View askYieldLabel;
  public final ViewGroup bidYieldContainer;
  public final TextView bidYieldValue;
  public final View bidYieldLabel;
  /**
   * Shown or hidden as one group by setSnapshotViewsVisible, which getSnapshotDecoration calls on
   * each state update.
   */
  public final View[] snapshotViews;

  /**
   * Every view that follows bid/ask availability; setBidAskVisibility walks it, and the
   * constructor dumps the view tree if any entry came back null from findViewById.
   */
  public View[] bidAskViews;

  public final ViewGroup lastExchangeContainer;
  public final TextView lastExchange;
  public final TextView lastX;
  public final TextView lastSize;

  public final ViewGroup bidExchangeContainer;
  public final TextView bidExchange;

  public final ViewGroup askExchangeContainer;
  public final TextView askExchange;

  public final TextView descriptionView;
  public final TextView extPosHolder;

  public final View infoIcon;

  public final View snapshotExchangesContainer;
  public final TextView exchangeText;
  public final TextView timeText;

  public final CollapsingButtonViewModel collapsingButton;
  public final View snapshotRefreshText;
  public final View snapshotRefreshIcon;

  /**
   * Mirrors whether SCROLL_FLAG_EXIT_UNTIL_COLLAPSED is set on the root view, so
   * updateAppBarScroll touches the layout params only when the state flips.
   */
  public boolean appBarScrollEnabled = true;
  public boolean snapshotMode;
  /**
   * Drives the bid/ask highlight; in snapshot mode it also decides through canRefreshSnapshot
   * whether a refresh is allowed.
   */
  public ProgressAnimation priceHighlighter;

  /**
   * True when the last record had both a high and a low; alignViews reads it so that it re-shows
   * the high/low panel only when there is a range to show.
   */
  public boolean m_hasPriceRange;

  public Record record;
  public final ContractDescription2 instrument;
  /**
   * The ask label's anchor ids, saved when applyFormattedValue collapses the price row and put
   * back when a price returns; both stay 0 (no anchor) until the first collapse.
   */
  public int savedAlignBottomRule;
  public int savedBelowRule;

  /**
   * Compared with Objects.equals, so extPosHolder is rewritten only when the details change,
   * including changes to or from null.
   */
  public String lastDetail = "";
  /**
   * Set only by disableExtras; it suppresses the info icon, the last exchange row and the
   * snapshot/details decorations.
   */
  public boolean disabled = false;

  public PricePanelViewModel(Activity activity, View rootView, ContractDescription2 instrument, boolean snapshotMode) {
    super(rootView);

    m_hasPriceRange = false;

    this.activity = activity;
    this.rootView = rootView;

    priceS = (TextView)rootView.findViewById(atws.app.R.id.priceS);
    BaseUIUtil.setDescriptionPair(priceS, null, "PRICE_S");
    priceT = (TextView)rootView.findViewById(atws.app.R.id.priceT);
    BaseUIUtil.setDescriptionPair(priceT, null, "PRICE_T");
    changeS = (TextView)rootView.findViewById(atws.app.R.id.changeS);
    BaseUIUtil.setDescriptionPair(changeS, null, "CHANGE_S");
    changeT = (TextView)rootView.findViewById(atws.app.R.id.changeT);
    BaseUIUtil.setDescriptionPair(changeT, null, "CHANGE_T");
    changePercentS = (TextView)rootView.findViewById(atws.app.R.id.changePercentS);
    BaseUIUtil.setDescriptionPair(changePercentS, null, "CHANGE_PERCENT_S");
    changePercentT = (TextView)rootView.findViewById(atws.app.R.id.changePercentT);
    BaseUIUtil.setDescriptionPair(changePercentT, null, "CHANGE_PERCENT_T");

    highLowPanelS = rootView.findViewById(atws.app.R.id.highLowPanelS);
    BaseUIUtil.setDescriptionPair(highLowPanelS, null, "HIGH_LOW_PANEL_S");
    highPriceS = (TextView)rootView.findViewById(atws.app.R.id.highPriceS);
    BaseUIUtil.setDescriptionPair(highPriceS, null, "HIGH_PRICE_S");
    lowPriceS = (TextView)rootView.findViewById(atws.app.R.id.lowPriceS);
    BaseUIUtil.setDescriptionPair(lowPriceS, null, "LOW_PRICE_S");
    bidPriceS = (TextView)rootView.findViewById(atws.app.R.id.bidPriceS);
    BaseUIUtil.setDescriptionPair(bidPriceS, null, "BID_PRICE_S");
    bidPriceT = (TextView)rootView.findViewById(atws.app.R.id.bidPriceT);
    BaseUIUtil.setDescriptionPair(bidPriceT, null, "BID_PRICE_T");
    bidVolumeS = (TextView)rootView.findViewById(atws.app.R.id.bidVolumeS);
    BaseUIUtil.setDescriptionPair(bidVolumeS, null, "BID_VOLUME_S");
    bidVolumeT = (TextView)rootView.findViewById(atws.app.R.id.bidVolumeT);
    BaseUIUtil.setDescriptionPair(bidVolumeT, null, "BID_VOLUME_T");
    bidXS = rootView.findViewById(atws.app.R.id.bidXS);
    BaseUIUtil.setDescriptionPair(bidXS, null, "BID_X_S");
    bidXT = rootView.findViewById(atws.app.R.id.bidXT);
    BaseUIUtil.setDescriptionPair(bidXT, null, "BID_X_T");
    bidLabelS = rootView.findViewById(atws.app.R.id.bidLabelS);
    askPriceS = (TextView)rootView.findViewById(atws.app.R.id.askPriceS);
    BaseUIUtil.setDescriptionPair(askPriceS, null, "ASK_PRICE_S");
    askPriceT = (TextView)rootView.findViewById(atws.app.R.id.askPriceT);
    BaseUIUtil.setDescriptionPair(askPriceT, null, "ASK_PRICE_T");
    askVolumeS = (TextView)rootView.findViewById(atws.app.R.id.askVolumeS);
    BaseUIUtil.setDescriptionPair(askVolumeS, null, "ASK_VOLUME_S");
    askVolumeT = (TextView)rootView.findViewById(atws.app.R.id.askVolumeT);
    BaseUIUtil.setDescriptionPair(askVolumeT, null, "ASK_VOLUME_T");
    askXS = rootView.findViewById(atws.app.R.id.askXS);
    BaseUIUtil.setDescriptionPair(askXS, null, "ASK_X_S");
    askXT = rootView.findViewById(atws.app.R.id.askXT);
    BaseUIUtil.setDescriptionPair(askXT, null, "ASK_X_T");
    askLabelS = rootView.findViewById(atws.app.R.id.askLabelS);
    lastYieldContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.lastYieldContainer);
    lastYieldValue = (TextView)rootView.findViewById(atws.app.R.id.lastYieldValue);
    BaseUIUtil.setDescriptionPair(lastYieldValue, null, "LAST_YIELD");
    askYieldContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.askYieldContainer);
    askYieldValue = (TextView)rootView.findViewById(atws.app.R.id.askYieldValue);
    askYieldLabel = rootView.findViewById(atws.app.R.id.askYieldLabel);
    BaseUIUtil.setDescriptionPair(askYieldValue, null, "ASK_YIELD");
    bidYieldContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.bidYieldContainer);
    bidYieldValue = (TextView)rootView.findViewById(atws.app.R.id.bidYieldValue);
    bidYieldLabel = rootView.findViewById(atws.app.R.id.bidYieldLabel);
    BaseUIUtil.setDescriptionPair(bidYieldValue, null, "BID_YIELD");

    // The two background views are reachable only through this array, so they change visibility
    // together with the prices.
    bidAskViews = new View[] {
      bidPriceS,
      bidPriceT,
      bidLabelS,
      bidVolumeS,
      bidVolumeT,
      bidXS,
      bidXT,
      rootView.findViewById(atws.app.R.id.bidBackgroundS),
      askPriceS,
      askPriceT,
      askLabelS,
      askVolumeS,
      askVolumeT,
      askXS,
      askXT,
      rootView.findViewById(atws.app.R.id.askBackgroundS),
      lastYieldContainer,
      askYieldContainer,
      bidYieldContainer
    };

    // The three exchange containers reuse one row layout, so each inner exchange TextView is found
    // by the same id under its own container rather than under rootView.
    lastExchangeContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.lastExchangeContainer);
    BaseUIUtil.setDescriptionPair(lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER");
    lastExchange = (TextView)lastExchangeContainer.findViewById(atws.app.R.id.exchange);
    BaseUIUtil.setDescriptionPair(lastExchange, null, "LAST_EXCHANGE");
    lastX = (TextView)lastExchangeContainer.findViewById(atws.app.R.id.lastX);
    BaseUIUtil.setDescriptionPair(lastX, null, "LAST_X");
    lastSize = (TextView)lastExchangeContainer.findViewById(atws.app.R.id.lastSize);
    BaseUIUtil.setDescriptionPair(lastSize, null, "LAST_SIZE");

    bidExchangeContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.bidExchangeContainer);
    BaseUIUtil.setDescriptionPair(bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER");
    bidExchange = (TextView)bidExchangeContainer.findViewById(atws.app.R.id.exchange);
    BaseUIUtil.setDescriptionPair(bidExchange, null, "BID_EXCHANGE");

    askExchangeContainer = (ViewGroup)rootView.findViewById(atws.app.R.id.askExchangeContainer);
    BaseUIUtil.setDescriptionPair(askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER");
    askExchange = (TextView)askExchangeContainer.findViewById(atws.app.R.id.exchange);
    BaseUIUtil.setDescriptionPair(askExchange, null, "ASK_EXCHANGE");
    descriptionView = (TextView)rootView.findViewById(atws.app.R.id.descriptionS);
    extPosHolder = (TextView)rootView.findViewById(atws.app.R.id.ext_pos_holder);
    infoIcon = rootView.findViewById(atws.app.R.id.infoIconS);

    snapshotExchangesContainer = rootView.findViewById(atws.app.R.id.snapshotExchangesContainerS);
    exchangeText = (TextView)rootView.findViewById(atws.app.R.id.exchange_text);
    timeText = (TextView)rootView.findViewById(atws.app.R.id.time_text);

    // Only sets flags here, so showLastExchange and showSnapshotExchanges are ready before the
    // first applyFormattedValue; the field starts false, so the returned change flag is simply
    // whether snapshot mode was requested.
    setSnapshotMode(snapshotMode);

    // Each click opens the exchanges dialog for conId, which stays null until applyRecord has run.
    lastExchangeContainer.setOnClickListener(clicked -> onLastExchangeClick(clicked));
    bidExchangeContainer.setOnClickListener(clicked -> onBidExchangeClick(clicked));
    askExchangeContainer.setOnClickListener(clicked -> onAskExchangeClick(clicked));

    // The button starts in Mode.GONE (see its constructor), so no label or icon shows until
    // updateDecorationMode picks a mode.
    collapsingButton = new CollapsingButtonViewModel(
      (TextView)rootView.findViewById(atws.app.R.id.collapsingButtonLabelS),
      (TextView)rootView.findViewById(atws.app.R.id.collapsingButtonLabelT),
      (ImageView)rootView.findViewById(atws.app.R.id.collapsingButtonIconS),
      (ImageView)rootView.findViewById(atws.app.R.id.collapsingButtonIconT));

    ProgressBar progressBar = (ProgressBar)rootView.findViewById(atws.app.R.id.snapshot_progress);
    snapshotRefreshText = rootView.findViewById(atws.app.R.id.snapshot_refresh_text);
    snapshotRefreshIcon = rootView.findViewById(atws.app.R.id.snapshot_refresh_iconS);

    // Also collects the tiny refresh icon, which is found only here, so it follows the same
    // visibility as the small snapshot views.
    snapshotViews = new View[]{
      rootView.findViewById(atws.app.R.id.snapshot_progress_separator),
      snapshotRefreshIcon,
      snapshotRefreshText,
      progressBar,
      timeText,
      rootView.findViewById(atws.app.R.id.snapshotRefreshIconT),
    };

    this.instrument = instrument;
    // record is still null at this point, so the description comes from instrument alone, or is
    // empty when instrument is null too.
    updateContractDescription();

    // Fires after each global layout pass, when measured positions exist, to re-run the overlap
    // checks in alignViews and updateTags.
    priceS.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());

    // Only the first null is reported, with a single dump of the whole tree; the loop then stops.
    for (View v : bidAskViews) {
      if (v == null) {
        logger2.err("Some view not found! Views:" + Arrays.toString(bidAskViews));
        logViewTree(this.rootView);
        break;
      }
    }

    // Receives the resource ids of the bid/ask backgrounds and texts rather than the views
    // themselves.
    priceHighlighter = new ProgressAnimation(rootView,
      atws.app.R.id.bidBackgroundS,
      atws.app.R.id.askBackgroundS,
      atws.app.R.id.bidPriceS,
      atws.app.R.id.bidVolumeS,
      atws.app.R.id.bidXS,
      atws.app.R.id.bidLabelS,
      atws.app.R.id.bidPriceT,
      atws.app.R.id.askPriceS,
      atws.app.R.id.askVolumeS,
      atws.app.R.id.askXS,
      atws.app.R.id.askLabelS,
      atws.app.R.id.askPriceT);
  }

  /**
   * Whether the last, bid and ask exchange rows may show; setSnapshotMode and setShowLastExchange
   * fold in disabled and snapshotMode, while setLastExchangeVisible and disableExtras set it
   * directly.
   */
  public boolean showLastExchange;
  /**
   * Equals snapshotMode after each setSnapshotMode call and picks the snapshot exchanges row in
   * applyFormattedValue.
   */
  public boolean showSnapshotExchanges;

  private void onLastExchangeClick(View v) {
    // Uses the record from the last applyRecord; before any record arrives, the dialog gets a null
    // exchange.
    BboExchangesDialog.show(activity, conId, record != null ? record.getLastExchange() : null);
  }

  private void onBidExchangeClick(View v) {
    BboExchangesDialog.show(activity, conId, record != null ? record.getBidExchange() : null);
  }

  private void onAskExchangeClick(View v) {
    BboExchangesDialog.show(activity, conId, record != null ? record.getAskExchange() : null);
  }

  private void refreshSnapshotState() {
    // With no record yet, a refresh counts as allowed; otherwise the latest record is looked up by
    // symbol and judged by canRefreshSnapshot.
    boolean canRefresh = (record == null) || canRefreshSnapshot(getCurrentRecord());

    // setEnabledForMode ignores the call and logs a warning unless the button is already in
    // SNAPSHOT mode.
    collapsingButton.setEnabledForMode(
      canRefresh,
      CollapsingButtonViewModel.Mode.SNAPSHOT);
  }

  /**
   * Called from updateRecordViews; the parameter shadows the record field. The icon can appear
   * only outside snapshot mode and while extras are not disabled.
   */
  public void updateInfoIcon(Record record) {
    boolean showInfoIcon = false;

    if (!snapshotMode && !disabled) {
      int statusColor = BaseUIUtil.getStatusColor(record, record.getMarketDataAvailability(), false);
      // Only a status color value of exactly 8 from getStatusColor turns the icon on; any other
      // value hides it.
      showInfoIcon = statusColor == 8;
    }

    setInfoIconVisible(showInfoIcon);
  }

  public void setInfoIconVisible(boolean visible) {
    // The click listener is cleared whenever the icon hides, and a shown icon takes whatever
    // infoClickListener holds at that moment.
    BaseUIUtil.setVisible(infoIcon, visible);
    infoIcon.setOnClickListener(visible ?
                                infoClickListener :
                                null);
  }

  /**
   * Default action opens activity dialog 162 through the managed-dialog API; setInfoClickListener
   * can replace it.
   */
  public View.OnClickListener infoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      activity.showDialog(162);
    }
  };

  /** Replaces what a click on the info icon does; it applies from the next info icon update. */
  public void setInfoClickListener(View.OnClickListener listener) {
    infoClickListener = listener;
  }

  public final void setSnapshotViewsVisible(boolean isVisible) {
    BaseUIUtil.setVisibleAll(isVisible, snapshotViews);

    if (isVisible) {
      // While the highlight animation runs, the refresh icon and text stay hidden even though the
      // rest of the group is shown.
      if (priceHighlighter.isRunning()) {
        BaseUIUtil.setVisible(snapshotRefreshIcon, false);
        BaseUIUtil.setVisible(snapshotRefreshText, false);
      }
      // The result is discarded; the call is made so that priceHighlighter gets the current record
      // and snapshotButtonUpdater. getCurrentRecord reads record, so this path expects applyRecord
      // to have run.
      canRefreshSnapshot(getCurrentRecord());
    }
  }

  // returns true if value changed
  public boolean setSnapshotMode(boolean mode) {
    // Compared before the field is overwritten: current false with mode true returns true, and the
    // same value twice returns false.
    boolean modeChanged = (mode != snapshotMode);
    snapshotMode = mode;
    // When no persistent settings are available (null), the last exchange row stays off whatever
    // the mode.
    AppSettings settings = UserPersistentStorage.getInstance();
    showLastExchange = !disabled && !snapshotMode && settings != null && settings.showLastExchange();
    showSnapshotExchanges = snapshotMode;
    return modeChanged;
  }

  public void setSnapshotClickListener(View.OnClickListener listener) {
    // The same listener serves the refresh text and the collapsing button in SNAPSHOT and DETAILS
    // modes.
    snapshotRefreshText.setOnClickListener(listener);
    collapsingButton.setDefaultClickListener(listener);
  }

  public void setShowLastExchange(boolean showLastExchange) {
    // The requested value is forced to false while disabled or in snapshot mode; with a record
    // present the views are redrawn at once through updateFromRecord.
    this.showLastExchange = !disabled && !snapshotMode && showLastExchange;

    if (record != null) {
      updateFromRecord(record);
    }
  }

  public void setRootViewVisible(boolean isVisible) {
    BaseUIUtil.setVisible(rootView, isVisible);
  }

  /**
   * Outside snapshot mode a refresh is always allowed; in snapshot mode the answer comes from
   * priceHighlighter.updateFor, which is also handed snapshotButtonUpdater.
   */
  public final boolean canRefreshSnapshot(Record updateRecord) {
    if (snapshotMode) {
      return priceHighlighter.updateFor(updateRecord, snapshotButtonUpdater);
    }
    return true;
  }

  /**
   * Built once per instance, so the same Runnable object is passed on every canRefreshSnapshot
   * call.
   */
  public final Runnable snapshotButtonUpdater = this::updateSnapshotButton;

  /**
   * Registered on priceS's tree observer; each global layout runs alignViews and then updateTags
   * against the measured positions.
   */
  public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public void onGlobalLayout() {
      alignViews();
      updateTags();
    }

    public final void alignViews() {
      // make sure that HighPrice/LowPrice block is not overlapping with Change/ChangePercent views
      boolean shouldHideHighLow;
      // In RTL the panel overlaps when its right edge passes the smaller left edge of the two
      // change views; in LTR, when its left edge falls before their larger right edge. Example
      // LTR: change right 120, percent right 180, panel left 170, and 170 < 180 hides the panel.
      if (BaseUIUtil.isRtl()) {
        shouldHideHighLow = highLowPanelS.getRight() > Math.min(changeS.getLeft(), changePercentS.getLeft());
      }
      else {
        shouldHideHighLow = highLowPanelS.getLeft() < Math.max(changeS.getRight(), changePercentS.getRight());
      }
      // INVISIBLE keeps the panel's space; without overlap it is re-shown only if the record had a
      // range, so the hiding done by updateHighLow stands.
      if (shouldHideHighLow) {
        highLowPanelS.setVisibility(View.INVISIBLE);
      }
      else if (m_hasPriceRange) {
        highLowPanelS.setVisibility(View.VISIBLE);
      }

      // The label checks run only while the bid/ask group is not GONE, because gone views are not
      // laid out.
      if (askLabelS.getVisibility() != View.GONE) {
        // hide Ask-Label if Ask-Volume view is intersecting with it
        boolean shouldHideAsk;
        // Ask volume and label share a row; they collide when the volume's edge crosses the
        // label's near edge, mirrored for RTL.
        if (BaseUIUtil.isRtl()) {
          shouldHideAsk = askVolumeS.getLeft() < askLabelS.getRight();
        }
        else {
          shouldHideAsk = askVolumeS.getRight() > askLabelS.getLeft();
        }
        askLabelS.setVisibility(shouldHideAsk ? View.INVISIBLE : View.VISIBLE);

        // anchor Ask-Volume view to corresponding background when Ask-Label must be hidden
        if (shouldHideAsk) {
          ((RelativeLayout.LayoutParams)askVolumeS.getLayoutParams()).addRule(RelativeLayout.ALIGN_END, atws.app.R.id.askBackgroundS);
        }
        else {
          ((RelativeLayout.LayoutParams)askVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_END);
        }

        // The ask yield label follows the ask label so both hide or show together.
        askYieldLabel.setVisibility(shouldHideAsk ? View.INVISIBLE : View.VISIBLE);

        // hide Bid-Label if Bid-Volume view is intersecting with it
        boolean shouldHideBid;
        // Mirror of the ask check: the bid volume sits on the other side of its label.
        if (BaseUIUtil.isRtl()) {
          shouldHideBid = bidVolumeS.getRight() > bidLabelS.getLeft();
        }
        else {
          shouldHideBid = bidVolumeS.getLeft() < bidLabelS.getRight();
        }
        bidLabelS.setVisibility(shouldHideBid ? View.INVISIBLE : View.VISIBLE);

        // anchor Bid-Volume view to corresponding background when Bid-Label must be hidden
        if (shouldHideBid) {
          ((RelativeLayout.LayoutParams)bidVolumeS.getLayoutParams()).addRule(RelativeLayout.ALIGN_START, atws.app.R.id.bidBackgroundS);
        }
        else {
          ((RelativeLayout.LayoutParams)bidVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
        }

        bidYieldLabel.setVisibility(shouldHideBid ? View.INVISIBLE : View.VISIBLE);
      }
    }

    /**
     * The tiny bid price tag is the style marker: the small bid/ask prices copy it when there is
     * room and get "transparent" otherwise. Layout is requested only on a real change, which keeps
     * each pass from starting another. Example LTR: percent right 200, bid left 210 gives change
     * true, so the tags are copied.
     */
    public final void updateTags() {
      // use transparent bid/ask tags while the tiny bid price overlaps the tiny change percent
      boolean change;
      if (BaseUIUtil.isRtl()) {
        change = changePercentT.getLeft() >= bidPriceT.getRight();
      }
      else {
        change = bidPriceT.getLeft() >= changePercentT.getRight();
      }

      if (change) {
        // Both tiny and small price views need a tag from the layout, because equals is called on
        // bidPriceS's tag.
        if (!bidPriceS.getTag().equals(bidPriceT.getTag())) {
          bidPriceS.setTag(bidPriceT.getTag());
          askPriceS.setTag(askPriceT.getTag());

          bidPriceS.requestLayout();
          askPriceS.requestLayout();
        }
      }
      else {
        if (bidPriceS.getTag().equals(bidPriceT.getTag())) {
          bidPriceS.setTag("transparent");
          askPriceS.setTag("transparent");

          bidPriceS.requestLayout();
          askPriceS.requestLayout();
        }
      }
    }
  }

  @Override
  public void applyFormattedValue(Record rec, int color) {
    // With neither a last nor a close price, the price row collapses, the ask label is re-anchored
    // below the yield container, base formatting is skipped and the last exchange row hides.
    if (rec.getLastPrice() == null && rec.close() == null) {
      // The visibility check makes the collapse happen once; for two empty records in a row, the
      // rules are saved only on the first, so the already-changed values never overwrite them.
      if (priceS != null && priceS.getVisibility() != View.GONE) {
        priceS.setVisibility(View.GONE);
        priceT.setVisibility(View.GONE);

        if (askLabelS == null) {
          View viewById = rootView.findViewById(atws.app.R.id.askLabelS);
          logger2.err("askLabelS is null, additional search:" + viewById);
          logViewTree(rootView);
        }

        RelativeLayout.LayoutParams askLabelLayoutParams = (RelativeLayout.LayoutParams)askLabelS.getLayoutParams();

        // getRules() holds the anchor id for each verb, 0 when unset; these saved ids are put back
        // when a price returns.
        savedAlignBottomRule = askLabelLayoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM];
        savedBelowRule = askLabelLayoutParams.getRules()[RelativeLayout.BELOW];

        // An anchor of 0 clears ALIGN_BOTTOM.
        askLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        askLabelLayoutParams.addRule(RelativeLayout.BELOW, atws.app.R.id.lastYieldContainer);
      }

      lastExchangeContainer.setVisibility(View.GONE);
      return;
    }

    super.applyFormattedValue(rec, color);

    // Runs when a price is back after a collapse and restores the anchors saved then.
    if (priceS != null && priceS.getVisibility() != View.VISIBLE) {
      priceS.setVisibility(View.VISIBLE);
      priceT.setVisibility(View.VISIBLE);

      RelativeLayout.LayoutParams askLabelLayoutParams = (RelativeLayout.LayoutParams)askLabelS.getLayoutParams();
      askLabelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, savedAlignBottomRule);
      askLabelLayoutParams.addRule(RelativeLayout.BELOW, savedBelowRule);
    }

    if (showLastExchange) {
      lastExchangeContainer.setVisibility(View.VISIBLE);

      String lastExchangeStr = rec.getLastExchange();
      // A null exchange is formatted as an empty name instead of the text "null".
      lastExchange.setText(String.format(exchangeFormat, CommonUtils2.nullToEmpty(lastExchangeStr)));

      String lastSizeStr = rec.getLastSize();
      // The "x" separator and the size show only together, and only when a size string is present.
      if (CommonUtils2.isNotEmpty(lastSizeStr)) {
        lastSize.setText(lastSizeStr);
        lastSize.setVisibility(View.VISIBLE);
        lastX.setVisibility(View.VISIBLE);
      }
      else {
        lastSize.setVisibility(View.GONE);
        lastX.setVisibility(View.GONE);
      }
    }
    else {
      lastExchangeContainer.setVisibility(View.GONE);
    }

    if (showSnapshotExchanges) {
      snapshotExchangesContainer.setVisibility(View.VISIBLE);
      BaseUIUtil.updateSnapshotExchanges(activity, exchangeText, timeText, rec);
    }
    else {
      snapshotExchangesContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Returns BOND_REPORT for a link starting with "http" (which also covers "https"), GONE with an
   * error log for any other non-null link, and null when there is no link, which
   * updateDecorationMode reads as no decoration wanted.
   */
  public final CollapsingButtonViewModel.Mode getBondReportMode(Record record) {
    CollapsingButtonViewModel.Mode mode = null;
    if (record.getBondReportLink() != null) {
      if (record.getBondReportLink().startsWith("http")) {
        mode = CollapsingButtonViewModel.Mode.BOND_REPORT;
        setBondReportVisible(true);
      }
      else {
        CommonUtils2.logErrorMessage("bond report link is invalid");
        setBondReportVisible(false);
        return CollapsingButtonViewModel.Mode.GONE;
      }
    } else {
      setBondReportVisible(false);
    }
    return mode;
  }
  public void setBondReportVisible(boolean isVisible) {
  }

  /**
   * The local snapshotMode shadows the field. Both getters always run for their visibility side
   * effects; snapshot wins when both return non-null. GONE is non-null, so in snapshot mode the
   * GONE from getSnapshotDecoration outranks a bond report link.
   */
  public final void updateDecorationMode(Record record) {
    //collapsingButton consume only one button, so we have to make a decision what button should be shown
    CollapsingButtonViewModel.Mode snapshotMode = getSnapshotDecoration(record);
    CollapsingButtonViewModel.Mode bondRecordMode = getBondReportMode(record);
    if (snapshotMode != null && bondRecordMode!= null) {
      CommonUtils2.logErrorMessage("We could not have Snapshot and BondRecord decorations in PricePanel in the same time, because both represented in the same CollapsingButtonViewHolder. Fallback to Snapshot decoration.");
      collapsingButton.setMode(snapshotMode);
    } else if (snapshotMode != null) {
      collapsingButton.setMode(snapshotMode);
    } else if (bondRecordMode != null) {
      collapsingButton.setMode(bondRecordMode);
    } else {
      collapsingButton.setMode(CollapsingButtonViewModel.Mode.GONE);
    }
  }

  @Override
  public void updateStateAndColors(Record rec, int color) {
    // The base update runs first, then the decoration and app bar scroll are set from the same
    // record.
    super.updateStateAndColors(rec, color);

    updateDecorationMode(rec);
    updateAppBarScroll(rec);
  }

  /**
   * Bypasses the disabled and snapshotMode guards of setShowLastExchange and changes only the last
   * exchange container directly; the bid/ask exchange rows follow on the next update.
   */
  public void setLastExchangeVisible(boolean value) {
    showLastExchange = value;
    BaseUIUtil.setVisible(lastExchangeContainer, value);
  }

  @Override
  public void applyRecord(Record rec, int color) {
    // Stored first because refreshSnapshotState, reached through updateSnapshotButton, reads
    // record.
    record = rec;
    if (snapshotMode) {
      // The refresh state is recomputed only once the record carries snapshot data.
      if (SnapshotUtils.hasSnapshotData(rec)) {
        updateSnapshotButton();
      }
    }

    symbol = record.getSymbol();
    conId = record.getConid();

    super.applyRecord(rec, color);

    // Rebuilt after the base update so the description reflects the new record; the views are
    // written only when the text or the details differ.
    updateContractDescription();
  }

  public final void updateAppBarScroll(Record rec) {
    // The header may exit-until-collapsed only while a last, bid or ask price exists. Bitwise
    // and/or change just that flag and keep the others. The root's layout params must be
    // AppBarLayout params.
    if (rec.getLastPrice() == null && rec.getBid() == null && rec.getAsk() == null) {
      if (appBarScrollEnabled) {
        appBarScrollEnabled = false;

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)rootView.getLayoutParams();
        params.setScrollFlags(params.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        rootView.requestLayout();
      }
    }
    else {
      if (!appBarScrollEnabled) {
        appBarScrollEnabled = true;
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)rootView.getLayoutParams();
        params.setScrollFlags(params.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        rootView.requestLayout();
      }
    }
  }

  /**
   * Returns GONE in snapshot mode or when disabled, SNAPSHOT or DETAILS from the market data
   * availability code, and null when nothing applies; it also toggles the snapshot views on every
   * call.
   */
  public final CollapsingButtonViewModel.Mode getSnapshotDecoration(Record rec) {
    if (snapshotMode) {
      setSnapshotViewsVisible(true);
      return CollapsingButtonViewModel.Mode.GONE;
    }

    setSnapshotViewsVisible(false);

    if (disabled) {
      return CollapsingButtonViewModel.Mode.GONE;
    }

    // Availability is judged only once the dispatcher is ready and a symbol has been set by
    // applyRecord; otherwise the result is null.
    if (Control.getInstance().getAllowedFeatures().isDispatcherReady() && CommonUtils2.isNotEmpty(symbol)) {
      String marketDataAvail = rec.getMarketDataAvailability();

      // ignore empty details
      if (marketDataAvail != null && marketDataAvail.length() < 2) {
        return null;
      }

      // Order matters: an indicative code returns null before primary is tested.
      if (MarketDataAvailability.isIndicative(marketDataAvail)) {
        return null;
      }

      if (MarketDataAvailability.isPrimary(marketDataAvail)) {
        return CollapsingButtonViewModel.Mode.SNAPSHOT;
      }

      if (MarketDataAvailability.isPrimaryPending(marketDataAvail)) {
        return CollapsingButtonViewModel.Mode.DETAILS;
      }
    }

    return null;
  }

  /**
   * Holds one label and icon pair for each layout size and switches them by Mode; each Mode
   * carries its own text and icon, and the click listeners are re-bound whenever the mode or a
   * listener changes.
   */
  public static class CollapsingButtonViewModel {
    public enum Mode {
      /**
       * GONE has no text and no icon, so setupViews hides all four views.
       */
      GONE(),
      SNAPSHOT(ChartRowHolder.FIRST_TEXT, atws.app.R.drawable.refresh),
      DETAILS(ChartRowHolder.SECOND_TEXT, atws.app.R.drawable.help_vec),
      /**
       * The bond report text is read from resources once, when the enum is initialized.
       */
      BOND_REPORT(AndroidResources.getString(atws.app.R.string.BOND_REPORT), atws.app.R.drawable.bond_report);

      private final String m_text;
      private final int m_iconId;

      Mode() {
        this(null, 0);
      }

      Mode(String text, int iconId) {
        m_text = text;
        m_iconId = iconId;
      }

      private void setupViews(TextView labelTextView,
                              TextView tabletLabelTextView,
                              ImageView iconImageView,
                              ImageView iconTabletImageView) {
        // Text and icon must both be present for the views to show; otherwise all four are hidden.
        if (m_text != null && m_iconId != 0) {
          labelTextView.setVisibility(View.VISIBLE);
          tabletLabelTextView.setVisibility(View.VISIBLE);
          labelTextView.setText(m_text);
          tabletLabelTextView.setText(m_text);
          iconImageView.setVisibility(View.VISIBLE);
          iconTabletImageView.setVisibility(View.VISIBLE);
          iconImageView.setImageResource(m_iconId);
          iconTabletImageView.setImageResource(m_iconId);
        }
        else {
          labelTextView.setVisibility(View.GONE);
          tabletLabelTextView.setVisibility(View.GONE);
          iconImageView.setVisibility(View.GONE);
          iconTabletImageView.setVisibility(View.GONE);
        }
      }
    }

    public final TextView label;
    public final ImageView icon;
    public final TextView labelT;
    public final ImageView iconT;
    public View.OnClickListener clickListener;
    public View.OnClickListener bondReportListener;
    public Mode mode;

    public CollapsingButtonViewModel(TextView label,
                                     TextView tabletLabelTextView,
                                     ImageView icon,
                                     ImageView iconTabletImageView) {
      this.label = label;
      this.labelT = tabletLabelTextView;
      this.icon = icon;
      this.iconT = iconTabletImageView;
      // mode is null before this call, so setMode always applies GONE here and binds null
      // listeners.
      setMode(Mode.GONE);
    }

    public void setBondReportClickListener(View.OnClickListener bondReportListener) {
      this.bondReportListener = bondReportListener;
      // Re-binds for the current mode, so a new listener takes effect at once if BOND_REPORT is
      // showing.
      applyClickListeners(this.mode);
    }

    public void setEnabledForMode(boolean enabled, Mode mode) {
      // Only the small label and icon change their enabled state; setMode later resets both to
      // enabled.
      if (this.mode == mode) {
        label.setEnabled(enabled);
        icon.setEnabled(enabled);
      } else {
        CommonUtils2.logWarning("CollapsingButtonViewModel.setEnabled(...) is skipped, because current Mode != incoming Mode parameter.");
      }
    }

    public void setMode(Mode mode) {
      // Setting the same mode again does nothing, so the enabled state from setEnabledForMode
      // survives repeated calls.
      if (this.mode != mode) {
        this.mode = mode;
        label.setEnabled(true);
        icon.setEnabled(true);
        this.mode.setupViews(label, labelT, icon, iconT);
        applyClickListeners(mode);
      }
    }

    public void setDefaultClickListener(View.OnClickListener listener) {
      clickListener = listener;
      applyClickListeners(this.mode);
    }

    /**
     * SNAPSHOT and DETAILS share clickListener, BOND_REPORT uses bondReportListener, and GONE
     * clears both; only the small label and icon get listeners. mode must not be null for the
     * switch.
     */
    public final void applyClickListeners(Mode mode) {
      switch (mode) {
        case SNAPSHOT:
        case DETAILS:
          label.setOnClickListener(clickListener);
          icon.setOnClickListener(clickListener);
          break;
        case BOND_REPORT:
          label.setOnClickListener(bondReportListener);
          icon.setOnClickListener(bondReportListener);
          break;
        default:
          label.setOnClickListener(null);
          icon.setOnClickListener(null);
      }
    }
  };

  @Override
  public void updateRecordViews(Record rec, int color) {
    // After the base views, it updates high/low, bid/ask and the info icon in that order;
    // updateHighLow sets m_hasPriceRange for the next alignViews.
    super.updateRecordViews(rec, color);

    updateHighLow(rec);
    updateDescription(rec);

    updateInfoIcon(rec);
  }

  public TextView getDescriptionView() {
    return descriptionView;
  }

  @Override
  public String getTagName() {
    return "PricePanelViewModel";
  }

  public CharSequence getSubtitle(Context context) {
    // The contract is a combo when the record's security type is BAG or the symbol parses into a
    // ComboContract with legs; combos get no subtitle.
    boolean isComboContract = (record != null && SecType.BAG.equals(SecType.fromCode(record.getSecType()))) ||
                              (symbol != null && new ComboContract(symbol).hasLegs());
    if (!isComboContract) {
      // Precedence: position details present gives null, then the record subtitle, then the
      // instrument subtitle, else null.
      if (record != null && record.positionDetails() != null) {
        //we already shows it under the description, so in subtitle we have nothing to show
        return null;
      }
      else if(record != null) {
        return BaseUIUtil.recordSubtitle(context, record);
      }
      else if (instrument != null){
        return BaseUIUtil.instrumentSubtitle(context, instrument);
      }
    }
    return null;
  }

  public TextView getPositionHolder() {
    return extPosHolder;
  }

  public final Record getCurrentRecord() {
    // Returns the control's current record for this symbol; record must already be set.
    return Control.getInstance().findRecord(record.getSymbol());
  }

  @Override
  public List<TextView> getSecondaryViews() {
    return RecordTextUpdater.toViewList(changePercentS, changePercentT);
  }

  @Override
  public List<TextView> getPrimaryViews() {
    return RecordTextUpdater.toViewList(changeS, changeT);
  }

  @Override
  public List<TextView> getStateViews() {
    return RecordTextUpdater.toViewList(priceS, priceT);
  }

  /**
   * Depth-first dump of every descendant to the error log; views that are not groups end the
   * recursion.
   */
  public final void logViewTree(View v) {
    if (!(v instanceof ViewGroup)) {
      return;
    }

    ViewGroup vg = (ViewGroup)v;

    logger2.err(v + "getChildCount() == " + vg.getChildCount());
    for (int i = 0; i < vg.getChildCount(); i++) {
      View childAt = vg.getChildAt(i);
      logger2.err("childAt[" + i + "] == " + childAt);
      logViewTree(childAt);
    }
  }

  public final void updateDescription(Record rec) {
    // The bid/ask rows show when at least one side has a price; both sides are then filled, the
    // missing one possibly with empty text.
    boolean hasBidAsk = rec.getBid() != null || rec.getAsk() != null;

    setExchangeContainersVisible(hasBidAsk);

    if (hasBidAsk) {
      setBidAskVisibility(View.VISIBLE);
      CharSequence bidPrice = BaseUIUtil.formatPipsPrice(rec.getBid(), rec.getSnapshotFlag());
      String bidVolume = rec.getBidSize();

      bidPriceS.setText(bidPrice);
      bidPriceT.setText(bidPrice);
      bidVolumeS.setText(bidVolume);
      bidVolumeT.setText(bidVolume);

      String bestBidExchange = rec.getBidExchange();
      bidExchange.setText(String.format(exchangeFormat, CommonUtils2.nullToEmpty(bestBidExchange)));

      // The bid "x" becomes INVISIBLE rather than GONE when both bid price and size are empty, so
      // neighbours keep their places.
      boolean hasBidData = CommonUtils2.isNotEmpty(bidPrice) || CommonUtils2.isNotEmpty(bidVolume);
      BaseUIUtil.setVisibleOrInvisible(bidXS, hasBidData);
      BaseUIUtil.setVisibleOrInvisible(bidXT, hasBidData);

      CharSequence askPrice = BaseUIUtil.formatPipsPrice(rec.getAsk(), rec.getSnapshotFlag());
      String askVolume = rec.getAskSize();
      askPriceS.setText(askPrice);
      askPriceT.setText(askPrice);
      askVolumeS.setText(askVolume);
      askVolumeT.setText(askVolume);

      String bestAskExchange = rec.getAskExchange();
      askExchange.setText(String.format(exchangeFormat, CommonUtils2.nullToEmpty(bestAskExchange)));

      // The exchange rows need showLastExchange and at least one named exchange; this overrides
      // what setExchangeContainersVisible has just set.
      int visibility = ((showLastExchange &&
                         (CommonUtils2.isNotEmpty(bestBidExchange) || CommonUtils2.isNotEmpty(bestAskExchange))) ?
                         View.VISIBLE :
                         View.GONE);
      // True only when both the ask price and the ask size are empty.
      boolean hideX = !CommonUtils2.isNotEmpty(askPrice) && !CommonUtils2.isNotEmpty(askVolume);

      bidExchangeContainer.setVisibility(visibility);
      askExchangeContainer.setVisibility(visibility);

      askXS.setVisibility(hideX ? View.INVISIBLE : View.VISIBLE);
      askXT.setVisibility(hideX ? View.INVISIBLE : View.VISIBLE);

      // Yield rows depend on the stored record's security type, not on rec's; with no stored
      // record, null is passed.
      boolean isYieldAvailable = ContractDetailsModel.isEnabledFor(record != null ? record.getSecType() : null);

      BaseUIUtil.setVisible(lastYieldContainer, isYieldAvailable);
      BaseUIUtil.setVisible(bidYieldContainer, isYieldAvailable);
      BaseUIUtil.setVisible(askYieldContainer, isYieldAvailable);

      if (isYieldAvailable) {
        lastYieldValue.setText(rec.getLastYield());
        bidYieldValue.setText(rec.getBidYield());
        askYieldValue.setText(rec.getAskYield());
      }
    }
    else {
      setBidAskVisibility(View.GONE);
    }
  }

  public final boolean setBidAskVisibility(int newVisibility) {
    // bidPriceS stands for the whole group: views change only when its visibility differs, so GONE
    // to VISIBLE changes every entry and VISIBLE to VISIBLE changes none.
    int curVisibility = bidPriceS.getVisibility();
    boolean visibilityChanged = curVisibility != newVisibility;
    if (visibilityChanged) {
      for (int i = 0; i < bidAskViews.length; i++) {
        if (bidAskViews[i] == null) {
          logger2.err("bidAskViews[" + i + "] is null");
          logViewTree(rootView);
        }
        bidAskViews[i].setVisibility(newVisibility);
      }
    }
    return visibilityChanged;
  }

  public void setCollapsingClickListener(View.OnClickListener listener) {
    collapsingButton.setBondReportClickListener(listener);
  }

  public void updateSnapshotButton() {
    // runOnUiThread runs the refresh at once on the UI thread or posts it from any other thread,
    // so snapshotButtonUpdater may be invoked from any thread.
    activity.runOnUiThread(() -> refreshSnapshotState());
  }

  public void updateContractDescription() {
    String desc = null;
    String details = null;
    // The record's mapped description comes first; the instrument is used only when that is empty,
    // and a CFD with a symbol gets the symbol as prefix, e.g. symbol "ABC" and description "X"
    // give "ABC X".
    if(record != null) {
      desc = BaseUIUtil.getMappedDescription(ContractDescription2.descriptionFromRecord(record), record.getSecType());
      details = record.positionDetails();
    }

    if (CommonUtils2.isEmptyText(desc)) {
      if (instrument != null) {
        if (CommonUtils2.equalStrings(SecType.CFD.getCode(), instrument.getSecType()) &&
            CommonUtils2.isNotEmpty(instrument.getSymbol())) {
          desc = instrument.getSymbol() + " " + BaseUIUtil.getPortfolioDescription(instrument);
        }
        else {
          desc = BaseUIUtil.getPortfolioDescription(instrument);
        }
      }
      else {
        desc = "";
      }
    }
    CharSequence subtitle = getSubtitle(descriptionView.getContext());
    CharSequence text = CommonUtils2.nullToEmpty(desc);
    if (CommonUtils2.isNotEmpty(subtitle)) {
      // removing subtitle if it already included into "desc"
      final String subtitleStr = subtitle.toString();
      // A trailing copy of the subtitle is cut before the bold note is appended, e.g. desc "ABC
      // MAR" with subtitle "MAR" becomes "ABC " plus a bold "MAR".
      if (text.toString().endsWith(subtitleStr)) {
        text = text.subSequence(0, text.length() - subtitle.length());
      }
      text = BaseUIUtil.appendBoldNote(text.toString(), subtitle);
    }
    String resultedText = text.toString();
    // lastDescription starts null, so the first call always writes the view.
    if (!resultedText.equals(lastDescription)) {
      lastDescription = resultedText;
      descriptionView.setText(text);
      BaseUIUtil.setDescriptionPair(descriptionView, resultedText, "CONTRACT_DESC");
    }

    if (!Objects.equals(lastDetail, details)) {
      lastDetail = details;
      BaseUIUtil.setTextOrHide(extPosHolder, details);
    }
  }

  public final void setExchangeContainersVisible(boolean areBidAskVisible) {
    // Both bid and ask exchange rows share one visibility.
    int ecVisibility = showLastExchange && areBidAskVisible ? View.VISIBLE : View.GONE;
    bidExchangeContainer.setVisibility(ecVisibility);
    askExchangeContainer.setVisibility(ecVisibility);
  }


  public String conId;
  public String symbol;
  public String lastDescription;

  /**
   * rootView must be a TwsCollapsingLayout; immediately=true asks for no animation.
   */
  public void setCollapsed(boolean collapsed, boolean immediately) {
    ((TwsCollapsingLayout)rootView).setExpanded(!collapsed, !immediately);
  }

  /**
   * Nothing is redrawn here; views already shown change on the next update, and later
   * setSnapshotMode or setShowLastExchange calls honour disabled.
   */
  public void disableExtras() {
    disabled = true;
    showLastExchange = false;
  }

  public final void updateHighLow(Record rec) {
    // High and low must both be non-empty; if either is missing the panel becomes INVISIBLE,
    // keeping its space, and alignViews may still hide it after layout.
    m_hasPriceRange = CommonUtils2.isNotEmpty(rec.getHigh()) && CommonUtils2.isNotEmpty(rec.getLow());
    if (!m_hasPriceRange) {
      highLowPanelS.setVisibility(View.INVISIBLE);
    }
    else {
      highLowPanelS.setVisibility(View.VISIBLE);
      CharSequence highPrice = BaseUIUtil.ellipsizeAndBidi(rec.getHigh(), rec.getSnapshotFlag());
      highPriceS.setText(highPrice);
      CharSequence lowPrice = BaseUIUtil.ellipsizeAndBidi(rec.getLow(), rec.getSnapshotFlag());
      lowPriceS.setText(lowPrice);
    }
  }
}
