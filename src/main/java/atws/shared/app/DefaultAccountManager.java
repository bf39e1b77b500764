/*
 * Caches the default trading account reported by the server and runs get and set requests for it,
 * merging requests that overlap. requestDefaultAccount and requestSetAccount send a
 * DpAccountRequest through Control and remember at most one pending get and one pending set, each
 * with its processor. Callers that arrive while a matching request is pending join that
 * processor's callback list. When the server answers, the shared processor base updates
 * defaultAccount, posts callback delivery to the platform thread, and clears its pending slot.
 * resolveDefaultAccount prefers account data from an order rules response whose timestamp matches
 * the newest known update time.
 */
package atws.shared.app;

import account.AccountChangeCallback;
import account.AccountResponseHandler;
import account.AllocationAccount;
import account.AllocationDataHolder;
import account.DpAccountRequest;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

import common.BaseUtils;
import app.text.Logger;

import control.AllowedFeatures;
import control.Control;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.Callback;
import utils.CommonUtils2;
import utils.Optional2;
import utils.PairData;
import utils.Triple2;

/**
 * Stores current default trading account and requests or sets it on the server
 */
public class DefaultAccountManager {
    /**
     * Singleton slot: getInstance fills it lazily through getOrCreate, and reset empties it.
     */
    private static final AtomicReference<DefaultAccountManager> instance = new AtomicReference<>(null);
    private final Logger logger = new utils.Logger("DefaultTradeAccountManager");
    /**
     * Starts as noDefaultAccount. It is replaced on every server reply, success or failure, and by
     * invalidateDefault and reset.
     */
    private DefaultAccountState defaultAccount = noDefaultAccount;
    /**
     * Time of the last invalidateDefault, or -1 if none. resolveDefaultAccount uses it as one of
     * the candidates for the effective update time.
     */
    private long lastUpdateTime = -1;

    /**
     * Sentinel meaning "no known default". isValid is false, so requestDefaultAccount goes to the
     * server, and the timestamp is -1, so it never raises the effective update time.
     */
    public static final DefaultAccountState noDefaultAccount = new DefaultAccountState(
            AllocationAccount.allAccount, false, -1L) {
        @Override
        public boolean isValid() {
            return false;
        }
    };
    /** Told, on the platform thread, each time the server reports the default account. */
    private final List<Consumer<DefaultAccountManager>> updateListeners = new CopyOnWriteArrayList<>();
    /**
     * At most one set request is in flight. pendingSetAccount is the account it asked for,
     * compared to decide whether a new set call can join it. SetAccountProcessor.finish clears
     * only the request slot.
     */
    private PendingRequest<Optional2<AllocationAccount>, SetAccountProcessor> pendingSetRequest;
    private AllocationAccount pendingSetAccount;
    private PendingRequest<DefaultAccountState, GetAccountProcessor> pendingGetRequest;

    public DefaultAccountManager() {
    }

    public void addListener(Consumer<DefaultAccountManager> listener) {
        updateListeners.add(listener);
    }

    /**
     * Empty when promo push is not allowed or the allocation data holder reports a single account;
     * otherwise returns the existing manager or a new one. updateAndGet may apply getOrCreate more
     * than once under contention, which is harmless because it only constructs an object.
     */
    public static Optional2<DefaultAccountManager> getInstance() {
        DefaultAccountManager manager =
                instance.updateAndGet(DefaultAccountManager::getOrCreate);
        return Optional2.ofNullable(manager);
    }

    private static DefaultAccountManager getOrCreate(DefaultAccountManager mgr) {
        return mgr == null && AllowedFeatures.isPromoPush()
                && !Control.getInstance().getAllocationDataHolder().isSingleAccount()
                ? new DefaultAccountManager() : mgr;
    }

    /**
     * Holds the account, whether the server set the default, and the millisecond time the state
     * was built. The getters turn a null flag into false and a null timestamp into -1.
     */
    public static class DefaultAccountState extends Triple2<AllocationAccount, Boolean, Long> {
        public DefaultAccountState(AllocationAccount account, Boolean setDefaultByServer, Long timestamp) {
            super(account, setDefaultByServer, timestamp);
        }

        public AllocationAccount getAccount() {
            return getValOne();
        }

        public boolean isSetByServer() {
            return CommonUtils2.booleanOrDefault(getValTwo(), false);
        }

        public long getTimestamp() {
            return CommonUtils2.longOrDefault(getThird(), -1L);
        }

        public boolean isValid() {
            return true;
        }
    }

    /**
     * Pairs the id returned by Control.sendMessage with the processor handling its reply. Both
     * getters throw NullPointerException if their value is null.
     */
    private static class PendingRequest<T, P extends AccountRequestProcessor<T>>
            extends PairData<String, P> {
        public PendingRequest(String reqId, P processor) {
            super(reqId, processor);
        }

        public P getProcessor() {
            return Objects.requireNonNull(super.getValTwo());
        }

        public String getRequestId() {
            return Objects.requireNonNull(super.getValOne());
        }
    }

    /**
     * onFailure and onSuccess are final, so get and set replies update defaultAccount the same
     * way. Subclasses only choose the callback type, how the state is handed over, and which
     * pending slot finish clears.
     */
    private abstract class AccountRequestProcessor<T> implements AccountResponseHandler.Processor {
        protected abstract List<Callback<T>> getListeners();

        protected abstract void deliver(DefaultAccountState state);

        protected abstract void finish();

        /**
         * A failed get or set drops the cached default and posts onError with the reason to every
         * waiting callback. It does not notify the update listeners.
         */
        public final void onFailure(String s) {
            logger.err(".BaseAccountGetOrSetProcessor.fail Set default account failed. Reason: " + s);
            defaultAccount = DefaultAccountManager.noDefaultAccount;
            dispatch(defaultAccount, Optional2.of(BaseUtils.notNull(s)));
            finish();
        }

        public final void onSuccess(MessageProxy mp) {
            FixFieldMap map = mp.getParsedMessage();
            String allocationId = FixTags.ALLOCATION_ID.readFrom2(map);
            Boolean dfltSetByServer = FixTags.DEFAULT_SET_BY_SERVER.readValue(map);

            logger.log(".BaseAccountGetOrSetProcessor.onOk Server returned default account with allocation id: "
                    + allocationId);
            // acct stays null when the reply has no allocation id or the id matches no account.
            // The state is still stored with a null account, which SetAccountProcessor reports as
            // an empty Optional2.
            AllocationAccount acct = null;
            if (BaseUtils.isNotEmpty(allocationId)) {
                acct = AllocationDataHolder.findAccountByIdOrName(allocationId);
                if (acct == null) {
                    logger.err(".m_commandProcessor.onOk account for allocation id: "
                            + allocationId + " was not found");
                }
            }
            defaultAccount = new DefaultAccountState(acct, dfltSetByServer, System.currentTimeMillis());
            dispatch(defaultAccount, Optional2.empty());
            // Update listeners are told only on success, each in its own posted task.
            for (Consumer<DefaultAccountManager> listener : updateListeners) {
                BaseTwsPlatform.post(() -> listener.accept(DefaultAccountManager.this));
            }
            // finish runs at once on this thread, before the posted callbacks. A request made in
            // between therefore starts a new server request instead of joining this finished one.
            finish();
        }

        /**
         * The callback list is captured now but read on the platform thread. It is cleared after
         * delivery so no callback is run twice.
         */
        public void dispatch(DefaultAccountState dfltAcct, Optional2<String> error) {
            List<Callback<T>> listeners = getListeners();
            BaseTwsPlatform.post(() -> {
                error.ifPresentOrElse(
                        e -> failAll(listeners, e),
                        () -> deliverLocal(dfltAcct)
                );
                listeners.clear();
            });
        }

        private void deliverLocal(DefaultAccountState state) {
            deliver(state);
        }

    }

    /**
     * Gives its callbacks the whole DefaultAccountState.
     */
    private class GetAccountProcessor
            extends AccountRequestProcessor<DefaultAccountState> {
        private final List<Callback<DefaultAccountState>> listeners =
                new LinkedList<>();

        public GetAccountProcessor(Optional2<Callback<DefaultAccountState>> callback) {
            callback.ifPresent(this::addListener);
        }

        @Override
        protected List<Callback<DefaultAccountState>> getListeners() {
            return listeners;
        }

        @Override
        protected void deliver(DefaultAccountState account) {
            listeners.forEach(cb -> notifyAccount(account, cb));
        }

        @Override
        protected void finish() {
            pendingGetRequest = null;
        }

        private void notifyAccount(DefaultAccountState dfltAcct,
                Callback<DefaultAccountState> cb) {
            cb.onSuccess(dfltAcct);
        }

        public void addListener(Callback<DefaultAccountState> listener) {
            listeners.add(listener);
        }
    }

    /**
     * Gives its callbacks only the account, wrapped in Optional2, which is empty when the reply
     * named no known account.
     */
    private class SetAccountProcessor
            extends AccountRequestProcessor<Optional2<AllocationAccount>> {
        private final List<Callback<Optional2<AllocationAccount>>> listeners =
                new LinkedList<>();

        public SetAccountProcessor(Optional2<Callback<Optional2<AllocationAccount>>> optList) {
            optList.ifPresent(this::addListener);
        }

        @Override
        protected List<Callback<Optional2<AllocationAccount>>> getListeners() {
            return listeners;
        }

        @Override
        protected void deliver(DefaultAccountState account) {
            listeners.forEach(cb -> notifyAccount(account, cb));
        }

        @Override
        protected void finish() {
            pendingSetRequest = null;
        }

        private void notifyAccount(DefaultAccountState dfltAcct,
                Callback<Optional2<AllocationAccount>> cb) {
            cb.onSuccess(Optional2.ofNullable(dfltAcct.getAccount()));
        }

        public void addListener(Callback<Optional2<AllocationAccount>> listener) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the commands of any pending get and set from Control and clears the cached state.
     * Dropping the singleton makes the next getInstance re-check the feature conditions and
     * possibly build a fresh manager.
     */
    public void reset() {
        Control control = Control.getInstance();
        if (pendingGetRequest != null) {
            control.removeCommand(pendingGetRequest.getRequestId());
        }
        if (pendingSetRequest != null) {
            control.removeCommand(pendingSetRequest.getRequestId());
        }
        defaultAccount = noDefaultAccount;
        lastUpdateTime = -1L;
        instance.set(null);
    }

    /**
     * Example: response timestamp 5000, lastUpdateTime 3000 and cached timestamp 4000 give an
     * effective time of 5000. The response matches, so the state comes from its increment rule
     * preset. If the cached timestamp were 6000, the response would be filtered out and
     * defaultAccount returned.
     */
    public DefaultAccountState resolveDefaultAccount(Optional2<OrderRulesResponse> orOpt) {
        long timestamp = orOpt.map(OrderRulesResponse::getTimestampMillis)
                .orElse(-1L);
        long effectiveUpdateTime = Math.max(timestamp,
                Math.max(lastUpdateTime, defaultAccount.getTimestamp()));
        // -1 only when there is no response, no invalidation and no reply timestamp on the cached
        // state.
        if (effectiveUpdateTime == -1) {
            return DefaultAccountManager.noDefaultAccount;
        }

        // only valid if OrderRulesResponse is for the correct time
        Optional2<OrderRulesResponse> matchingOpt = orOpt.filter(rsp -> isResponseFor(effectiveUpdateTime, rsp));
        OrderPresets preset = matchingOpt.map(OrderRulesResponse::getIncrementRule)
                .orElse(null);
        if (preset != null) {
            return new DefaultAccountState(preset.getDefaultAccountData(),
                    preset.isDifferentDefaultAccount(), effectiveUpdateTime);
        } else {
            // fall back to available default if rules could not be resolved
            return defaultAccount;
        }
    }

    private static boolean isResponseFor(long timestamp, OrderRulesResponse rsp) {
        return rsp.getTimestampMillis() == timestamp;
    }

    /**
     * force sends even when the cache is valid. A valid cache otherwise answers synchronously on
     * the caller's thread, unlike the server path, which answers on the platform thread.
     */
    public void requestDefaultAccount(Optional2<Callback<DefaultAccountState>> optCb,
            boolean force) {
        if (force || !defaultAccount.isValid()) {
            // A get is already in flight, so the callback joins it instead of sending another
            // request.
            if (pendingGetRequest != null) {
                optCb.ifPresent(pendingGetRequest.getProcessor()::addListener);
            } else {
                GetAccountProcessor processor = new GetAccountProcessor(optCb);
                String reqId = Control.getInstance()
                        .sendMessage(DpAccountRequest.create(),
                                new AccountResponseHandler(processor));
                // A null id means the message was not sent. onFailure then resets the default and
                // posts the error to this callback.
                if (reqId != null) {
                    pendingGetRequest = new PendingRequest<>(reqId, processor);
                } else {
                    processor.onFailure("Can't send get request");
                }
            }
        } else {
            optCb.ifPresent(this::replyWithDefault);
        }
    }

    private void replyWithDefault(Callback<DefaultAccountState> cb) {
        cb.onSuccess(defaultAccount);
    }

    public void invalidateDefault() {
        defaultAccount = DefaultAccountManager.noDefaultAccount;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Example: with default A and nothing pending, setting A replies at once. With a pending set
     * for B, setting A removes B's command and sends a new request for A. Setting B again while B
     * is pending adds the callback to that request.
     */
    public void requestSetAccount(Optional2<AllocationAccount> optAcct,
            Optional2<Callback<Optional2<AllocationAccount>>> optCb) {
        PendingRequest<Optional2<AllocationAccount>, SetAccountProcessor> pendingReq =
                pendingSetRequest;
        boolean newRequestNeeded = true;

        AllocationAccount acct = optAcct.orElse(null);
        // Setting the account that is already default, with no set request pending, sends nothing
        // and replies at once.
        boolean sameAccount = BaseUtils.equalObjects(defaultAccount.getAccount(), acct);
        if (sameAccount && pendingReq == null) {
            optCb.ifPresent(this::replyWithAccount);
            return;
        }
        if (pendingReq != null) {
            if (!BaseUtils.equalObjects(pendingSetAccount, acct)) {
                Control.getInstance().removeCommand(pendingReq.getRequestId());
            } else {
                optCb.ifPresent(pendingReq.getProcessor()::addListener);
                newRequestNeeded = false;
            }
        }

        if (newRequestNeeded) {
            SetAccountProcessor proc = new SetAccountProcessor(optCb);
            String reqId = Control.getInstance()
                    .sendMessage(DpAccountRequest.fromAccount(optAcct),
                            new AccountResponseHandler(proc));
            if (reqId != null) {
                pendingSetRequest = new PendingRequest<>(reqId, proc);
                // The requested account is recorded only when the send succeeded, keeping it in
                // step with pendingSetRequest.
                pendingSetAccount = acct;
            } else {
                proc.onFailure("Can't send set request");
            }
        }
    }

    /**
     * Replies synchronously on the caller's thread with the cached account, empty when that
     * account is null.
     */
    private void replyWithAccount(Callback<Optional2<AllocationAccount>> optCb) {
        optCb.onSuccess(Optional2.ofNullable(defaultAccount.getAccount()));
    }

    /**
     * Every callback receives onError with the same message.
     */
    private static <T> void failAll(List<Callback<T>> listeners,
            String error) {
        listeners.forEach(l -> failListener(error, l));
    }

    private static <T> void failListener(String error, Callback<T> l) {
        l.onError(error);
    }
}
