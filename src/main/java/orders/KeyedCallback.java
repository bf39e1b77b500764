/*
 * Receives keys in batches, with lastBatch marking the final batch, or an error message.
 */
package orders;

import java.util.List;

public interface KeyedCallback<KeyT> {

	public void onKeysReceived(List<KeyT> keys, boolean lastBatch);

	public void onKeyError(String errorMsg);
}
