/*
 * Command that forwards text and JSON messages unchanged to the WebDrivenListener given at
 * construction, fitting that listener to the BaseCommand callbacks.
 */
package app.connection.logic;

import command.BaseCommand;
import app.message.MessageProxy;
import org.json.JSONObject;
import melneno.WebDrivenListener;

public class TransportHandler extends BaseCommand {
    public WebDrivenListener transport;

    public TransportHandler(WebDrivenListener transport) {
	this.transport = transport;
    }

    @Override
    public void onMessage(String msg) {
	this.transport.onMessage(msg);
    }

    @Override
    public void onJsonMessage(JSONObject json, MessageProxy msg) {
	this.transport.onJsonMessage(json, msg);

    }

}
