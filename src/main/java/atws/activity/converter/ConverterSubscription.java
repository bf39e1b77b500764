/*
 * Backs a currency conversion screen. It loads the account's cash balances and splits them into
 * positive balances, which are the choices to convert from (base), and negative balances plus
 * every currency of the tradable pairs, which are the choices to convert to (counter). Whichever
 * side is picked first narrows the other side's choices through loadInstruments. recomputePairs
 * then finds the pairs that join the two currencies, and fetchCurrencyRates requests their rate
 * and increments. The same market order from buildConverterOrder is used both for previews and for
 * transmitOrder, whose m_transmitting lock holds until resetTransmitLock. A successful submit
 * stores a result intent and finishes the activity. Position and pair callbacks rebuild the shared
 * maps and choice sets under this object's monitor.
 */
package atws.activity.converter;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.OrderFailResponse;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.activity.orders.OrderSubscriptionLogic;

import app.platform.SubscriptionManager;

import utils.CommonUtils2;

import app.text.tags.FixTags;

import app.contract3.ComboContract;

import app.currency.AvailableCurrenciesDataManager;
import app.currency.CashBalance;
import app.currency.CashPositionsDataManager;
import app.currency.CurrencyIncrementDataManager;
import app.currency.CurrencyPair;
import app.currency.ExchangeRateCache;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import account.AllocationAccount;

import control.Control;
import control.Record;

import feedback.state.OrderPreview;
import feedback.state.OrderPreviewCallback;
import feedback.state.OrderPreviewCallbackAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderRequest2;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.NumberUtils;

public abstract class ConverterSubscription<T extends BaseActivity> extends OrderSubscriptionLogic<T> {

  /**
   * Started by finishWithResult once an order is submitted, and by a failed cash-position load.
   */
  public final FinishState completion = new FinishState();

  /**
   * Built by transmitOrder before the order is placed, so it is ready when finishWithResult hands
   * it to setResult.
   */
  public Intent m_resultIntent;
  /**
   * Set on submit and never cleared here, so beforeBind also finishes any activity that binds
   * later.
   */
  public boolean m_pendingResult;

  /**
   * Sent with the order only when m_limitOrder is set.
   */
  public Long m_referenceId;
  public boolean m_limitOrder;
  public PreviewKey m_previewKey;

  public CashBalance m_baseInstrument;
  /**
   * The setters keep at most one of m_baseAmount and m_counterAmount non-null.
   */
  public Double m_baseAmount;
  public CashBalance m_counterInstrument;
  public Double m_counterAmount;

  /**
   * Set by recomputePairs: the primary pair is one whose getDirection(base, counter) is true, and
   * the secondary pair is one where it is false.
   */
  public CurrencyPair m_primaryPair;
  public CurrencyPair m_secondaryPair;

  /**
   * Null before either side is chosen; false when the base was chosen first, true when the counter
   * was chosen first.
   */
  public Boolean m_lastSetSecondary;
  /**
   * Pairs for the currency chosen first; null while loadInstruments is waiting or after resetAll.
   */
  public List<CurrencyPair> m_pairs;

  public OrderPreview.OrderPreviewResponse m_orderPreview;
  /**
   * Held from transmitOrder until resetTransmitLock, so a second transmit while one is in flight
   * is refused and reported through onTransmitFailed.
   */
  public AtomicBoolean m_transmitting = new AtomicBoolean(false);

  public DoneListener m_fromDoneListener;
  public DoneListener m_toDoneListener;
  public RefreshListener m_updateListener;

  public ProgressState m_loadingState = new ProgressState(false);

  /**
   * Positive balances keyed by currency name; these are the only valid base choices (see
   * isBaseValid).
   */
  public final ConcurrentMap<String, CashBalance> m_longPositions = new ConcurrentHashMap<String, CashBalance>();
  /**
   * Negative balances, plus after onSubscribe every currency that appears in a pair; these are the
   * valid counter choices.
   */
  public final ConcurrentMap<String, CashBalance> m_shortPositions = new ConcurrentHashMap<String, CashBalance>();
  /**
   * With nothing chosen, each *Longs set holds that side's whole map. After the other side is
   * chosen, *Longs holds the currencies paired with it and *Related holds the rest.
   */
  public final CopyOnWriteArraySet<CashBalance> m_baseLongs = new CopyOnWriteArraySet<CashBalance>();
  public final CopyOnWriteArraySet<CashBalance> m_baseRelated = new CopyOnWriteArraySet<CashBalance>();
  public final CopyOnWriteArraySet<CashBalance> m_counterLongs = new CopyOnWriteArraySet<CashBalance>();
  public final CopyOnWriteArraySet<CashBalance> m_counterRelated = new CopyOnWriteArraySet<CashBalance>();

  /**
   * Registers itself with SubscriptionManager as soon as it is built.
   */
  public ConverterSubscription(BaseSubscription.SubscriptionKey key) {
    super(key);
    SubscriptionManager.setSubscription(this);
  }

  public void setLimitOrder(boolean isLimitOrder) {
    m_limitOrder = isLimitOrder;
  }

  public Double getBaseAmount() {
    return m_baseAmount;
  }

  /**
   * A changed base amount clears the counter amount and the stale preview. For example, a counter
   * amount of 50 followed by setBaseAmount(100) leaves base 100 and counter null. An equal value
   * changes nothing.
   */
  public void setBaseAmount(Double amount) {
    if (!CommonUtils2.equalObjects(m_baseAmount, amount)) {
      m_baseAmount = amount;
      m_counterAmount = null;
      clearOrderPreview();
    }
  }

  /**
   * Returns a copy, so callers iterate a snapshot while callbacks rebuild the set.
   */
  public Set<CashBalance> getBaseLongs() {
    return new HashSet<CashBalance>(m_baseLongs);
  }

  public Set<CashBalance> getBaseRelated() {
    return new HashSet<CashBalance>(m_baseRelated);
  }

  /**
   * Hides a selected base that is no longer a positive long position.
   */
  public CashBalance getBaseInstrument() {
    return isBaseValid() ? m_baseInstrument : null;
  }

  @Override
  public AllocationAccount getAccount() {
    return Control.getInstance().getAccount();
  }

  /**
   * If the base is chosen first, or again chosen first, the counter is dropped and the counter
   * choices are reloaded for the new base. If the counter was chosen first, the counter is kept
   * and only the pairs are recomputed.
   */
  public void setBaseInstrument(CashBalance instrument) {
    if (!CommonUtils2.equalObjects(m_baseInstrument, instrument)) {
      m_baseInstrument = instrument;

      if (instrument != null && (m_lastSetSecondary == null || !m_lastSetSecondary)) {
        // The base was chosen first: reload the counter choices for it
        m_lastSetSecondary = false;
        m_counterInstrument = null;
        loadInstruments(m_baseInstrument, m_shortPositions, m_counterLongs, m_counterRelated, m_fromDoneListener, true);
      }
      // While loadInstruments is pending, m_pairs is null, so this clears both pairs; its success
      // callback recomputes them.
      recomputePairs();

      // When the counter came first, the pairs are already known and rates are fetched now.
      // Otherwise rates follow the load, and the subclass is only asked for a rate when no base
      // amount is entered.
      if (m_lastSetSecondary == Boolean.TRUE) {
        fetchCurrencyRates();
      }
      else {
        if (m_baseAmount == null) {
          requestCurrencyRate(true);
        }
      }
    }
  }

  public Double getCounterAmount() {
    return m_counterAmount;
  }

  public void setCounterAmount(Double amount) {
    if (!CommonUtils2.equalObjects(m_counterAmount, amount)) {
      m_counterAmount = amount;
      m_baseAmount = null;
      clearOrderPreview();
    }
  }

  public Set<CashBalance> getCounterLongs() {
    return new HashSet<CashBalance>(m_counterLongs);
  }

  public Set<CashBalance> getCounterRelated() {
    return new HashSet<CashBalance>(m_counterRelated);
  }

  public CashBalance getValidCounterInstrument() {
    return isCounterValid() ? m_counterInstrument : null;
  }

  /**
   * Mirror of setBaseInstrument. One difference: when m_lastSetSecondary is still null (counter
   * cleared before any choice), no rate is requested.
   */
  public void setCounterInstrument(CashBalance counter) {
    if (!CommonUtils2.equalObjects(m_counterInstrument, counter)) {
      m_counterInstrument = counter;

      if (counter != null && (m_lastSetSecondary == null || m_lastSetSecondary)) {
        // The counter was chosen first: reload the base choices for it
        m_lastSetSecondary = true;
        m_baseInstrument = null;
        loadInstruments(m_counterInstrument, m_longPositions, m_baseLongs, m_baseRelated, m_toDoneListener, true);
      }
      recomputePairs();

      if (m_lastSetSecondary == Boolean.FALSE) {
        fetchCurrencyRates();
      }
      else if (m_lastSetSecondary == Boolean.TRUE && m_counterAmount == null) {
        requestCurrencyRate(false);
      }
    }
  }

  /**
   * Refuses while logged out, while a previous transmit still holds the lock, or when no pair
   * joins the two currencies. In each case the subclass is told through onTransmitFailed.
   */
  public void transmitOrder() {
    if (!Control.getInstance().isLoggedIn() || m_transmitting.get() || m_primaryPair == null && m_secondaryPair == null) {
      CommonUtils2.logErrorMessage(Control.getInstance().isLoggedIn() ? "Converter transmit lock not released" : "Converter transmit cannot be done as user is not logged in");
      onTransmitFailed();
    }
    else {
      m_resultIntent = buildSubmitIntent();
      // The lock is taken before placeOrder, so a transmit triggered from within the placement is
      // refused.
      m_transmitting.set(true);
      OrderSubmitCallback cb = getSubmitCallback();
      Control.getInstance().placeOrder(buildConverterOrder(), cb);
    }
  }

  /**
   * Builds a DAY market order on the conid chosen by computePreviewKey. When isAmountSet is false,
   * the entered amount is passed to create as sellAmount; when it is true, the amount goes in as a
   * cash quantity instead. For example, with only a primary pair: a base amount of 100 becomes
   * sellAmount 100, while a counter amount of 100 becomes cash quantity 100.
   */
  public final OrderRequest2 buildConverterOrder() {
    String displayId = Control.getInstance().getAccount().getDisplayId();
    String conid = computePreviewKey();
    Double sellAmount = null;
    if (!isAmountSet()) {
      sellAmount = m_baseAmount == null ? m_counterAmount : m_baseAmount;
    }
    OrderTypeToken type = OrderTypeToken.marketToken;
    char action = getOrderSide();
    long created = System.currentTimeMillis();
    String created_str = Long.toString(created);
    String timeInForce = TimeInForce.DAY.getCode();
    OrderRequest2 ret = OrderRequest2.create(displayId, conid, sellAmount, null, null, null, type, action, Double.MAX_VALUE, Double.MAX_VALUE, created_str, null, timeInForce, Boolean.FALSE,
        null, null, Boolean.FALSE, false);
    if (isAmountSet()) {
      Double cashQty = m_baseAmount == null ? m_counterAmount : m_baseAmount;
      ret.setCashQuantityValue(cashQty);
    }
    ret.setLimitOrder(m_limitOrder);
    ret.setReferenceId(m_limitOrder && m_referenceId != null ? m_referenceId.toString() : null);
    ret.setConversionOrder(Boolean.TRUE);
    ret.setOrderOrigin("fxconv");
    return ret;
  }

  /**
   * With both pairs, a base amount gives a sell and a counter amount gives a buy. With one pair, a
   * lone primary gives a sell and a lone secondary gives a buy.
   */
  public final char getOrderSide() {
    boolean result = isBothPairs() ? m_baseAmount == null : m_primaryPair == null;
    return result ? 'B' : 'S';
  }

  /**
   * Produces text such as "100 EUR TO USD" when the base amount is set, or "100 USD FROM EUR"
   * otherwise. Both instruments are set here because each setter reruns recomputePairs, which
   * keeps a pair only while both are set.
   */
  public final Intent buildSubmitIntent() {
    Intent result = new Intent();
    boolean isBaseSet = m_baseAmount != null;
    StringBuilder sb = new StringBuilder();
    if (isBaseSet) {
      sb.append(NumberUtils.createFormat().format(m_baseAmount)).append(" ").append(m_baseInstrument.getName());
      sb.append(" ").append(AndroidResources.getString(R.string.TO));
      sb.append(" ").append(m_counterInstrument.getName());
    }
    else {
      sb.append(NumberUtils.createFormat().format(m_counterAmount)).append(" ").append(m_counterInstrument.getName());
      sb.append(" ").append(AndroidResources.getString(R.string.FROM));
      sb.append(" ").append(m_baseInstrument.getName());
    }
    result.putExtra("order_submit_extra", sb.toString());
    return result;
  }

  @Override
  public void clearFailedOrderState() {
  }

  /**
   * Also reached through onWarningsPassed. Without an attached activity, beforeBind finishes it
   * later.
   */
  public void onOrderSubmitted(Long orderId, Long permId) {
    m_pendingResult = true;
    onSubmitFinished();
    @SuppressWarnings("unchecked")
    T activity = (T) activity();
    if (activity != null) {
      finishWithResult(activity);
    }
  }

  public final void finishWithResult(T activity) {
    activity.setResult(Activity.RESULT_OK, m_resultIntent);
    completion.startAction();
  }

  @Override
  public void onOrderStatus(Long orderId, Long permId, boolean transmit) {
  }

  /**
   * Both sides must be chosen, still valid for their side, and joined by at least one pair.
   */
  public boolean isValidSelection() {
    return m_baseInstrument != null && isBaseValid() && m_counterInstrument != null && isCounterValid() && (m_primaryPair != null || m_secondaryPair != null);
  }

  /**
   * Clears the pairs and the two target sets at once, so the other side shows no choices until the
   * request returns. reset decides whether the loading state is shown; onSubscribe passes false
   * when it re-applies a selection.
   */
  public final void loadInstruments(
      final CashBalance targetInstrument,
      final Map<String, CashBalance> instruments,
      final Set<CashBalance> countered,
      final Set<CashBalance> rest,
      final DoneListener listener,
      final boolean reset) {
    m_primaryPair = null;
    m_secondaryPair = null;
    if (reset) {
      m_loadingState.startAction();
    }
    m_pairs = null;
    // Uses the same monitor as the onSubscribe callbacks that rebuild these sets.
    synchronized (this) {
      countered.clear();
      rest.clear();
    }
    AvailableCurrenciesDataManager.INSTANCE.requestPairs(targetInstrument.getName(), new AvailableCurrenciesDataManager.PairsCallback() {
      @Override
      public void onSuccess(List<CurrencyPair> data) {
        // On success the target sets are refilled, the listener is notified, and then pairs and
        // rates are refreshed in that order.
        m_pairs = new ArrayList<CurrencyPair>(data);
        synchronized (ConverterSubscription.this) {
          collectRelated(m_pairs, targetInstrument, instruments, countered, rest);
        }
        if (listener != null) {
          listener.onDone();
        }
        if (reset) {
          clearStateAndNotify(m_loadingState);
        }
        recomputePairs();
        fetchCurrencyRates();
      }

      // m_pairs stays null, so no pair can be found until another load succeeds. The loading state
      // is cleared even when reset is false.
      @Override
      public void onError(String reason) {
        clearStateAndNotify(m_loadingState);
        if (listener != null) {
          listener.onDone();
        }
      }
    });
  }

  /**
   * Restores each side's full choice list and forgets the selection, its order, the amounts and
   * the pairs. It is also called when a rate request fails.
   */
  public void resetAll(boolean done) {
    synchronized (this) {
      m_baseInstrument = null;
      m_baseLongs.clear();
      m_baseRelated.clear();
      m_baseLongs.addAll(m_longPositions.values());
      m_counterInstrument = null;
      m_counterLongs.clear();
      m_counterRelated.clear();
      m_counterLongs.addAll(m_shortPositions.values());
    }
    m_lastSetSecondary = null;
    clearAmounts();
    m_pairs = null;
    m_primaryPair = null;
    m_secondaryPair = null;
    if (done) {
      runDoneCallbacks();
    }
  }

  public void clearAmounts() {
    m_baseAmount = null;
    m_counterAmount = null;
  }

  public interface DoneListener {
    public abstract void onDone();
  }

  public interface RefreshListener {
    public abstract void onRefresh();
  }

  /**
   * Needs the base in the long map and the counter in the short map. For example, with base EUR,
   * counter USD and a pair whose getDirection("EUR","USD") is true, that pair becomes primary. If
   * several pairs match one direction, the last one wins.
   */
  public final void recomputePairs() {
    m_primaryPair = null;
    m_secondaryPair = null;
    if (m_baseInstrument == null || !m_longPositions.containsKey(m_baseInstrument.getName()) || m_counterInstrument == null || !m_shortPositions.containsKey(m_counterInstrument.getName())) {
      return;
    }
    if (m_pairs != null) {
      for (CurrencyPair pair : m_pairs) {
        Boolean direction = pair.getDirection(m_baseInstrument.getName(), m_counterInstrument.getName());
        if (direction != null) {
          if (direction) {
            m_primaryPair = pair;
          }
          else {
            m_secondaryPair = pair;
          }
        }
      }
    }
  }

  /**
   * Fills related with instruments paired with target, and others with every remaining instrument
   * except target itself. For example, target EUR, pairs EUR.USD and EUR.GBP, and instruments
   * {EUR, USD, GBP, JPY} give related {USD, GBP} and others {JPY}.
   */
  public final void collectRelated(
      List<CurrencyPair> pairs,
      CashBalance target,
      Map<String, CashBalance> instruments,
      Set<CashBalance> related,
      Set<CashBalance> others) {
    for (CurrencyPair pair : pairs) {
      if (pair.matchesCurrency(target.getName())) {
        CashBalance instrument = instruments.get(pair.getOtherCurrency(target));
        if (instrument != null) {
          related.add(instrument);
        }
      }
    }
    for (String key : instruments.keySet()) {
      CashBalance balance = instruments.get(key);
      if (!related.contains(balance) && !target.getName().equals(balance.getName())) {
        others.add(balance);
      }
    }
  }

  /**
   * After the rate request, at most one increment is requested, and the base is preferred. If both
   * lack one, the counter's waits for a later call.
   */
  public final void fetchCurrencyRates() {
    loadPairData();
    // Request the increment of the first selected instrument that has none yet
    final boolean baseMissing = m_baseInstrument != null && m_baseInstrument.getIncrementData().getIncrement() == null;
    boolean counterMissing = m_counterInstrument != null && m_counterInstrument.getIncrementData().getIncrement() == null;
    if (baseMissing || counterMissing) {
      final CashBalance instrument = baseMissing ? m_baseInstrument : m_counterInstrument;
      CurrencyIncrementDataManager.INSTANCE.requestIncrement(instrument.getName(), new CurrencyIncrementDataManager.IncrementCallback() {
        @Override
        public void onError(String reason) {
          CommonUtils2.logErrorMessage("Currency data exchange failed with reason: " + reason);
        }

        @Override
        public void onSuccess(Integer increment) {
          instrument.getIncrementData().setIncrement(increment);
        }
      });
    }
  }

  /**
   * Clears the old preview first, so nothing stale is shown when no request is made. The preview
   * is built from the same order transmitOrder would place.
   */
  public void requestOrderPreview() {
    clearOrderPreview();
    if (Control.getInstance().isLoggedIn() && isValidSelection()) {
      OrderPreview preview = new OrderPreview();
      preview.setPreviewType(FixTags.PREVIEW_TYPE.create("C"));
      buildConverterOrder().writeToMessage(preview);
      // A null return from requestOrderPreview means the request was not sent, and it is reported
      // as a failure with no reason.
      if (CommonUtils2.isNull(Control.getInstance().requestOrderPreview(preview, new OrderPreviewCallbackAdapter(new OrderPreviewCallback() {
        @Override
        public void onFailed(String reason, OrderFailResponse failResponse) {
          onPreviewFailed(reason);
          CommonUtils2.logErrorMessage("ConverterSubscription Impact fail: " + reason
              + (failResponse != null ? ", order reject reason: " + failResponse.getErrorText() : ""));
        }

        @Override
        public void onTimeout(String reason) {
          onPreviewFailed(reason);
          CommonUtils2.logErrorMessage("ConverterSubscription Impact failOnTimeout: " + reason);
        }

        @Override
        public void onOrderPreviewData(OrderPreview.OrderPreviewResponse data) {
          m_orderPreview = data;
          OrderFailResponse failResponse = data.getOrderInfo();
          if (failResponse != null) {
            List<String> messages = data.getErrors();
            showOrderMessages(messages, failResponse);
          }
          onPreviewLoaded(data);
          CommonUtils2.logMessage(data.toString());
        }
      })))) {
        onPreviewFailed(null);
        CommonUtils2.logWarning("OrderPreview request failed to send, probably not connected yet.");
      }
    }
  }

  /**
   * Prefers the primary pair; the secondary pair is passed along only when a primary pair exists.
   * A rate error resets every selection, while success and unavailability only refresh the screen.
   */
  public final void loadPairData() {
    final CurrencyPair pair = m_primaryPair != null ? m_primaryPair : m_secondaryPair;
    CurrencyPair secondary = m_primaryPair != null ? m_secondaryPair : null;
    // Only request rates while still subscribed
    if (pair != null && isSubscribed()) {
      ExchangeRateCache.INSTANCE.requestRate(pair, secondary, new ExchangeRateCache.RateCallback() {
        @Override
        public void onSuccess(Double data) {
          if (m_updateListener != null) {
            m_updateListener.onRefresh();
          }
        }

        @Override
        public void onError(String reason) {
          resetAll(true);
        }

        @Override
        public void onUnavailable() {
          if (m_updateListener != null) {
            m_updateListener.onRefresh();
          }
        }
      });
    }
  }

  /**
   * True only with exactly one pair: a lone primary pair with a counter amount, or a lone
   * secondary pair with a base amount. It is always false when both pairs exist.
   */
  public boolean isAmountSet() {
    boolean primarySet = !isBothPairs() && m_primaryPair != null;
    boolean secondarySet = !isBothPairs() && m_secondaryPair != null;
    return primarySet && m_counterAmount != null || secondarySet && m_baseAmount != null;
  }

  /**
   * A new PreviewKey is made only when the conid changes, so its requested and confirmed flags
   * survive recomputation for the same conid. The key is dropped when no active pair exists, no
   * cash amount is set, or alerts are suppressed.
   */
  public PreviewKey updatePreviewKey() {
    PreviewKey ret = null;
    final CurrencyPair pair = getActivePair();
    if (pair != null && isAmountSet() && isAlertAllowed()) {
      if (m_previewKey == null || !CommonUtils2.equalStrings(m_previewKey.getKey(), computePreviewKey())) {
        m_previewKey = new PreviewKey(computePreviewKey());
      }
      ret = m_previewKey;
    }
    else {
      m_previewKey = null;
    }
    return ret;
  }

  public PreviewKey getPreviewKey() {
    return m_previewKey;
  }

  public void clearPreviewKey() {
    m_previewKey = null;
  }

  /**
   * A conid together with whether its preview alert was requested and confirmed.
   */
  public static class PreviewKey {
    public String key;
    public boolean requested;
    public boolean confirmed;

    public PreviewKey(String key) {
      this.key = key;
      this.requested = false;
      this.confirmed = false;
    }

    public String getKey() {
      return key;
    }

    public void setConfirmed(boolean confirmed) {
      this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
      return confirmed;
    }

    public void setRequested(boolean requested) {
      this.requested = requested;
    }

    public boolean isRequested() {
      return this.requested;
    }
  }

  /**
   * Becomes false once the persistent store holds the "converter_alert" message.
   */
  public final boolean isAlertAllowed() {
    return !AppPlatformHolder.getPersistentStore().hasMessage("converter_alert");
  }

  /**
   * With both pairs, the primary pair's conid is chosen when a base amount is set, otherwise the
   * secondary's. With one pair, that pair's conid is used. Null when the selection is not valid.
   */
  public final String computePreviewKey() {
    String ret = null;
    final CurrencyPair primary = m_primaryPair;
    final CurrencyPair secondary = m_secondaryPair;
    if ((primary != null || secondary != null) && isValidSelection()) {
      ret = isBothPairs() ? m_baseAmount != null ? primary.getConid() : secondary.getConid() : primary != null ? primary.getConid() : secondary.getConid();
    }
    return ret;
  }

  public final boolean isBothPairs() {
    return m_primaryPair != null && m_secondaryPair != null;
  }

  public CurrencyPair getActivePair() {
    return m_primaryPair == null ? m_secondaryPair : m_primaryPair;
  }

  public void setReferenceId(Long referenceId) {
    m_referenceId = referenceId;
  }

  public void clearOrderPreview() {
    m_orderPreview = null;
  }

  public OrderPreview.OrderPreviewResponse getOrderPreview() {
    return m_orderPreview;
  }

  /**
   * True only when the preview's two currency impacts are the base and counter currencies, in
   * either order. This catches a preview left over from an earlier pair.
   */
  public boolean isPreviewMatching() {
    boolean ret = false;
    OrderPreview.OrderPreviewResponse preview = m_orderPreview;
    if (preview != null && isValidSelection() && preview.getImpactData() != null) {
      OrderPreview.CurrencyImpact after1 = preview.getImpactData().getFirst();
      OrderPreview.CurrencyImpact after2 = preview.getImpactData().getSecond();
      String instr1Contract = m_baseInstrument.getName();
      String instr2Contract = m_counterInstrument.getName();
      if (CommonUtils2.equalStrings(instr1Contract, after1.getCurrency()) && CommonUtils2.equalStrings(instr2Contract, after2.getCurrency()) ||
          CommonUtils2.equalStrings(instr1Contract, after2.getCurrency()) && CommonUtils2.equalStrings(instr2Contract, after1.getCurrency())) {
        ret = true;
      }
    }
    return ret;
  }

  @Override
  public void refreshState() {
    if (m_updateListener != null) {
      m_updateListener.onRefresh();
    }
  }

  /**
   * Passing the warnings counts as a submit.
   */
  @Override
  public void onWarningsPassed(Long orderID, Long parentOrderId) {
    onOrderSubmitted(orderID, parentOrderId);
  }

  @Override
  public void onWarningsReceived(Long orderId, Long parentOrderId, boolean carbonCopy) {
    refreshState();
  }

  public abstract void onTransmitFailed();

  public boolean isTransmitting() {
    return m_transmitting.get();
  }

  @Override
  public void resetTransmitLock() {
    m_transmitting.set(false);
  }

  /**
   * Unlike getBaseInstrument, this returns the selection even when it is no longer valid.
   */
  public CashBalance getBaseInstrumentNow() {
    return m_baseInstrument;
  }

  public CashBalance getCounterInstrumentNow() {
    return m_counterInstrument;
  }

  /**
   * Loads nothing unless the account is an allocation-type account, after showDialogIfNeeded.
   */
  @Override
  public void onSubscribe() {
    AllocationAccount account = Control.getInstance().getAccount();
    if (account != null && account.isAccountAllocationType()) {
      showDialogIfNeeded(account);
    }
    else {
      return;
    }

    CashPositionsDataManager.INSTANCE.request(new CashPositionsDataManager.PositionsCallback() {
      @Override
      public void onError(String reason) {
        CommonUtils2.logErrorMessage("Failed to retrieve cash positions");
        // On failure the same completion action as a submit runs, and the choice lists are
        // notified.
        completion.startAction();
        runDoneCallbacks();
      }

      @Override
      public void onSuccess(Map<String, CashBalance> data) {
        final ArrayList<String> currencies = new ArrayList<String>();
        final boolean firstTime;
        synchronized (ConverterSubscription.this) {
          // Loading is shown only when both maps start empty, so later refreshes update quietly.
          firstTime = m_longPositions.isEmpty() && m_shortPositions.isEmpty();
          m_longPositions.clear();
          m_shortPositions.clear();
          for (Map.Entry<String, CashBalance> entry : data.entrySet()) {
            CashBalance balance = entry.getValue();
            // Zero balances go into neither map.
            if (balance.getBalance() > 0.0D) {
              m_longPositions.put(entry.getKey(), balance);
            }
            else if (balance.getBalance() < 0.0D) {
              m_shortPositions.put(entry.getKey(), balance);
            }
          }

          for (Map.Entry<String, CashBalance> entry : m_longPositions.entrySet()) {
            currencies.add(entry.getKey());
          }
        }

        if (firstTime) {
          m_loadingState.startAction();
        }
        AvailableCurrenciesDataManager.INSTANCE.requestPairsFor(currencies, new AvailableCurrenciesDataManager.PairsCallback() {
          @Override
          public void onSuccess(List<CurrencyPair> pairs) {
            synchronized (ConverterSubscription.this) {
              // Every currency of a pair becomes a counter choice, reusing the long position if there is one
              for (CurrencyPair pair : pairs) {
                String base = pair.getBaseCurrency();
                String quote = pair.getQuoteCurrency();
                if (!m_shortPositions.containsKey(base)) {
                  m_shortPositions.put(base, m_longPositions.containsKey(base) ? m_longPositions.get(base) : CashBalance.forCurrency(base));
                }
                if (!m_shortPositions.containsKey(quote)) {
                  m_shortPositions.put(quote, m_longPositions.containsKey(quote) ? m_longPositions.get(quote) : CashBalance.forCurrency(quote));
                }
              }
              m_baseLongs.clear();
              m_baseRelated.clear();
              m_counterLongs.clear();
              m_counterRelated.clear();
              m_baseLongs.addAll(m_longPositions.values());
              m_counterLongs.addAll(m_shortPositions.values());
            }
            // Re-applies the side chosen first against the rebuilt maps without showing the
            // loading state again.
            if (m_lastSetSecondary != null) {
              if (m_lastSetSecondary && m_counterInstrument != null) {
                loadInstruments(m_counterInstrument, m_longPositions, m_baseLongs, m_baseRelated, m_toDoneListener, false);
              }
              else if (m_baseInstrument != null) {
                loadInstruments(m_baseInstrument, m_shortPositions, m_counterLongs, m_counterRelated, m_fromDoneListener, false);
              }
            }
            if (firstTime) {
              clearStateAndNotify(m_loadingState);
            }
            runDoneCallbacks();
          }

          @Override
          public void onError(String reason) {
            if (firstTime) {
              clearStateAndNotify(m_loadingState);
            }
            runDoneCallbacks();
          }
        });
      }
    });
  }

  public abstract void onPreviewLoaded(OrderPreview.OrderPreviewResponse data);

  public abstract void onPreviewFailed(String reason);

  @Override
  public void onUnsubscribe() {
    CashPositionsDataManager.INSTANCE.refresh();
  }

  /**
   * Neither listener is called unless both are set.
   */
  public final void runDoneCallbacks() {
    final DoneListener from = m_fromDoneListener;
    final DoneListener to = m_toDoneListener;
    if (from != null && to != null) {
      from.onDone();
      to.onDone();
    }
  }

  public abstract void requestCurrencyRate(boolean fromPrimary);

  /**
   * An empty selection counts as valid; otherwise the base must be a long position and positive.
   */
  public final boolean isBaseValid() {
    return m_baseInstrument == null || m_longPositions.containsKey(m_baseInstrument.getName()) && m_baseInstrument.isPositive();
  }

  public final boolean isCounterValid() {
    return m_counterInstrument == null || m_shortPositions.containsKey(m_counterInstrument.getName());
  }

  /**
   * Looks up the record for the chosen pair's conid; null when no valid selection exists.
   */
  @Override
  public Record getRecord() {
    Record ret = null;
    String conid = computePreviewKey();
    if (CommonUtils2.isNotBlank(conid)) {
      ComboContract contr = new ComboContract(conid);
      ret = Control.getInstance().getRecord(contr);
    }
    return ret;
  }

  @Override
  public void beforeBind(T activity) {
    if (m_pendingResult) {
      finishWithResult(activity);
    }
  }
}
