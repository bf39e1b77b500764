package pdf.strategy;

import app.message.MessageProxy;

/**
 * Receives the parsed replies of the probability lab.
 */
public interface PdfResultListener {
    void onSymbolReply(PdfSymbolReply symbolsReply);

    void onDetailsReply(PdfStrategyDetailsReply detailsReply);

    void onPerformanceReply(PdfPerformanceDetailsReply statusInfo);

    void onMessage(String severity, String heading, Integer id, boolean temporary, MessageProxy msg);

    void onSymbolInfo(PdfSymbolInfoReply requestInfo);

    void onChartParams(ChartParams params);

    void onStrategies(PdfStrategiesReply strategies);
}
