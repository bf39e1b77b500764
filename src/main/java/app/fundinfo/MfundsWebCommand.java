package app.fundinfo;

import atws.shared.persistent.CdSection;

import webcommand.WebCommandBase;
import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

/**
 * Web command for the fund section; it loads mfunds.html with a handshake that carries the current
 * session id.
 */
public class MfundsWebCommand extends WebCommandBase {

    public MfundsWebCommand() {
        super(CdSection.fund.getId());
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.MFUNDS;
    }

    @Override
    public HandshakePayload createPayload() {
        return new MfundsWebHandler(getSessionId());
    }

    @Override
    public String getPageName() {
        return "mfunds.html";
    }
}
