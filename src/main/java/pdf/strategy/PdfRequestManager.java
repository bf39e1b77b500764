/*
 * Sends PDF requests through the shared controller and routes their replies to a single listener.
 * Every outgoing request uses the one reply handler built in the constructor. Incoming replies
 * arrive through onResponse or onMessage and go to dispatch, which drops stale replies and picks a
 * handler by message type. The symbol, the expiry, the merged chart parameters and the two cached
 * header rows are shared state guarded by m_lock; methods copy what they need under the lock and
 * call the listener outside it. A symbol must be set before market requests, which report an error
 * without one.
 */
package pdf.strategy;

import java.util.List;

import control.Control;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import common.BaseUtils;
import pdf.CalveTiaUserChanges;
import pdf.PdfProbabilityBasis;

import utils.CommonUtils2;

public class PdfRequestManager {

    /**
     * Volatile so each read sees the latest listener. Callers copy it into a local, so the null
     * check and the call use the same object.
     */
    public volatile PdfResultListener m_listener;

    /**
     * Guards m_symbol, m_expiry, m_pendingUpdate and both header fields.
     */
    public final Object m_lock = new Object();
    public String m_symbol;
    public String m_expiry;
    /**
     * Chart parameters merged from successive update replies; null until the first such reply
     * after a clear.
     */
    public ChartParams m_pendingUpdate;
    /**
     * Header row of strategy replies, cached from the first reply that contains one so later
     * replies can map their cells to columns.
     */
    public PdfStrategyRow m_pdfHeader;
    /**
     * Header row of details replies, cached separately from the strategy header.
     */
    public PdfStrategyRow m_detailsHeader;
    public final PdfReplyHandler m_handler;

    public static Control controller() {
        return Control.getInstance();
    }

    public static boolean isStrategyUpdateType(String type) {
        return BaseUtils.equalStrings(PdfStrategyUpdateRequest.type, type);
    }

    public static boolean isStrategyType(String type) {
        return BaseUtils.equalStrings(PdfStrategyRequest.type, type);
    }

    public static boolean isMarketType(String type) {
        return BaseUtils.equalStrings("PM", type);
    }

    public static boolean isPerformanceType(String type) {
        return BaseUtils.equalStrings("PP", type);
    }

    public static boolean isStrategiesType(String type) {
        return BaseUtils.equalStrings("PU", type);
    }

    public static boolean isSymbolInfoType(String type) {
        return BaseUtils.equalStrings(PdfSymbolInfoReply.type, type);
    }

    public static boolean isDetailsType(String type) {
        return BaseUtils.equalStrings(PdfDetailsRequest.type, type);
    }

    /**
     * True for any of the seven reply codes this manager dispatches.
     */
    public static boolean isPdfType(String type) {
        return isStrategiesType(type) || isMarketType(type) || isStrategyUpdateType(type) || isStrategyType(type) || isPerformanceType(type) || isSymbolInfoType(type) || isDetailsType(type);
    }

    /**
     * Sends a strategy update for the user's value; the current symbol is only checked, not sent.
     * A reset clears the accumulated chart parameters in place, so later partial replies merge
     * into an empty set. With no symbol or an empty value, only an error is reported.
     */
    public void requestMarketPdf(CalveTiaUserChanges changes) {
        String currentSymbol;
        synchronized (m_lock) {
            currentSymbol = m_symbol;
            if (changes.isReset() && m_pendingUpdate != null) {
                m_pendingUpdate.clear();
            }
        }

        if (currentSymbol == null || BaseUtils.isEmpty(changes.getValue())) {
            notifyError("Unable to request market pdf due to missing underlying");
            return;
        }
        controller().sendMessage(PdfStrategyUpdateRequest.create(changes.getValue()), m_handler);
    }

    public void requestMarketPdfForExpiry(String expiry, boolean variancePDF) {
        String currentSymbol;
        synchronized (m_lock) {
            // The expiry is stored before sending so that replies for it pass the stale check. Old
            // chart parameters are cleared so the new expiry starts fresh.
            m_expiry = expiry;
            currentSymbol = m_symbol;
            if (m_pendingUpdate != null) {
                m_pendingUpdate.clear();
            }
        }
        if (currentSymbol == null) {
            notifyError("Unable to request market pdf due to missing underlying");
            return;
        }
        controller().sendMessage(PdfMarketRequest.create(currentSymbol, expiry, variancePDF), m_handler);
    }

    /**
     * Replies with the "PS" code are parsed by handleStrategyRows.
     */
    public void requestStrategies(boolean onlyGuideStrategy, int maxStrategies, PdfProbabilityBasis probabilityBasis, boolean includeDetails, PdfScannerType scannerType) {
        PdfStrategyRequest request = PdfStrategyRequest.create(onlyGuideStrategy, maxStrategies, probabilityBasis, includeDetails, scannerType);
        controller().sendMessage(request, m_handler);
    }

    /**
     * Replies with the "PP" code are turned into performance points by handlePerformance.
     */
    public void requestPerformance(List<String> strategyIds, PdfScannerType scannerType, String expiry) {
        PdfSymbolsRequest request = PdfSymbolsRequest.create(strategyIds, scannerType, expiry);
        controller().sendMessage(request, m_handler);
    }

    /**
     * Clears the symbol, the expiry and the pending chart parameters but keeps the cached headers.
     * It then stores the new symbol before the underlying request is sent, so the reply is not
     * dropped as stale.
     */
    public void setSymbol(String symbol) {
        synchronized (m_lock) {
            clearState(false);
            m_symbol = symbol;
        }
        controller().sendMessage(PdfUnderlyingRequest.create(symbol), m_handler);
    }

    /**
     * With headers false the cached header rows survive, so later replies can still be parsed
     * without searching for the header again.
     */
    public final void clearState(boolean headers) {
        synchronized (m_lock) {
            m_symbol = null;
            m_expiry = null;
            m_pendingUpdate = null;
            if (headers) {
                m_pdfHeader = null;
                m_detailsHeader = null;
            }
        }
    }

    /**
     * Stores the empty string rather than null and still sends an underlying request for it.
     */
    public void clearSymbol() {
        setSymbol("");
    }

    /**
     * Returns true when the reply belongs to a different symbol or expiry than the current ones. A
     * reply with error text is never stale here, so its text is not dropped. The symbol matches if
     * either the reply symbol or the message symbol tag equals the current one, ignoring case.
     * Example: with current symbol "ABC", a reply whose symbol is "XYZ" but whose message symbol
     * is "abc" is not a symbol mismatch.
     */
    public final boolean isStaleMessage(MessageProxy message, String errMesage, String type) {
        if (BaseUtils.isNotEmpty(errMesage)) {
            return false;
        }
        PdfReply reply = new PdfReply(message.getParsedMessage());
        String listenSymbol = FixTags.MESSAGE_SYMBOL.readFrom2(message.getParsedMessage());

        String currentSymbol;
        String currentExpiry;
        synchronized (m_lock) {
            currentSymbol = m_symbol;
            currentExpiry = m_expiry;
        }

        boolean symbolMismatch = !CommonUtils2.equalsIgnoreCaseNullable(currentSymbol, reply.getReplySymbol()) && !CommonUtils2.equalsIgnoreCaseNullable(currentSymbol, listenSymbol);
        // the expiry is not compared for symbol info replies
        boolean expiryMismatch = !isSymbolInfoType(type) && !CommonUtils2.equalsIgnoreCaseNullable(currentExpiry, reply.getReplyExpiry());
        boolean ret = symbolMismatch || expiryMismatch;
        if (ret) {
            CommonUtils2.logErrorMessage("PDF incoming message will be ignored due to symbol/exp missmatch: symbol="
                    + currentSymbol + " expiry=" + currentExpiry + " msg:" + reply.getReplySymbol() + " " + listenSymbol);
        }
        return ret;
    }

    /**
     * Returns true when the text is not empty, after forwarding it to the listener. Callers take
     * true to mean the message was handled and skip parsing.
     */
    public final boolean reportEmptyMessage(MessageProxy message, String type, String textFiedValue) {
        boolean isMessageEmpty = BaseUtils.isNotEmpty(textFiedValue);
        if (isMessageEmpty) {
            notifyMessage(message, type, textFiedValue);
        }
        return isMessageEmpty;
    }

    /**
     * Clears all state, including the cached headers, so the next strategy and details replies
     * must locate their header rows again.
     */
    public void reset() {
        clearState(true);
    }

    public void onMessage(String textFiedValue, String msgType, MessageProxy message) {
        dispatch(message, msgType, textFiedValue);
    }

    public void setListener(PdfResultListener pdfDataListener) {
        m_listener = pdfDataListener;
    }

    public PdfRequestManager() {
        // The handler receives this manager while the constructor is still running.
        m_handler = new PdfReplyHandler(this);
    }

    /**
     * Logs the text and, if a listener is set, passes it as an error with request id -1 and no
     * type or message.
     */
    public final void notifyError(String errorMessage) {
        CommonUtils2.logErrorMessage(errorMessage);
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onMessage(null, errorMessage, -1, true, null);
        }
    }

    public final void notifyPerformance(PdfPerformanceDetailsReply performance) {
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onPerformanceReply(performance);
        }
    }

    /**
     * Logged as an error even though the listener gets it with the error flag false. The request
     * id comes from the REQUEST_ID tag, or is null when there is no message.
     */
    public final void notifyMessage(MessageProxy message, String type, String errorMessage) {
        CommonUtils2.logErrorMessage(errorMessage);
        PdfResultListener listener = m_listener;
        if (listener != null) {
            Integer reqId = message == null ? null : FixTags.REQUEST_ID.getInt(message.getParsedMessage());
            listener.onMessage(type, errorMessage, reqId, false, message);
        }
    }

    /**
     * Passes null text, so the stale check applies and no text is forwarded.
     */
    public void onResponse(MessageProxy message) {
        // 35: message type tag
        dispatch(message, message.getField(35), null);
    }

    /**
     * A "PU" reply with text forgets the symbol, so market requests fail until a new symbol is
     * set. Otherwise the reply's symbol becomes current, replacing the one that was requested.
     */
    public final void handleStrategies(MessageProxy message, String msgType, String partialMessage) {
        if (reportEmptyMessage(message, msgType, partialMessage)) {
            synchronized (m_lock) {
                m_symbol = null;
            }
            return;
        }
        PdfSymbolReply reply = new PdfSymbolReply(message.getParsedMessage());
        synchronized (m_lock) {
            m_symbol = reply.getSymbol();
        }
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onSymbolReply(reply);
        }
    }

    public final void handleSymbolInfo(MessageProxy message) {
        PdfSymbolInfoReply reply = new PdfSymbolInfoReply(message.getParsedMessage());
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onSymbolInfo(reply);
        }
    }

    /**
     * Unlike the other types, forwarded text does not stop processing. Only messages with a
     * CHART_PARAMS field are used: the first becomes the pending update and later ones merge into
     * it. The listener gets a new ChartParams built from the pending one under the lock.
     */
    public final void handleStrategyUpdate(MessageProxy message, String msgType, String partialMessage) {
        reportEmptyMessage(message, msgType, partialMessage);

        boolean partial = FixTags.CHART_PARAMS.readFrom2(message.getParsedMessage()) != null;
        if (!partial) {
            return;
        }
        ChartParams reply = new ChartParams(message.getParsedMessage());
        ChartParams params;
        synchronized (m_lock) {
            boolean initial = m_pendingUpdate == null;
            if (initial) {
                m_pendingUpdate = reply;
            } else {
                m_pendingUpdate.merge(reply);
            }
            // copy taken while holding the lock
            params = new ChartParams(m_pendingUpdate);
        }
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onChartParams(params);
        }
    }

    public final void handlePerformance(MessageProxy message) {
        notifyPerformance(new PdfPerformanceDetailsReply(message.getParsedMessage()));
    }

    /**
     * Stale replies are dropped first. Strategies, market and strategy update replies deal with
     * any text themselves. For every other type, non-empty text is reported and nothing is parsed;
     * with empty text, the handler matching the type runs, and a type matching none is ignored.
     */
    public final void dispatch(MessageProxy message, String msgType, String partialMessage) {
        if (isStaleMessage(message, partialMessage, msgType)) {
            return;
        }
        if (isStrategiesType(msgType)) {
            handleStrategies(message, msgType, partialMessage);
        } else if (isMarketType(msgType) || isStrategyUpdateType(msgType)) {
            handleStrategyUpdate(message, msgType, partialMessage);
        } else if (!reportEmptyMessage(message, msgType, partialMessage)) {
            if (isStrategyType(msgType)) {
                handleStrategyRows(message);
            } else if (isPerformanceType(msgType)) {
                handlePerformance(message);
            } else if (isSymbolInfoType(msgType)) {
                handleSymbolInfo(message);
            } else if (isDetailsType(msgType)) {
                handleDetailsRows(message);
            }
        }
    }

    /**
     * The header is read under the lock, but the reply is parsed outside it. Without a cached
     * header the reply finds its own header row, which is then cached for later replies; a reply
     * with no header row is only logged.
     */
    public final void handleStrategyRows(MessageProxy message) {
        PdfStrategyRow header;
        synchronized (m_lock) {
            header = m_pdfHeader;
        }
        PdfStrategiesReply reply = new PdfStrategiesReply(message, header);
        if (header == null) {
            synchronized (m_lock) {
                if ((m_pdfHeader = reply.findHeader()) == null) {
                    CommonUtils2.logErrorMessage("Failed to get PDF header row !!!");
                }
            }
        }
        CommonUtils2.logDebug("PDF strategy rows received:" + reply);
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onStrategies(reply);
        }
    }

    /**
     * Follows the same steps as handleStrategyRows, but uses the separate details header cache.
     */
    public final void handleDetailsRows(MessageProxy message) {
        PdfStrategyRow header;
        synchronized (m_lock) {
            header = m_detailsHeader;
        }
        PdfStrategyDetailsReply reply = new PdfStrategyDetailsReply(message, header);
        if (header == null) {
            synchronized (m_lock) {
                if ((m_detailsHeader = reply.findHeader()) == null) {
                    CommonUtils2.logErrorMessage("Failed to get PDF header row !!!");
                }
            }
        }
        CommonUtils2.logDebug("PDF strategy details rows received:" + reply);
        PdfResultListener listener = m_listener;
        if (listener != null) {
            listener.onDetailsReply(reply);
        }
    }
}
