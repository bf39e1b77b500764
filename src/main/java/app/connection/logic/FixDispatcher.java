/*
 * Routes incoming tag=value messages from a server connection to the processors and per-request
 * commands registered on this dispatcher. dispatchLoop drains the shared MessageQueue under its
 * lock, parses the bytes and runs processChunk; processFixMessage times one message and hands it
 * to dispatchMessage. dispatchMessage logs a masked copy, asks the interceptors, then routes by
 * message type when there is no request id, or through commandsById when there is one.
 * registerCommand both tracks a command by id and indexes it by type through registerProcessor,
 * and FixTimeoutManager watches at most one request id at a time. When a connection is replaced,
 * transferFrom moves commands, id mappings and processors from the old dispatcher to the new one.
 */
package app.connection.logic;

import account.AccountOnDemandGroup;
import account.PendingAccountChange;

import alert.AlertDetailsRequest;
import alert.AlertsCallbackAdapter;

import atws.shared.util.BaseUIUtil;

import alrafen.AlraFenCommand;

import app.columnids.CommandQueue;
import app.quotes.RolloverProcessor;
import app.columnids.FieldBitSet;
import app.columnids.MarketDataCommand;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageDispatcher;
import com.connection.connect.MessageQueue;
import com.connection.ssl.SslCertificateValidity;

import app.handler.MessageListener;
import command.NonTrackedCallback;
import command.PersistentCallback;
import request.RequestCallback;
import command.RequestWithId;
import command.TransientCallback;

import control.Control;
import control.ControlConnectionStatusHandler;
import control.ErrorReason;
import control.IntConstants;

import app.currency.CashPositionsSubscription;

import history.HistoryCommand;

import app.contract3.ContractRollReply;
import app.contract3.PromptRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import login.LoginAttributes;
import login.LoginListener;
import login.LoginCommand;
import login.ReadWriteCommand;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.IntStringMap;
import app.message.MessageProxy;

import app.requests.NotificationMessage;
import app.requests.NotifyProcessor;

import orders.AccountUpdatesProcessor;
import orders.AccountsCommand;
import orders.OrdersCommand;
import orders.OrdersCommandLight;
import orders.PortfolioContainer;

import pdf.strategy.PdfReplyHandler;

import portfolio.CustomerFundamentalsCommand;

import positions.CloseAllPositionsCommand;
import positions.CloseCurrenciesPreviewRequest;

import app.text.tags.FixTags;

import trade.TradeBatchListenerAdapter;

import uportfolio.UPortfolioProcessor;
import uportfolio.UPortfolioType;

import app.text.AuthError;
import app.text.CryptoUtils;
import app.text.Log2;

import utils.CommonUtils2;
import utils.Defaults;
import utils.LogDispatcher;
import utils.LogSettings;
import utils.StringUtils;
import utils.TimerThread;

import melneno.WebDrivenCommand;

public class FixDispatcher extends MessageDispatcher {

    /**
     * Static, so shared by every dispatcher instance; setFixFlag writes it, and while it is true
     * dispatchLoop logs the byte count of each read it parses.
     */
    public static boolean verbose;
    /** Tasks run on the dispatcher thread between message chunks, in the order given. */
    public final ConcurrentLinkedQueue<Runnable> laterTasks = new ConcurrentLinkedQueue<>();
    /**
     * Gets market data that arrives without a request id, either directly or after
     * scannerDataProcessor has passed on a message whose server id begins with 'Q'.
     */
    public MarketDataCommand marketDataProcessor;
    public MarketDataCommand scannerDataProcessor;
    public OrdersCommand ordersProcessor;
    public AlertsCallbackAdapter alertsProcessor;
    public AlertDetailsRequest alertDetailsProcessor;
    /**
     * Holds only a PortfolioContainer that reports isPrimary; besides type "m" messages it also
     * gets the first try at unmatched "d" replies in dispatchToCommand.
     */
    public PortfolioContainer orderStatusProcessor;
    public TradeBatchListenerAdapter tradesProcessor;
    public AlraFenCommand alraFenProcessor;
    public ReadWriteCommand readOnlyAccessProcessor;
    public RolloverProcessor rolloverProcessor;
    public CloseAllPositionsCommand closeAllPositionsProcessor;
    public CloseCurrenciesPreviewRequest closePreviewProcessor;
    public CashPositionsSubscription cashPositionsProcessor;
    public PdfReplyHandler strategyProcessor;
    public HistoryCommand historyProcessor;
    public CustomerFundamentalsCommand portfolioProcessor;
    public AccountsCommand accountsProcessor;
    public AccountUpdatesProcessor accountUpdatesProcessor;
    /**
     * Null whenever no interceptor is registered: addMessageInterceptor creates it lazily and
     * removeMessageInterceptor sets it back to null when emptied, which lets dispatchMessage skip
     * runInterceptors entirely.
     */
    public List<MessageInterceptor> messageInterceptors;

    public LoginListener loginProcessor;
    public NotifyProcessor notifyProcessor;
    public UPortfolioProcessor uPortfolioProcessor;
    public UPortfolioProcessor.OptionExerciseProcessor optionExerciseProcessor;
    public UPortfolioProcessor.PortfolioTotalsProcessor portfolioTotalsProcessor;


    /**
     * Tags whose values decodeMessage masks in the logged copy of a message; the tags also listed
     * in trimmedTags get sanitizeForLog on the whole text instead of a literal replacement of the
     * value.
     */
    public static final List<FixTags.FixTagDescription> encodedTags;
    public static final List<FixTags.FixTagDescription> trimmedTags;
    public static final List<String> specialMessageTypes;


    static {
        encodedTags = Arrays.asList(FixTags.HIDDEN_TAG, FixTags.TRIMMED_TAG, FixTags.STRING_TAG, FixTags.SANITIZED_TAG);
        trimmedTags = Arrays.asList(FixTags.STRING_TAG, FixTags.SANITIZED_TAG);
        specialMessageTypes = Arrays.asList("j", "k", "l", "m", "q", "c", "s", "E");
    }

    /**
     * secureConnectFlag starts out as whether the connection params use encryption, and
     * onSecureReady clears it. Interceptors queued by addPreInitListener before any dispatcher
     * existed are adopted here; the static list is then cleared and nulled, so a dispatcher
     * constructed later starts without them.
     */
    public FixDispatcher(String serverName, MessageQueue queue, ConnectionParams connParams) {
        super(serverName, queue, connParams, serverName + "secureConnect", Log2.getDelegate());
        secureConnectFlag.set(connParams.usesEncryption());

        // register listeners which were added before initialization
        List<MessageInterceptor> listeners = FixDispatcher.preInitListeners;
        if (listeners != null) {
            for (MessageInterceptor l : listeners) {
                addMessageInterceptor(l);
            }
            FixDispatcher.preInitListeners.clear();
            FixDispatcher.preInitListeners = null;
        }
    }

    /**
     * runInterceptors stops at the first non-null answer: TRUE ends dispatch of the message, while
     * FALSE lets normal routing continue without asking the remaining interceptors.
     */
    public interface MessageInterceptor {
        /**
         * @return null if message is not recognized, or TRUE if stopped and should not be processed further, or FALSE
         *         if should be processed.
         */
        Boolean intercept(String msgType, String cmdId, MessageProxy message);
    }

    /**
     * Null until addPreInitListener is first called; the next FixDispatcher constructed takes
     * every entry and resets it to null.
     */
    public static List<MessageInterceptor> preInitListeners;

    public static void debug(String msg) {
        CommonUtils2.logDebug(msg);
    }

    public static void addPreInitListener(MessageInterceptor l) {
        if (preInitListeners == null) {
            preInitListeners = new ArrayList<MessageInterceptor>();
        }
        preInitListeners.add(l);
    }

    public static void logInfo(String msg) {
        CommonUtils2.logMessage(msg);
    }

    /**
     * Static, so it replies through the Control singleton rather than through this dispatcher: it
     * sends a heartbeat built for the same request id with no callback, then stores the server
     * time when the request carries the server time tag.
     */
    public static void replyHeartbeat(String requestId, MessageProxy msg) {
        if (CommonUtils2.isExtLogEnabled()) {
            logInfo("Got heartbeat request from server - sending response...");
        }

        HeartbeatMessage hearbeatMessage = HeartbeatMessage.createHeartbeatFor(requestId);
        Control.getInstance().sendMessage(hearbeatMessage, null);

        FixFieldMap map = msg.getParsedMessage();
        if (map.containsTag(FixTags.SERVER_TIME_TAG.getId())) {
            long serverTime = FixTags.SERVER_TIME_TAG.readValue(map);
            Control.getInstance().setLastServerTime(serverTime);
        }
    }

    /**
     * Order of work: choose whether to log, log a masked copy, offer the message to the
     * interceptors, then route it. Unsolicited messages (no request id) are matched by type and
     * the first matching branch wins, so the order of the branches matters. For example "AP" with
     * subtype "A" goes to accountUpdatesProcessor, while "AP" with any other subtype reaches
     * accountsProcessor.
     */
    public final void dispatchMessage(String messageType, MessageProxy message) {

        String requestId = message.getField(FixTags.REQUEST_ID_TAG.getId());
        String subType = message.getField(FixTags.SUB_TYPE_TAG.getId());

        boolean isMarketData = MessageTypes.isMarketData(messageType);
        boolean isAlraFen = MessageTypes.isAlraFen(messageType);
        boolean isHeartbeatRequest = MessageChecks.isUserHeartbeat(messageType, subType);

        // shouldProcessLocally returns true when the message is to be left out of the log, so
        // decodeMessage, which writes the log lines, runs only for messages that are not
        // suppressed.
        if (!shouldProcessLocally(messageType, subType, requestId, isMarketData, isAlraFen, isHeartbeatRequest)) {
            decodeMessage(message);
        }

        // Interceptors see every message after logging and before routing; a TRUE answer returns
        // at once, which also skips the periodic stats check at the end of this method.
        if (messageInterceptors != null) {
            if (runInterceptors(messageType, requestId, message)) {
                return;
            }
        }

        // When a scanner processor is set, market data whose server id field does not begin with
        // 'Q' goes to it; 'Q' messages, and all market data when no scanner processor is set, fall
        // through to marketDataProcessor.
        if (requestId == null) {
            // Empty requestId

            if (scannerDataProcessor != null && isMarketData &&
                    'Q' != message.getField(FixTags.SERVER_ID_TAG.getId()).charAt(0)) {
                if (CommonUtils2.isDebugEnabled()) {
                    debug(" messageType=ScannerMarketDataMessage");
                }

                scannerDataProcessor.onMessage(message);
            } else if (marketDataProcessor != null && isMarketData) {
                if (Control.getInstance().isDebugMode()) {
                    debug(" messageType=MarketDataMessage");
                }

                marketDataProcessor.onMessage(message);
            } else if (UPortfolioType.isUPortfolioType(messageType)) {
                dispatchUPortfolio(message);
            } else if ("l".equals(messageType)) {
                dispatchOrders(message);
            } else if ("ll".equals(messageType)) {
                dispatchLightOrders(message);
            } else if ("j".equals(messageType)) {
                dispatchTrades(message);
            } else if ("m".equals(messageType)) {
                if (CommonUtils2.isExtLogEnabled()) {
                    logInfo(" messageType=OrderStatusMessage");
                }

                orderStatusProcessor.onMessage(message);
            } else if ("A".equals(messageType)) {
                if (CommonUtils2.isExtLogEnabled()) {
                    logInfo(" messageType=LoginMessage");
                }

                dispatchLogin(message);
            } else if ("u".equals(messageType)) {
                if (CommonUtils2.isExtLogEnabled()) {
                    logInfo(" messageType=NotifyMessage");
                }

                notifyProcessor.process(message);
            } else if ("t".equals(messageType) && CommonUtils2.equalStrings("l", subType)) {
                dispatchAlerts(message);
            } else if ("t".equals(messageType) && CommonUtils2.equalStrings("d", subType)) {
                if (CommonUtils2.isExtLogEnabled()) {
                    logInfo(" messageType=AlertsMessage; subtype = AlertDetails");
                }

                alertDetailsProcessor.onMessage(message);
            } else if (isAlraFen) {
                dispatchAlraFen(message);
            } else if ("E".equals(messageType)) {
                if (CommonUtils2.isDebugEnabled()) {
                    debug(" messageType=ReadOnlyAccessKeyMessage");
                }

                readOnlyAccessProcessor.onMessage(message);
            } else if ("F".equals(messageType)) {
                if (CommonUtils2.isExtLogEnabled()) {
                    logInfo(" messageType=ContractRollReply");
                }

                if (rolloverProcessor != null) {
                    rolloverProcessor.onResult(new ContractRollReply(message));
                } else {
                    CommonUtils2.logWarning("No rolloverProcessor set to process: " + message.getMessage());
                }
            } else if (PdfReplyHandler.isPdfReply(messageType)) {
                strategyProcessor.onMessage(message);
            } else if ("w".equals(messageType)) {
                historyProcessor.onMessage(message);
            } else if ("CO".equals(messageType)) {
                portfolioProcessor.onMessage(message);
            } else if ("AP".equals(messageType) && "A".equals(subType)) {
                accountUpdatesProcessor.onMessage(message);
            } else if ("AP".equals(messageType)) {
                accountsProcessor.onMessage(message);
            } else if ("CP".equals(messageType)) {
                dispatchCashPositions(message);
            } else if ("NA".equals(messageType)) {
                PendingAccountChange.apply(message);
            } else if ("AF".equals(messageType)) {
                ControlConnectionStatusHandler.handle(message);
            } else if (AccountOnDemandGroup.isOnDemand(messageType)) {
                loginProcessor.onMessageProxy(message);
            } else {
                CommonUtils2.logWarning("--------- Message without requestId: " + message.getMessage());
            }
        } else {
            // Messages carrying a request id: heartbeat requests are answered directly, "u"
            // messages with subtype R, O or L go to heartbeatMonitor, and all others are treated
            // as replies to a sent request.
            if (isHeartbeatRequest) {
                replyHeartbeat(requestId, message);
            } else if (CommonUtils2.equalStrings(messageType, "u") && (CommonUtils2.equalStrings(subType, "R")
                || CommonUtils2.equalStrings(subType, "O") || CommonUtils2.equalStrings(subType, "L"))) {
                heartbeatMonitor.handleMessage(message, subType, requestId);
            } else {
                // Any reply bearing the armed request id stops the timeout timer, even when no
                // command is found for it afterwards.
                timeoutTimer.cancelIfMatches(requestId);
                // Prompt requests are routed by subtype instead of by request id, so they never
                // reach commandsById.
                if ("R".equals(messageType)) {
                    handlePromptRequest(message, subType);
                } else {
                    dispatchToCommand(messageType, message, requestId);
                }
            }
        }

        // At most every five minutes (300000 ms), checked once per message, the command map is
        // logged without forcing; logCommandStats resets lastTimeoutCheck, which restarts the
        // interval.
        if (System.currentTimeMillis() - lastTimeoutCheck > 300000L) {
            logCommandStats(false);
        }
    }

    /**
     * Looks the listener up by request id. For a "JP" reply with no match it falls back to
     * webDrivenCommands, using the subtype tag as command type and the account alias tag as
     * command name; without an alias it takes the first name in that type's map.
     */
    public final void dispatchToCommand(String messageType, MessageProxy message, String requestId) {
        MessageListener orderCommand = commandsById.get(requestId);
        boolean processed = false;

        if (orderCommand == null && "JP".equals(messageType)) {
            String orderNo = FixTags.SUB_TYPE_TAG.readValue(message.getParsedMessage());
            String symbol = FixTags.ACCOUNT_ALIAS_TAG.readValue(message.getParsedMessage());

            HashMap<String, WebDrivenCommand> authUserCommands = webDrivenCommands.get(orderNo);
            if (authUserCommands != null) {
                if (symbol != null) orderCommand = authUserCommands.get(symbol);
                else {
                    // HashMap key order is unspecified, so when one type holds several web-driven
                    // commands and no alias is given, any one of them may be picked.
                    Object[] cmds = authUserCommands.keySet().toArray();
                    if (cmds.length > 0) {
                        orderCommand = authUserCommands.get(cmds[0]);
                    }
                }
            }
        }

        // Unmatched "d" replies go to orderStatusProcessor, which reports through handleUnmatched
        // whether it used the message; portfolio types are routed as unsolicited portfolio
        // messages; anything else only logs a warning.
        if (orderCommand == null) {
            if (orderStatusProcessor != null && "d".equals(messageType)) {
                processed = orderStatusProcessor.handleUnmatched(message);
            } else if (UPortfolioType.isUPortfolioType(messageType)) {
                CommonUtils2.logMessage("processing portfolio command with unknown request id [" + requestId + "]");
                dispatchUPortfolio(message);
                processed = true;
            }

            if (!processed) {
                CommonUtils2.logWarning("can't find processor for request id [" + requestId + "]");
            }
        } else {
            //Remove command id because we received message with that id
            if (!(orderCommand instanceof PersistentCallback))  {
                commandsById.remove(requestId);
            }

            orderCommand.onMessage(message);

            //Remove completed commands
            if (orderCommand instanceof PersistentCallback.Completable
                    && ((PersistentCallback.Completable) orderCommand).isComplete()) {
                commandsById.remove(requestId);
            }

            // A scheduler hint from the language runtime letting other runnable threads proceed
            // after each matched reply; it does not wait for anything.
            Thread.yield();
        }
    }

    /**
     * Called for type "R" with the subtype as cmdId. "C" goes to the close-all command, "T" or "B"
     * to the close preview, "R" or empty to rollover or notification handling, and "M" to
     * notifyProcessor; any other subtype is ignored without a log line.
     */
    public final void handlePromptRequest(MessageProxy message, String cmdId) {
        if (CommonUtils2.isDebugEnabled()) {
            debug(" messageType=PromptRequest");
        }

        if ("C".equals(cmdId)) {
            if (closeAllPositionsProcessor != null) {
                closeAllPositionsProcessor.onMessage(message);
            } else {
                CommonUtils2.logWarning("Received close all positions prompt, but command is null!");
            }
        } else if ("T".equals(cmdId) || "B".equals(cmdId)) {
            if (closePreviewProcessor != null) {
                closePreviewProcessor.onMessage(message);
            } else {
                CommonUtils2.logWarning("Received close currency preview prompt, but command is null!");
            }
        } else if ("R".equals(cmdId) || CommonUtils2.isEmptyText(cmdId)) {
            // A missing confirm tag counts as a confirmation through the default of true; only an
            // explicit false is turned into a notification, while a confirmation is queued as a
            // PromptRequest before rolloverProcessor.onComplete runs.
            boolean isConfirmation = CommonUtils2.booleanOrDefault(
                FixTags.CONFIRM_TAG.readValue(message.getParsedMessage()), true);

            if (isConfirmation == false) {
                notifyProcessor.onMessage(NotificationMessage.from(message));
            } else if (rolloverProcessor != null) {
                PromptRequest promptMessage = new PromptRequest(message);
                CommonUtils2.logMessage("Got PromptMessage: " + promptMessage);
                CommandQueue.getInstance().enqueue(promptMessage);
                rolloverProcessor.onComplete();
            } else {
                CommonUtils2.logWarning("No rolloverProcessor set to process: " + message.getMessage());
            }
        } else if ("M".equals(cmdId)) {
            notifyProcessor.onPromptRequest(new PromptRequest(message));
        }
    }

    public void setReadOnlyAccessProcessor(ReadWriteCommand readOnlyAccessProcessor) {
        this.readOnlyAccessProcessor = readOnlyAccessProcessor;
    }

    /**
     * Null or empty ids are ignored; redirectedIds is left as it is, so a later registerCommand
     * with the same request id may still try to remove this command id.
     */
    public void removeCommand(String reqId) {
        if (CommonUtils2.isNotEmpty(reqId)) {
            commandsById.remove(reqId);
        }
    }

    /**
     * Setting the list to null once it is empty lets dispatchMessage skip the interceptor pass
     * entirely.
     */
    public void removeMessageInterceptor(MessageInterceptor l) {
        if (messageInterceptors != null) {
            messageInterceptors.remove(l);
            if (messageInterceptors.isEmpty()) {
                messageInterceptors = null;
            }
        }
    }

    public void setRolloverProcessor(RolloverProcessor rolloverProcessor) {
        this.rolloverProcessor = rolloverProcessor;
    }

    /**
     * One manager per dispatcher; it holds at most one armed task, and transferFrom reads it on
     * the old dispatcher to finish a running timeout.
     */
    public final FixTimeoutManager timeoutTimer = new FixTimeoutManager();

    /**
     * Arming replaces any task still armed, logging that as an error, so only the most recent
     * request id is watched.
     */
    public void startTimeout(String orderId, long timeout) {
        timeoutTimer.arm(orderId, timeout);
    }

    public void setScannerDataProcessor(MarketDataCommand scannerDataProcessor) {
        this.scannerDataProcessor = scannerDataProcessor;
    }

    /**
     * Stores the command in the first matching field only, so the nested PortfolioTotalsProcessor
     * and OptionExerciseProcessor types are tested before UPortfolioProcessor. Light orders are
     * keyed by command id, web-driven commands by type and then name, and a PortfolioContainer is
     * kept only if primary. Types matching no branch are ignored.
     */
    public void registerProcessor(MessageListener command) {
        if (command instanceof UPortfolioProcessor.PortfolioTotalsProcessor) {
            this.portfolioTotalsProcessor = (UPortfolioProcessor.PortfolioTotalsProcessor) command;
        } else if (command instanceof UPortfolioProcessor.OptionExerciseProcessor) {
            this.optionExerciseProcessor = (UPortfolioProcessor.OptionExerciseProcessor) command;
        } else if (command instanceof UPortfolioProcessor) {
            this.uPortfolioProcessor = (UPortfolioProcessor) command;
        } else if (command instanceof MarketDataCommand) {
            this.marketDataProcessor = (MarketDataCommand) command;
        } else if (command instanceof OrdersCommand) {
            this.ordersProcessor = (OrdersCommand) command;
        } else if (command instanceof OrdersCommandLight) {
            OrdersCommandLight lightCommand = (OrdersCommandLight) command;
            String cmdId = lightCommand.getCommandId();
            lightOrdersById.put(cmdId, lightCommand);
        } else if (command instanceof TradeBatchListenerAdapter) {
            this.tradesProcessor = (TradeBatchListenerAdapter) command;
        } else if (command instanceof AlertsCallbackAdapter) {
            this.alertsProcessor = (AlertsCallbackAdapter) command;
        } else if (command instanceof AlertDetailsRequest) {
            this.alertDetailsProcessor = (AlertDetailsRequest) command;
        } else if (command instanceof PortfolioContainer) {
            PortfolioContainer container = (PortfolioContainer) command;
            if (container.isPrimary()) {
                this.orderStatusProcessor = container;
            }
        } else if (command instanceof AlraFenCommand) {
            this.alraFenProcessor = (AlraFenCommand) command;
        } else if (command instanceof WebDrivenCommand) {
            WebDrivenCommand wdcommand = (WebDrivenCommand) command;
            HashMap<String, WebDrivenCommand> userCommands = webDrivenCommands.get(wdcommand.getCommandType());
            if (userCommands == null) {
                userCommands = new HashMap<String, WebDrivenCommand>();
                webDrivenCommands.put(wdcommand.getCommandType(), userCommands);
            }
            // A second web-driven command with the same type and name replaces the first in the
            // inner map.
            userCommands.put(wdcommand.getName(), wdcommand);
        } else if (command instanceof PdfReplyHandler) {
            this.strategyProcessor = (PdfReplyHandler) command;
        } else if (command instanceof HistoryCommand) {
            this.historyProcessor = (HistoryCommand) command;
        } else if (command instanceof CustomerFundamentalsCommand) {
            this.portfolioProcessor = (CustomerFundamentalsCommand) command;
        } else if (command instanceof AccountsCommand) {
            this.accountsProcessor = (AccountsCommand) command;
        } else if (command instanceof AccountUpdatesProcessor) {
            this.accountUpdatesProcessor = (AccountUpdatesProcessor) command;
        } else if (command instanceof CloseAllPositionsCommand) {
            this.closeAllPositionsProcessor = (CloseAllPositionsCommand) command;
        } else if (command instanceof CloseCurrenciesPreviewRequest) {
            this.closePreviewProcessor = (CloseCurrenciesPreviewRequest) command;
        } else if (command instanceof CashPositionsSubscription) {
            this.cashPositionsProcessor = (CashPositionsSubscription) command;
        }
    }

    // decides whether the incoming message is left out of the log
    public final boolean shouldProcessLocally(String messageType, String subType, String requestId,
            boolean isMarketData, boolean isAlraFen, boolean isHeartbeatRequest) {
        boolean suppressed;
        // Java binds && tighter than ||, so alra fen messages are suppressed only while log-all is
        // off, and silent unsolicited types only when there is no request id. In debug mode none
        // of these categories apply.
        if (!Control.getInstance().isDebugMode() && (isMarketData || isAlraFen && !Log2.isLogAllEnabled()
                || MessageTypes.isSilentRequest(messageType, subType, requestId)
                || MessageTypes.isSilentSubType(messageType, subType)
                || MessageTypes.isSilentType(messageType)
                || MessageTypes.isSilentUnsolicited(messageType) && CommonUtils2.isEmptyText(requestId))) {
            suppressed = true;
        } else {
            suppressed = false;
        }
        // The log-settings stage applies even in debug mode. For example, type "ll" that passed
        // the first stage is still suppressed when settings are enabled and suppressOrders is set.
        if (!suppressed) {
            LogSettings settings = Defaults.logSettings;
            if (settings.isEnabled()) {
                suppressed = settings.suppressHeartbeats() && isHeartbeatRequest;
                if (!suppressed) {
                    boolean isOrdersMessage = CommonUtils2.equalStrings("l", messageType)
                        || CommonUtils2.equalStrings("ll", messageType);
                    suppressed = settings.suppressOrders() && isOrdersMessage;
                }
            }
        }
        return suppressed;
    }

    /**
     * Parses in non-full mode and goes through the same secure-data check as handleFixString.
     */
    public void processFixString(String src) {
        handleFixString(src, false);
    }

    /**
     * Forwards the auth payload and its type to loginProcessor unchanged.
     */
    @Override
    public void handleAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type) {
        loginProcessor.onAuthMessage(data, type);
    }

    /**
     * Skips the secure-data check of handleFixString and goes straight to processing an already
     * built message.
     */
    public void dispatch(MessageProxy message) {
        processFixMessage(message);
    }

    /**
     * Clears only the processor fields handled here; others set by registerProcessor, such as
     * market data, history or accounts, stay until replaced. An OrdersCommandLight with an empty
     * command id clears ordersProcessor instead of a map entry.
     */
    public void unregisterProcessor(MessageListener command) {
        if (command instanceof OrdersCommandLight) {
            String cmdId = ((OrdersCommandLight) command).getCommandId();
            if (CommonUtils2.isEmptyText(cmdId)) {
                this.ordersProcessor = null;
            } else {
                lightOrdersById.remove(cmdId);
            }
        } else if (command instanceof UPortfolioProcessor.PortfolioTotalsProcessor) {
            this.portfolioTotalsProcessor = null;
        } else if (command instanceof UPortfolioProcessor.OptionExerciseProcessor) {
            this.optionExerciseProcessor = null;
        } else if (command instanceof UPortfolioProcessor) {
            this.uPortfolioProcessor = null;
        } else if (command instanceof AlertsCallbackAdapter) {
            this.alertsProcessor = null;
        } else if (command instanceof TradeBatchListenerAdapter) {
            this.tradesProcessor = null;
        } else if (command instanceof AlraFenCommand) {
            this.alraFenProcessor = null;
        } else if (command instanceof CashPositionsSubscription) {
            this.cashPositionsProcessor = null;
        } else if (command instanceof CloseCurrenciesPreviewRequest) {
            this.closePreviewProcessor = null;
        } else if (command instanceof WebDrivenCommand) {
            WebDrivenCommand wdcommand = (WebDrivenCommand) command;
            HashMap<String, WebDrivenCommand> userCommands = webDrivenCommands.get(wdcommand.getCommandType());
            if (userCommands != null) {
                userCommands.remove(wdcommand.getName());
            }
        }
    }

    /**
     * One-shot: readData overwrites every tenth byte of the whole array with -1 and then clears
     * the flag. For a 25-byte array, indices 0, 10 and 20 change, whatever the length argument.
     */
    public boolean corruptNextRead;

    /**
     * One-shot: writeData sets the first byte of the queue buffer to 64 before writing, then
     * clears the flag.
     */
    public boolean corruptNextWrite;

    /**
     * Largest single-message time in milliseconds seen by processFixMessage through
     * recordProcessingTime; nothing here ever lowers or resets it.
     */
    public int maxProcessingTime;

    @Override
    public boolean readData(byte[] data, int length, boolean flag) {
        // corrupt the data once when requested
        if (corruptNextRead) {
            int size = data.length;
            for (int i = 0; i < size; i += 10) {
                data[i] = -1;
            }
            corruptNextRead = false;
        }
        return super.readData(data, length, flag);
    }

    public final void recordProcessingTime(int processingTime) {
        if (processingTime > maxProcessingTime) {
            maxProcessingTime = processingTime;
        }
    }

    /**
     * Reads tags 91 and 90 by number and passes them to shouldDispatchLocally; only when that
     * returns false is the message processed here. A SecurityException is logged and turned into
     * onError, which reports a secure-connect failure to the listener.
     */
    @Override
    public void handleFixString(String src, boolean fullMode) {
        MessageProxy message = new MessageProxy(src, fullMode);
        String secureData = message.getField(91);
        String secureDataLength = message.getField(90);
        try {
            if (!shouldDispatchLocally(secureData, secureDataLength)) {
                processFixMessage(message);
            }
        } catch (SecurityException ex) {
            CommonUtils2.logErrorWithCause("Dispatcher.processFixMsg: failed", ex);
            onError();
        }
    }

    @Override
    public boolean writeData(MessageQueue queue) {
        byte[] data = queue.buffer();
        // corrupt the data once when requested
        if (corruptNextWrite) {
            data[0] = 64;
            corruptNextWrite = false;
        }
        return super.writeData(queue);
    }

    /**
     * Only logs an error; the given bytes are dropped.
     */
    @Override
    public void processOutOfBand(byte[] msg, int startIndex, int len) {
        CommonUtils2.logErrorMessage("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    /**
     * The argument must be a FixDispatcher, or the cast throws ClassCastException. Order: finish
     * the old timer's command, move tracked commands and id mappings, then copy processor
     * references. Fields not copied here, such as cashPositionsProcessor, lightOrdersById and
     * messageInterceptors, keep this dispatcher's own values.
     */
    @Override
    public void transferFrom(MessageDispatcher dispatcher) {
        // consume some important fields from previous dispatcher
        FixDispatcher prevDispatcher = (FixDispatcher) dispatcher;

        // finish the command of a still running timeout timer on the old dispatcher
        FixTimeoutManager oldTimeoutManager = prevDispatcher.timeoutTimer;
        // A live timer belongs to the old manager, so its command is timed out now; timeoutCommand
        // removes it from the old commandsById, so it is not among the commands moved below.
        FixTimeoutTask timeoutTask = oldTimeoutManager != null ? oldTimeoutManager.timeoutTask : null;
        if (timeoutTask != null && timeoutTask.isAlive()) {
            String reqId = timeoutTask.getRequestId();
            if (CommonUtils2.isNotEmpty(reqId)) {
                CommonUtils2.logMessageWithFlag(String.format("Dispatcher 'Transfer Commands' finishing command with " +
                    "ID=%s by time-out", reqId), true);
                oldTimeoutManager.timeoutCommand(reqId);
            }
        }

        // move commands
        Enumeration<String> keys = prevDispatcher.commandsById.keys();
        while (keys.hasMoreElements()) {
            String cmdId = keys.nextElement();
            MessageListener listener = prevDispatcher.commandsById.get(cmdId);
            // TransientCallback entries are not carried over; the clear below drops them together
            // with the old map's other entries.
            if (listener != null && !(listener instanceof TransientCallback)) {
                commandsById.put(cmdId, listener);
            }
        }

        prevDispatcher.commandsById.clear();

        // move reqId to cmdId map
        Enumeration<String> reqIds = prevDispatcher.redirectedIds.keys();
        while (reqIds.hasMoreElements()) {
            String reqId = reqIds.nextElement();
            String cmdId = prevDispatcher.redirectedIds.get(reqId);
            if (CommonUtils2.isNotEmpty(reqId) && CommonUtils2.isNotEmpty(cmdId)) {
                redirectedIds.put(reqId, cmdId);
            }
        }

        prevDispatcher.redirectedIds.clear();

        this.loginProcessor = prevDispatcher.loginProcessor;
        this.uPortfolioProcessor = prevDispatcher.uPortfolioProcessor;
        this.optionExerciseProcessor = prevDispatcher.optionExerciseProcessor;
        this.portfolioTotalsProcessor = prevDispatcher.portfolioTotalsProcessor;
        this.marketDataProcessor = prevDispatcher.marketDataProcessor;
        this.scannerDataProcessor = prevDispatcher.scannerDataProcessor;
        this.ordersProcessor = prevDispatcher.ordersProcessor;
        this.tradesProcessor = prevDispatcher.tradesProcessor;
        this.orderStatusProcessor = prevDispatcher.orderStatusProcessor;
        this.notifyProcessor = prevDispatcher.notifyProcessor;
        this.rolloverProcessor = prevDispatcher.rolloverProcessor;
        this.alertsProcessor = prevDispatcher.alertsProcessor;
        this.alertDetailsProcessor = prevDispatcher.alertDetailsProcessor;
        this.alraFenProcessor = prevDispatcher.alraFenProcessor;
        this.heartbeatMonitor = prevDispatcher.heartbeatMonitor;
        this.readOnlyAccessProcessor = prevDispatcher.readOnlyAccessProcessor;
        this.strategyProcessor = prevDispatcher.strategyProcessor;
        this.historyProcessor = prevDispatcher.historyProcessor;
        this.portfolioProcessor = prevDispatcher.portfolioProcessor;
        this.accountsProcessor = prevDispatcher.accountsProcessor;
        this.accountUpdatesProcessor = prevDispatcher.accountUpdatesProcessor;
        // Assigned by reference, so both dispatchers share the same web-driven map from here on.
        this.webDrivenCommands = prevDispatcher.webDrivenCommands;

        // Forced, so the commands carried over are always logged; it also restarts the five-minute
        // stats interval.
        logCommandStats(true);
    }

    /**
     * Переподключение к серверу, когда получено указание подключиться на другой сервер. Имя нового сервера передается
     * как параметр
     */
    @Override
    public void onRedirect(String newServerName) {
        CommonUtils2.logMessageWithFlag(String.format("Dispatcher.onRedirect to \"%s\"", newServerName), true);

        // The reconnect itself is left to the connection listener; without one the redirect is
        // only logged.
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onRedirect(newServerName);
        } else {
            CommonUtils2.logErrorMessage(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found",
                newServerName));
        }
    }

    /**
     * Register command and assigning it to given cmdId
     *
     * @param cmdId command ID
     */
    public void registerCommand(String cmdId, MessageListener command) {
        // When the command's request id already maps to an older command id, that older command is
        // removed first. For example, request "r1" registered under "5" and then under "9": r1→5
        // and entry "5" are removed, then "9" and r1→9 are added.
        String reqId = null;
        if (command instanceof RequestWithId) {
            reqId = ((RequestWithId) command).getRequestId();

            String oldCmdId = null;
            if (CommonUtils2.isNotEmpty(reqId)) {
                oldCmdId = redirectedIds.remove(reqId);
            }

            if (CommonUtils2.isNotEmpty(oldCmdId)) {
                commandsById.remove(oldCmdId);
            }
        }

        // NonTrackedCallback commands never enter commandsById, so replies by id will not find
        // them, yet registerProcessor still indexes them by type.
        if (!(command instanceof NonTrackedCallback)) {
            commandsById.put(cmdId, command);
            if (CommonUtils2.isNotEmpty(reqId)) {
                redirectedIds.put(reqId, cmdId);
            }
        }

        registerProcessor(command);
    }


    /**
     * The list is created lazily and duplicates are kept, so one interceptor added twice is asked
     * twice.
     */
    public void addMessageInterceptor(MessageInterceptor l) {
        if (messageInterceptors == null) {
            messageInterceptors = new ArrayList<MessageInterceptor>();
        }

        messageInterceptors.add(l);
    }

    @Override
    public void onSecureReady() {
        // The flag is cleared before the listener is told, so code running in onSecureConnect
        // already sees it unset.
        secureConnectFlag.set(false);
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onSecureConnect();
        } else {
            CommonUtils2.logErrorMessage("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    /**
     * Вызывается в случае ошибки подключения к серверу.
     */
    @Override
    public void onCertificateCheck(SslCertificateValidity result) {
        CommonUtils2.logErrorMessage("Dispatcher.onSecureConnectError:" + result);
        ConnectionListener listener = getListener();
        if (listener != null) {
            // Not-yet-valid and expired results map to their own reasons; any other result becomes
            // SECURE_CONNECT_FAILED. Without a listener the failure is only logged.
            ErrorReason err;
            if (result == SslCertificateValidity.NOT_YET_VALID) err = ErrorReason.CERTIFICATE_NOT_VALID;
            else if (result == SslCertificateValidity.EXPIRED) err = ErrorReason.CERTIFICATE_EXPIRED;
            else
                err = ErrorReason.SECURE_CONNECT_FAILED;
            listener.onAuthError(err);
        }
    }

    public void stopTimeout() {
        timeoutTimer.cancel();
    }

    /**
     * Drops the commands of the old session and stops its timeout, for a new connection.
     */
    public void cleanup() {
        // Leaves processors, interceptors, webDrivenCommands and heartbeatMonitor as they are;
        // only id-tracked commands and the timeout are dropped.
        stopTimeout();
        commandsById.clear();
        redirectedIds.clear();
        lightOrdersById.clear();
    }

    public boolean hasMessageInterceptor(MessageInterceptor l) {
        return messageInterceptors != null && messageInterceptors.contains(l);
    }

    /**
     * Finds and returns command of given type (if found)
     */
    public MessageListener findCommandOfType(Class type) {
        // Returns the first instance in ConcurrentHashMap enumeration order, which is unspecified,
        // so with several matches any one may come back; null when none. lightOrdersById and
        // webDrivenCommands are not searched.
        Enumeration<MessageListener> commandList = commandsById.elements();
        while (commandList.hasMoreElements()) {
            MessageListener command = commandList.nextElement();
            if (type.isInstance(command)) {
                return command;
            }
        }

        return null;
    }

    /**
     * Time of the last stats log; dispatchMessage compares against it to log at most every five
     * minutes.
     */
    public long lastTimeoutCheck = System.currentTimeMillis();

    /**
     * For diagnostic purposes
     */
    public void logCommandStats(boolean force) {
        // Groups command ids by runtime class. For example ids "3" and "7" both of class X produce
        // "X:2 [3, 7]; ". The light-orders count is appended only when that map is non-empty, and
        // force is passed on as the log flag.
        Hashtable stat = new Hashtable();

        Enumeration<String> keys = commandsById.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Class commandType = commandsById.get(key).getClass();
            Vector commandIds = (Vector) stat.get(commandType);
            if (commandIds == null) {
                commandIds = new Vector();
                stat.put(commandType, commandIds);
            }

            commandIds.addElement(key);
        }

        StringBuilder message = new StringBuilder("Dispatcher.CommandsMap Stat: ");
        Enumeration statKeys = stat.keys();
        while (statKeys.hasMoreElements()) {
            Class key = (Class) statKeys.nextElement();
            Vector commandIds = (Vector) stat.get(key);
            message.append(key.getName()).append(":").append(commandIds.size()).append(" ").append(commandIds).append("; ");
        }

        if (!CommonUtils2.isEmptyMap(lightOrdersById)) {
            message.append("lightOrdersCommandsMap size=" + lightOrdersById.size());

        }

        CommonUtils2.logMessageWithFlag(message.toString(), force);
        logWebDrivenStats(force);
        lastTimeoutCheck = System.currentTimeMillis();
    }

    @Override
    public void onError() {
        CommonUtils2.logErrorMessage("Dispatcher.onSecureConnectError");
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onAuthError(ErrorReason.SECURE_CONNECT_FAILED);
        }
    }

    /**
     * Command id to listener; concurrent because the timeout thread removes entries in
     * timeoutCommand while the dispatcher thread reads and writes them.
     */
    public final ConcurrentHashMap<String, MessageListener> commandsById = new ConcurrentHashMap<String, MessageListener>();

    /**
     * Request id to command id, kept by registerCommand so a later registration with the same
     * request id can drop the older command.
     */
    public final ConcurrentHashMap<String, String> redirectedIds = new ConcurrentHashMap<String, String>();

    /**
     * Keyed by each light command's command id and looked up by the server id tag in
     * dispatchLightOrders.
     */
    public final Map<String, OrdersCommandLight> lightOrdersById = Collections.synchronizedMap(new HashMap<String, OrdersCommandLight>());

    /**
     * Command type to a map from command name to command; a plain HashMap written by
     * registerProcessor and unregisterProcessor and read by dispatchToCommand and
     * logWebDrivenStats.
     */
    public HashMap<String, HashMap<String, WebDrivenCommand>> webDrivenCommands = new HashMap<String, HashMap<String, WebDrivenCommand>>();

    public HeartbeatMonitor heartbeatMonitor = new HeartbeatMonitor();

    /**
     * While set, every login message is handled as a forced disconnect carrying a fixed warning
     * text instead of the server's message.
     */
    public static AtomicBoolean rootedDevice = new AtomicBoolean();

    public final void decodeMessage(MessageProxy message) {
        String chars = message.getMessage();
        String oldChars = message.getRawMessage();
        IntStringMap parsedMessage = message.getParsedMessage();
        String msgType = parsedMessage.getString(35);
        if(FixMessage.verbose && specialMessageTypes.contains(msgType)) {
            chars = message.toSummary();
            oldChars = chars; //replace both for logging
        } else {
            IntStringMap fixMessage = null;
            for(FixTags.FixTagDescription tag:encodedTags) {
                int id = tag.getId();
                // Values are read from a parse of the raw text, made only when the first encoded
                // tag is found, so messages without such tags are never parsed again.
                if(!parsedMessage.containsTag(id))
                    continue;
                if(fixMessage==null) {
                    fixMessage = FixParser.parseToMap(oldChars);
                }
                for(String oldStr:fixMessage.getList(id)) {
                    if(CommonUtils2.isNotEmpty(oldStr)) {
                        if(trimmedTags.contains(tag)) {
                            chars = BaseUIUtil.sanitizeForLog(chars);
                            oldChars = BaseUIUtil.sanitizeForLog(oldChars);
                        } else {
                            chars = StringUtils.replaceLiteral(chars, oldStr);
                            oldChars = StringUtils.replaceLiteral(oldChars, oldStr);
                        }
                    }
                }
            }
        }
        if(message.isFlagged()) {
            chars = "[DECRYPTED]:"+chars;
            oldChars = "[DECRYPTED]:"+oldChars;

        }
        logLongMessage(oldChars);
        // A length difference shows that masking changed the text; then both copies are logged.
        // With equal lengths only the raw copy goes out, pretty-formatted when enabled. For
        // example, raw 120 characters masked to 110 gives two log entries.
        if(oldChars.length()!=chars.length()) {
            logLongMessage(CommonUtils2.prettyFixLogging?CommonUtils2.formatFixMessage(chars):chars);
        } else if(CommonUtils2.prettyFixLogging) {
            logLongMessage(CommonUtils2.formatFixMessage(oldChars));
        }
    }

    /**
     * Splits the text into 4000-character pieces, each logged forced. For example 9500 characters
     * log as 0–4000, 4000–8000 and 8000–9500; an empty string logs nothing.
     */
    public final void logLongMessage(String msg) {
        int size = msg.length();
        int chunkSize = 4000;
        for (int i = 0; i < size; ) {
            int end = i + chunkSize;
            if(end>size) {
                end=size;
            }
            CommonUtils2.logMessageWithFlag(msg.substring(i, end), true);
            i = end;
        }
    }

    /**
     * Prints stats for plugged web driven commands
     */
    public final void logWebDrivenStats(boolean force) {
        // Appends each type as "type:N instances: " followed by every command name and "; ".
        Set<String> keys = webDrivenCommands.keySet();
        StringBuilder message = new StringBuilder("Dispatcher.WebDrivenCommandsMap Stat: ");
        for (Object key : keys) {
            message.append((String) key).append(":");
            HashMap<String, WebDrivenCommand> commands = webDrivenCommands.get(key);
            Set<String> symbols = commands.keySet();
            message.append(symbols.size()).append(" instances: ");
            for (String symbol : symbols) {
                message.append(symbol).append("; ");
            }
        }
        CommonUtils2.logMessageWithFlag(message.toString(), force);
    }

    public void setLoginProcessor(LoginListener loginListener) {
        this.loginProcessor = loginListener;
    }

    public void setNotifyProcessor(NotifyProcessor notifyProcessor) {
        this.notifyProcessor = notifyProcessor;
    }

    public final void dispatchAlerts(MessageProxy message) {
        if (CommonUtils2.isExtLogEnabled()) {
            logInfo(" msgType=AlertsMessage; subtype = RequestAlerts");
        }

        // Alerts arriving with no processor registered are logged and dropped.
        if (alertsProcessor != null) {
            alertsProcessor.onMessage(message);
        } else {
            logInfo("AlertsMessage msg comes while unsubscribed: " + message);
        }
    }

    public final void dispatchAlraFen(MessageProxy message) {
        if (CommonUtils2.isDebugEnabled()) {
            debug(" msgType=AlraFenMessage;");
        }

        // AlraFen messages arriving with no processor registered are logged and dropped.
        if (alraFenProcessor != null) {
            alraFenProcessor.onMessage(message);
        } else {
            logInfo("AlraFenMessage msg comes while unsubscribed: " + message);
        }
    }

    public final void dispatchCashPositions(MessageProxy message) {
        if (CommonUtils2.isExtLogEnabled()) {
            logInfo(" msgType=CashPositionsMessage");
        }

        // Cash position messages arriving with no subscription registered are logged and dropped.
        if (cashPositionsProcessor != null) {
            cashPositionsProcessor.onMessage(message);
        } else {
            logInfo("CashPositionsMessage msg comes while unsubscribed: " + message);
        }
    }

    /**
     * Runs the task on the dispatcher thread, after the chunk being dispatched.
     */
    public void runLater(Runnable task) {
        laterTasks.add(task);
        // Notifies threads waiting on the queue's monitor; dispatchLoop's wait condition re-checks
        // laterTasks, so once woken it leaves the wait loop and runs the task.
        MessageQueue queue = getQueue();
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public void runLaterTasks() {
        Runnable task;
        // Drains until empty, including tasks added while earlier ones run; a task's exception is
        // logged and the remaining tasks still run.
        while ((task = laterTasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable e) {
                CommonUtils2.logErrorWithCause("Exception in dispatcher task: " + LogDispatcher.describeThrowable(e), e);
            }
        }
    }

    public void setFixFlag(boolean flag) {
        // Writes the static flag, so the setting affects every dispatcher instance.
        verbose = flag;
    }

    /**
     * Each pass runs queued tasks, waits under the queue lock for bytes or tasks, parses the whole
     * available buffer and resets it, then processes the parsed messages outside the lock so
     * producers can keep appending. The loop ends when the thread stops running, on flushAndDie,
     * or when awaitData returns false.
     */
    @Override
    public void dispatchLoop() {
        CommonUtils2.logMessage("Dispatcher.started");
        MessageQueue queue = getQueue();
        dispatching:
        while (isAlive() && isRunning()) {
            runLaterTasks();
            int msgSize;
            synchronized (queue) {
                // Waits under the queue lock until data or a task arrives. Once the queue is
                // drained, threads waiting on pending are woken.
                while (queue.available() == 0 && laterTasks.isEmpty()) {
                    //Объявляем о том, что все данные обработаны
                    if (queue.hasPending()) {
                        queue.setPending(false);
                        Log2.logInfo("Dispatcher - all dispatched - notify");
                        queue.notifyAll();
                    }

                    if (Control.getInstance().isDebugMode()) {
                        debug("Dispatcher: no data - WAITing...");
                    }

                    // Checked only once the queue is empty and no task is waiting, so data already
                    // queued is dispatched before the thread exits.
                    if (shouldFlushAndDie()) {
                        if (CommonUtils2.isExtLogEnabled()) {
                            logInfo("Dispatcher.flushAndDie");
                        }
                        break dispatching;
                    }

                    if (!queue.awaitData()) {
                        if (CommonUtils2.isExtLogEnabled()) {
                            logInfo("Dispatcher.interrupted");
                        }
                        break dispatching;
                    }
                }

                // Zero when the wait ended only because a task arrived; continue goes back to the
                // top, where runLaterTasks runs it.
                msgSize = queue.available();
                if (msgSize == 0) {
                    continue;
                }
                if (verbose) {
                    debug("Dispatcher.got data: " + msgSize + " bytes");
                }
                getMessageParser().parse(queue.buffer(), msgSize);
                // Reset happens under the lock right after parsing, so bytes appended later start
                // in a fresh buffer; busy is set before the lock is released and cleared after
                // processing.
                queue.reset();
                queue.setBusy(true);
            }

            long message_start = System.currentTimeMillis();
            Control.getInstance().markDispatchTime(message_start);

            try {
                int msgProcessed = processChunk(); //there can be 0, 1 and more than one message per frame
                if (msgProcessed > 1 && CommonUtils2.isDebugEnabled()) {
                    CommonUtils2.logDebug("Dispatcher: " + msgProcessed + " messages processed in one chunk");
                }
                long time = System.currentTimeMillis() - message_start;

                if (time > 1000L) {
                    CommonUtils2.logWarning("Dispatching time: " + time + "ms, data size: " + msgSize + ", msgProcessed: " + msgProcessed);
                }
            } catch (Throwable e) {
                CommonUtils2.logErrorWithCause("Exception during dispatching: " + LogDispatcher.describeThrowable(e), e);
            }
            synchronized (queue) {
                queue.setBusy(false);
            }
        }

        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage("Dispatcher thread finished");
        }
    }

    public final void dispatchLightOrders(MessageProxy message) {
        if (CommonUtils2.isExtLogEnabled()) logInfo(" msgType=LightOrdersMessage");
        // The server id tag must equal the command id the light command was registered with;
        // unknown or empty ids are only logged.
        String serverId = message.getParsedMessage().getString(FixTags.SERVER_ID_TAG.getId());
        if (CommonUtils2.isNotEmpty(serverId)) {
            OrdersCommandLight command = lightOrdersById.get(serverId);
            if (command != null) {
                command.onMessage(message);
            } else {
                logInfo("LightOrdersMessage for unknown serverId=" + serverId + ": " + message);
            }
        } else {
            logInfo("LightOrdersMessage without serverId: " + message);
        }
    }

    public final void dispatchOrders(MessageProxy message) {
        if (CommonUtils2.isExtLogEnabled()) {
            logInfo(" msgType=OrdersMessage");
        }

        if (ordersProcessor != null) {
            ordersProcessor.onMessage(message);
        } else {
            logInfo("OrdersMessage msg comes while unsubscribed: " + message);
        }
    }

    public final void dispatchTrades(MessageProxy message) {
        if (CommonUtils2.isExtLogEnabled()) {
            logInfo(" msgType=TradesMessage");
        }

        if (tradesProcessor != null) {
            tradesProcessor.onMessage(message);
        } else {
            logInfo("TradesMessage msg comes while unsubscribed: " + message);
        }
    }

    public final void dispatchUPortfolio(final MessageProxy message) {
        if (CommonUtils2.isDebugEnabled()) {
            debug(" msgType=UPortfolioMessage");
        }

        RequestCallback processor;
        String messageType = message.getField(35);

        // The totals-only check comes before the option-exercise check; every other portfolio type
        // goes to uPortfolioProcessor, and a null choice is logged and ignored.
        if (UPortfolioType.isPortfolioTotalsOnlyType(messageType)) {
            processor = portfolioTotalsProcessor;
        } else if (UPortfolioType.isOptionExerciseType(messageType)) {
            processor = optionExerciseProcessor;
        } else {
            processor = uPortfolioProcessor;
        }

        if (processor != null) {
            processor.onMessage(message);
        } else {
            logInfo("UPortfolio msg comes while unsubscribed - ignored: " + message);
        }
    }

    public final void processFixMessage(final MessageProxy message) {
        // Wall-clock milliseconds around dispatchMessage; messages over 100 ms are logged in debug
        // mode and every time feeds recordProcessingTime.
        long time = System.currentTimeMillis();

        String messageType = message.getField(35);

        if (CommonUtils2.isExtLogEnabled() && !"i".equals(messageType)) {
            logInfo("Received fix msg. MSGTYPE=" + messageType);
        }

        dispatchMessage(messageType, message);

        long processed = System.currentTimeMillis() - time;
        if (Control.getInstance().isDebugMode() && processed > 100L) {
            debug("Dispatcher message processed in: " + processed + " ms");
        }

        recordProcessingTime((int) processed);
    }

    @Override
    public void onReconnect(String sessionToken) {
        // Stores the new session token through the Control singleton with the flag set to true.
        Control.getInstance().setSessionToken(sessionToken, true);
    }

    @Override
    public void failLogin(AuthError error) {
        // Passes the auth error to loginProcessor's onMessage as-is.
        loginProcessor.onMessage(error);
    }

    public final boolean runInterceptors(String msgType, String cmdId, MessageProxy m) {
        // A copy is iterated, so an interceptor may add or remove interceptors during intercept
        // without affecting this pass. For example, with A returning null and B returning FALSE,
        // FALSE is returned and C is never asked.
        ArrayList<MessageInterceptor> interceptors = new ArrayList<MessageInterceptor>(messageInterceptors);
        for (MessageInterceptor l : interceptors) {
            Boolean intercepted = l.intercept(msgType, cmdId, m);
            if (intercepted != null) {
                return intercepted;
            }
        }

        return false;
    }

    public final void dispatchLogin(MessageProxy message) {
        if (null == loginProcessor) {
            CommonUtils2.logErrorMessage("no loginProcessor to process LoginMessage");
            return;
        }

        // The processor is reset before any field is read, so every login message, even a forced
        // warning, starts from a reset state.
        loginProcessor.onReset();

        FixFieldMap parsedMessage = message.getParsedMessage();

        Boolean forceDisconnect = FixTags.FORCE_FLAG_TAG.readValue(parsedMessage);
        if (forceDisconnect != null && forceDisconnect.booleanValue()) {
            String msg = FixTags.FORCE_MESSAGE_TAG.readFrom2(parsedMessage);
            loginProcessor.onWarning(msg);
            return;
        }

        String username = FixTags.LOGIN_ID_TAG.readFrom2(parsedMessage);
        String companyName = FixTags.LOGIN_ALIAS_TAG.readFrom2(parsedMessage);
        String authData = FixTags.AUTH_DATA_TAG.readValue(parsedMessage);
        FieldBitSet fieldSet = FieldBitSet.fromBase64(FixTags.FIELD_SET_TAG.readValue(parsedMessage));
        Map<String, String> attributes = LoginAttributes.parse(FixTags.ATTRIBUTES_TAG.readValue(parsedMessage));
        String subType = FixTags.SUB_TYPE_TAG.readFrom2(parsedMessage);

        // Subtype "D" in any case, or a rooted device, ends in an unauthorized AuthError; the
        // disconnect reason defaults to a fixed text when the tag is empty.
        if (
            CommonUtils2.equalsIgnoreCaseNullable(subType, "D") || rootedDevice.get()) {
            String message2 = !rootedDevice.get() ? FixTags.FORCE_MESSAGE_TAG.readValue(parsedMessage)
                : "Warning: You may be using a rooted or jailbroken mobile device that can no longer be used to log in to this application. Please try again from another device or contact Client Services if you have questions.";

            String disconnectReasons = FixTags.DISCONNECT_TAG.readValue(parsedMessage);
            if (CommonUtils2.isEmptyText(disconnectReasons)) {
                disconnectReasons = "server forced disconnect";
            }
            loginProcessor.onMessage(AuthError.unauthorized(message2, disconnectReasons));
        } else if (CommonUtils2.equalsIgnoreCaseNullable(subType, "F")) {
            loginProcessor.onMessageProxy(message);
        } else {
            // With a user name, auth data wins over the alias value; with neither, nothing further
            // is called for this message beyond the reset.
            if (CommonUtils2.isNotEmpty(username)) {
                Integer flags = FixTags.EXTRA_FLAGS_TAG.readValue(parsedMessage);
                String status = FixTags.SESSION_DATA_TAG.readValue(parsedMessage);

                if (CommonUtils2.isNotEmpty(authData)) {
                    loginProcessor.onLoginParams(authData, attributes, username, flags);
                } else if (CommonUtils2.isNotEmpty(companyName))
                {
                    byte[] loginInfo = CryptoUtils.hexToBytes(companyName);
                    loginProcessor.onSessionData(username, loginInfo, flags, status);
                }
            } else if (fieldSet != null && fieldSet.isSet(IntConstants.CLOSE_FLAG)) {
                loginProcessor.onClose();
            } else {
                String device = FixTags.DEVICE_TAG.readValue(parsedMessage);
                if (CommonUtils2.isNotEmpty(device)) {
                    Control.getInstance().setDefaultAccount(device);
                    loginProcessor.onError(device);
                }

                String server = FixTags.SERVER_TAG.readValue(parsedMessage);
                if (CommonUtils2.isNotEmpty(server)) {
                    Control.getInstance().setServerName(server);
                }
                String deviceSet = FixTags.DEVICE_SET_TAG.readValue(parsedMessage);
                if (CommonUtils2.isNotEmpty(deviceSet)) {
                    Control.getInstance().setSecondaryUser(deviceSet);
                }

                String notice = FixTags.NOTICE_TAG.readValue(parsedMessage);
                if (CommonUtils2.isNotEmpty(notice)) {
                    loginProcessor.onNotice(notice);
                }

                // Same precedence as above, but without user details: auth data first, then the
                // hex alias as an encoded auth message, and otherwise a new LoginCommand handles
                // the raw message.
                if (CommonUtils2.isNotEmpty(authData)) {
                    loginProcessor.onLoginParams(authData, attributes, null, null);
                } else if (CommonUtils2.isNotEmpty(companyName))
                {
                    byte[] loginInfo = CryptoUtils.hexToBytes(companyName);
                    loginProcessor.onAuthMessage(loginInfo, MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED);
                } else {
                    new LoginCommand(loginProcessor).onMessage(message);
                }
            }
        }
    }

    /**
     * Inner class because timeoutCommand uses the enclosing dispatcher's commandsById. arm, cancel
     * and cancelIfMatches synchronize on the manager, so the single timeoutTask field changes
     * under one lock.
     */
    public class FixTimeoutManager {
        public FixTimeoutTask timeoutTask;

        public FixTimeoutManager() {}

        public synchronized void cancelIfMatches(String orderId) {
            if (timeoutTask != null && CommonUtils2.equalStrings(orderId, timeoutTask.getRequestId())) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        /**
         * Runs on the timer thread without the manager lock. Only RequestCallback commands are
         * removed and told onTimeout; any other listener under that id stays in the map.
         */
        public void timeoutCommand(String requestId) {
            Object command = commandsById.get(requestId);
            if (command instanceof RequestCallback) {
                CommonUtils2.logMessageWithFlag("Timeout on command - requestId=" + requestId + "; " +
                    command.getClass().getName(), true);
                commandsById.remove(requestId);
                ((RequestCallback) command).onTimeout();
            }
        }

        public synchronized void arm(final String requestId, long timerDelay) {
            if (timeoutTask != null) {
                CommonUtils2.logErrorMessage("FixMessage timeout timer exists");
                timeoutTask.cancel();
            }

            timeoutTask = new FixTimeoutTask(requestId, timerDelay, new Runnable() {
                @Override
                public void run() {
                    // The field is cleared before timing out the command, under the manager lock
                    // and only while it still holds a task for this request id.
                    synchronized (FixTimeoutManager.this) {
                        if (timeoutTask != null && CommonUtils2.equalStrings(requestId, timeoutTask.getRequestId())) {
                            timeoutTask = null;
                        }
                    }
                    // Called after leaving the lock, so onTimeout runs without holding the
                    // manager's monitor.
                    timeoutCommand(requestId);
                }
            });

            timeoutTask.start();

            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("FixMessage timer started: " + requestId);
            }
        }

        public synchronized void cancel() {
            // Reads the field once into a local, then cancels and clears it, all under the manager
            // lock.
            TimerThread task = timeoutTask;
            if (task != null) {
                task.cancel();
                timeoutTask = null;
            }
        }

    }

    /**
     * A TimerThread named after the request id and running the given runnable; requestId is what
     * cancelIfMatches and the timer's own runnable compare against.
     */
    public class FixTimeoutTask extends TimerThread {
        public String requestId;

        public FixTimeoutTask(String orderId, long timerDelay, Runnable timeouter) {
            super("FixMessage timeout[id=" + orderId + "]", timerDelay, 0L, timeouter);
            requestId = orderId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

}
