/*
 * Carries the options for one disconnect as four public boolean flags. Each setter returns the
 * same object so calls can be chained, for example new
 * DisconnectParams().setRedirect(true).setSendLogoutMsg(true).
 */
package control;

public class DisconnectParams {
    public boolean sendLogoutMsg;
    /**
     * This is the only flag that starts true. A caller must call setCleanCompetitionFlag(false) to
     * turn it off, while the other three start false.
     */
    public boolean cleanCompetitionFlag = true;
    public boolean reportTelemetry;
    public boolean isRedirect;

    public DisconnectParams setCleanCompetitionFlag(boolean cleanCompetitionFlag) {
        this.cleanCompetitionFlag = cleanCompetitionFlag;
        return this;
    }

    public boolean getCleanCompetitionFlag() {
        return cleanCompetitionFlag;
    }

    public DisconnectParams setRedirect(boolean redirect) {
        isRedirect = redirect;
        return this;
    }

    public boolean isRedirect() {
        return isRedirect;
    }

    public DisconnectParams setReportTelemetry(boolean reportTelemetry) {
        this.reportTelemetry = reportTelemetry;
        return this;
    }

    public boolean getReportTelemetry() {
        return reportTelemetry;
    }

    public DisconnectParams setSendLogoutMsg(boolean sendLogoutMsg) {
        this.sendLogoutMsg = sendLogoutMsg;
        return this;
    }

    public boolean getSendLogoutMsg() {
        return sendLogoutMsg;
    }

    @Override
    public String toString() {
        // Lists all four flags by field name, for logs.
        return "DisconnectParams{" +
                "sendLogoutMsg=" + sendLogoutMsg +
                ", cleanCompetitionFlag=" + cleanCompetitionFlag +
                ", reportTelemetry=" + reportTelemetry +
                ", isRedirect=" + isRedirect +
                '}';
    }
}
