/*
 * Web-app subscription for the fund section. It loads mfunds.html as an MFUNDS command and builds
 * its handshake as an MfundsWebHandler carrying the current session id.
 */
package app.fundinfo;

import atws.shared.persistent.CdSection;

import webapp.SectionWebAppSubscription;
import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

public class MfundsWebCommand extends SectionWebAppSubscription {

    public MfundsWebCommand() {
        super(CdSection.fund.getId());
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.MFUNDS;
    }

    @Override
    public HandshakePayload getHandshakePayload() {
        return new MfundsWebHandler(getSessionId());
    }

    @Override
    public String getWebAppName() {
        return "mfunds.html";
    }
}
