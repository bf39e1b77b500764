/*
 * A singleton that sends PDF chart requests through the request manager taken from Control and
 * caches each reply for the screen to read. Each request method stores its caller as the single
 * volatile listener, replacing any earlier one. Replies arrive as PdfResultListener callbacks;
 * each posts to the handler's thread, stores its data and notifies the listener with a type string
 * that the listener may filter through accepts. A contract request made while login is pending is
 * held in delayedContract until resumeDelayedRequest sends it.
 */
package app.calvetia;

import android.os.Handler;

import app.platform.ClientController;
import app.platform.SubscriptionManager;
import app.message.MessageProxy;

import com.connection.connect.Edition;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.LoginCredentials;

import pdf.CalveTiaUserChanges;
import pdf.PdfProbabilityBasis;

import pdf.strategy.AlertData;
import pdf.strategy.ChartParams;
import pdf.strategy.PdfPerformanceDetailsReply;
import pdf.strategy.PdfRequestManager;
import pdf.strategy.PdfResultListener;
import pdf.strategy.PdfScannerType;
import pdf.strategy.PdfStrategiesReply;
import pdf.strategy.PdfStrategyDetailsReply;
import pdf.strategy.PdfSymbolInfoReply;
import pdf.strategy.PdfSymbolReply;

import utils.CommonUtils2;

public class PdfContractManager implements PdfResultListener {

    /**
     * Bound to the Looper of the thread that calls init, so every reply is handled on that thread;
     * that thread must have a Looper.
     */
    public final Handler handler = new Handler();

    public boolean probabilityEnabled;
    public String delayedContract;
    public ChartParams chartChanges;
    public PdfStrategiesReply probabilityData;
    public PdfPerformanceDetailsReply statusInfo;
    public String currentContract;
    public String currentKey;
    public PdfSymbolInfoReply requestInfo;
    /**
     * Set when a chart request goes out and cleared by onChartParams.
     */
    public boolean contractPending;
    public List<AlertData> contractList = new ArrayList<>();

    public static PdfContractManager instance;

    public PdfContractManager() {
        requestManager().setListener(this);
    }

    public static void init() {
        // Later calls keep the first instance, so getInstance returns null until init has run and
        // only one instance registers with the request manager.
        if (instance == null) {
            instance = new PdfContractManager();
        }
    }

    public static PdfContractManager getInstance() {
        return instance;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public void resumeDelayedRequest() {
        // The CalveTia subscription resumes whether or not a contract is waiting.
        calvetia.CalveTiaSubscription subscription = (calvetia.CalveTiaSubscription) SubscriptionManager.getSubscription(SubscriptionManager.calveTiaKey);
        if (subscription != null) {
            subscription.resume();
        }
        if (delayedContract != null) {
            // The field is cleared before the request is re-sent, so if login is still not ready,
            // requestPdfContract stores the contract again instead of losing it.
            String contract = delayedContract;
            delayedContract = null;
            CommonUtils2.logMessageWithFlag("Delayed PDF contract request start:" + contract, true);
            requestPdfContract(contract);
        }
    }

    public static PdfRequestManager requestManager() {
        return getControl().getRedirectInfo();
    }

    public final void requestPdfContract(String conid) {
        if (Control.isLoginRequired() && (!ClientController.getInstance().isReady() || !getControl().isConnected())) {
            // Login starts only when there is no session at all; with a session that is not yet
            // ready, the request just waits.
            if (!ClientController.getInstance().hasSession()) {
                ClientController.getInstance().beginLogin(LoginCredentials.PDF_REQUEST, Edition.PROBLEM_LAB);
            }
            delayedContract = conid;
            CommonUtils2.logMessageWithFlag("Delaying PDF contract request till login done:" + delayedContract, true);
        } else {
            // Drops the previous contract's list, key and chart state before the new symbol is
            // set.
            reset();
            currentContract = conid;
            delayedContract = null;
            requestManager().setSymbol(conid);
        }
    }

    public void requestContract(String conid, PdfUpdateListener listener) {
        this.listener = listener;
        requestPdfContract(conid);
    }

    public void release() {
        requestManager().clearSymbol();
        reset();
        listener = null;
    }

    public void requestProbabilityForecast(PdfUpdateListener listener, boolean force, int chartId, boolean mine, PdfScannerType scanner) {
        this.listener = listener;
        // Asking for the user's own forecasts takes effect only when the last symbol reply enabled
        // probability.
        mine = probabilityEnabled && mine;
        probabilityData = null;
        requestManager().requestStrategies(force, chartId, PdfProbabilityBasis.MyForecast, mine, scanner);
    }

    public volatile PdfUpdateListener listener;

    public void requestChartChanges(CalveTiaUserChanges changes, PdfUpdateListener listener) {
        this.listener = listener;
        contractPending = true;
        // Only a reset request drops the cached chart parameters; other changes keep them until
        // onChartParams replaces them.
        if (changes.isReset()) {
            chartChanges = null;
        }
        requestManager().requestMarketPdf(changes);
    }

    public void requestPdfForKey(PdfUpdateListener listener, String key, boolean clearZoom) {
        this.listener = listener;
        currentKey = key;
        chartChanges = null;
        contractPending = true;
        requestManager().requestMarketPdfForExpiry(key, clearZoom);
        // Notifies PM_PC at once, while chartChanges is still null; onChartParams sends a second
        // PM_PC with the real parameters.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener("PM_PC");
            }
        });
    }

    public void requestPdfForSymbols(String conidList, PdfScannerType scanner, PdfUpdateListener listener) {
        this.listener = listener;
        List<String> symbols = new ArrayList<>();
        symbols.add(conidList);
        requestManager().requestPerformance(symbols, scanner, currentKey);
    }

    @Override
    public void onSymbolReply(final PdfSymbolReply symbolsReply) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the list and contract and clears requestInfo. currentKey becomes the
                // key of the last selected alert, or stays unchanged when none is selected.
                contractList = Arrays.asList(symbolsReply.getContractList());
                currentContract = symbolsReply.getContract();
                probabilityEnabled = symbolsReply.isProbabilityEnabled();
                requestInfo = null;
                for (AlertData alert : contractList) {
                    if (alert.isSelected()) {
                        currentKey = alert.getKey();
                    }
                }
                notifyListener("PU");
            }
        });
    }

    @Override
    public void onDetailsReply(final PdfStrategyDetailsReply detailsReply) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The details reply itself is not stored; only its type is passed on.
                notifyListener(PdfStrategyDetailsReply.type);
            }
        });
    }

    @Override
    public void onPerformanceReply(final PdfPerformanceDetailsReply statusInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PdfContractManager.this.statusInfo = statusInfo;
                notifyListener("PP");
            }
        });
    }

    @Override
    public void onMessage(final String severity, final String heading, final Integer id, final boolean temporary, final MessageProxy msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Messages bypass accepts, so any listener receives them.
                PdfUpdateListener listener = PdfContractManager.this.listener;
                if (listener != null) {
                    listener.handleMessage(severity, heading, id, temporary, msg);
                }
            }
        });
    }

    @Override
    public void onSymbolInfo(final PdfSymbolInfoReply requestInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PdfContractManager.this.requestInfo = requestInfo;
                notifyListener(PdfSymbolInfoReply.type);
            }
        });
    }

    @Override
    public void onChartParams(final ChartParams params) {
        // Cleared on the calling thread, whereas chartChanges is stored only in the posted
        // runnable.
        contractPending = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                chartChanges = params;
                notifyListener("PM_PC");
            }
        });
    }

    @Override
    public void onStrategies(final PdfStrategiesReply strategies) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                probabilityData = strategies;
                notifyListener(PdfStrategiesReply.type);
            }
        });
    }

    /**
     * Reads the volatile listener once, so the null check and the call use the same object.
     */
    public final void notifyListener(String type) {
        PdfUpdateListener reply = listener;
        if (reply != null && reply.accepts(type)) {
            reply.update(type);
        }
    }

    public void reset() {
        clearState(false);
    }

    /**
     * requestInfo, statusInfo, probabilityEnabled, contractPending and delayedContract survive
     * this clear; andRequest also resets the request manager.
     */
    public void clearState(boolean andRequest) {
        currentContract = null;
        // getContractList returns null from here until the next symbol reply.
        contractList = null;
        currentKey = null;
        clearChartState();
        if (andRequest) {
            requestManager().reset();
        }
    }

    public void clearChartState() {
        chartChanges = null;
        probabilityData = null;
    }

    public void setListener(PdfUpdateListener listener) {
        this.listener = listener;
    }

    public String getCurrentContract() { return currentContract; }

    public ChartParams getChartChanges() {
        return chartChanges;
    }

    public PdfStrategiesReply getProbabilityData() {
        return probabilityData;
    }

    public PdfSymbolInfoReply getRequestInfo() {
        return requestInfo;
    }

    public PdfPerformanceDetailsReply getStatusInfo() {
        return statusInfo;
    }

    public List<AlertData> getContractList() {
        return contractList;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public boolean isContractPending() {
        return contractPending;
    }
}
