/*
 * Links the command framework to a WebDrivenListener. Each command carries a name and a command
 * type string and passes every incoming plain or JSON message straight to the listener it was
 * built with. The nested Type enum lists known command kinds and the wire strings they use.
 */
package melneno;

import command.BaseCommand;
import command.CommandCallback;
import command.CommandListener;

import app.message.MessageProxy;

import org.json.JSONObject;

public class WebDrivenCommand extends BaseCommand implements CommandListener, CommandCallback {

    /**
     * Some wire strings differ from the constant names, e.g. HOMEPAGE is sent as "HOME" and
     * PHYSICAL_DELIVERY as "PHYSS".
     */
    public enum Type {
        BOT("BOT"),
        SWIFT("SWIFT"),
        OPTION_EXERCISE("EXERCISE"),
        COLUMN("COLUMN"),
        COMBO("COMBO"),
        PERF("PERF"),
        MFUNDS("MFUNDS"),
        PRESETS("PRESETS"),
        VIDEO("VIDEO"),
        WATCHLIST("WATCHLIST"),
        FUNDUMENTALS("FUNDUMENTALS"),
        HOMEPAGE("HOME"),
        PHYSICAL_DELIVERY("PHYSS"),
        IMPACT_EXPLORE("IMPACT_EXPLORE"),
        OPTION_WIZARD("OPTWIZARD"),
        TRADING_VIEW_CHART("TRADING_VIEW_CHART"),
        TWS_WIDGETS("TWSWIDGETS"),
        BALANCES("BALANCES");

        private final String m_type;

        Type(String type) {
            m_type = type;
        }

        public String type() {
            return m_type;
        }
    }

    public final WebDrivenListener listener;
    public final String commandType;
    public final String name;

    /**
     * listener must be non-null, since both message callbacks call it directly; commandType is a
     * plain String, not a Type, so any value is accepted.
     */
    public WebDrivenCommand(WebDrivenListener listener, String name, String commandType) {
        this.listener = listener;
        this.commandType = commandType;
        this.name = name;
    }

    @Override
    public void onMessage(String body) {
        listener.onMessage(body);
    }

    @Override
    public void onJsonMessage(JSONObject json, MessageProxy raw) {
        listener.onJsonMessage(json, raw);
    }

    public String getName() {
        return name;
    }

    public String getCommandType() {
        return commandType;
    }
}
