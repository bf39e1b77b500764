/*
 * For each incoming message, splits its text into groups that each start at the
 * dividend-adjustment tag. It builds one ContractAdjustment from each group's tokens and hands the
 * whole list to the callback in a single call.
 */
package fix.dividend;

import dividends.ContractAdjustment;

import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import app.handler.MessageListener;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentHandler implements commands.Command {
	public final AdjustmentCallback callback;

	public AdjustmentHandler(AdjustmentCallback callback) { this.callback = callback; }

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(MessageProxy message) {
        // Tokens before the first adjustment tag are dropped; when the tag never appears, the
        // callback gets an empty list.
        List<List<FixToken>> list = FixParser.splitGroupsByTags(new int[] {FixTags.DIVIDEND_ADJUSTMENT.getId()}, message.getMessage(), false);
        List<ContractAdjustment> adjustments = new ArrayList<ContractAdjustment>();
        for(List<FixToken> tokens : list) {
            adjustments.add(new ContractAdjustment(tokens));
        }
        callback.onAdjustments(adjustments);
    }
}
