package control;

import utils.Logger;

/**
 * Usage events of the screens (which tool was opened, which sheet was shown): each event goes to
 * the log with its name and value.
 */
public class Analytics {
    private final Logger m_logger = new Logger("Analytics");

    public void logEvent(String event, String value) {
        m_logger.log("event=" + event + (value != null ? "; value=" + value : ""), true);
    }

    /** A compliance annotation sheet was shown on the screen for the property. */
    public void logShown(String screen, String property) {
        logEvent("ComplianceAnnotationShown", screen + "/" + property);
    }

    public void logLearnMoreClicked(String screen, String property) {
        logEvent("ComplianceAnnotationLearnMore", screen + "/" + property);
    }

    public void logFaqTag(String faqTag) {
        logEvent("ComplianceAnnotationFaq", faqTag);
    }
}
