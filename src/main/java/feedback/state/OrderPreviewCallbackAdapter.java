package feedback.state;

import app.message.MessageProxy;
import app.text.tags.FixTags;

import atws.shared.activity.orders.OrderFailResponse;

import request.RequestCallback;

import utils.CommonUtils2;

/**
 * The command of an order preview request: parses the server's reply and hands it to the callback.
 */
public class OrderPreviewCallbackAdapter extends RequestCallback {
    public final OrderPreviewCallback m_callback;

    public OrderPreviewCallbackAdapter(OrderPreviewCallback callback) {
        m_callback = callback;
    }

    /** A reply with error text is a rejection; any other reply is the preview. */
    @Override
    public void onMessage(MessageProxy message) {
        String error = message != null ? FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage()) : null;
        if (CommonUtils2.isNotEmpty(error)) {
            m_callback.onFailed(error, new OrderFailResponse(message));
        } else if (message != null) {
            m_callback.onOrderPreviewData(new OrderPreview.OrderPreviewResponse(message));
        } else {
            m_callback.onFailed("empty order preview reply", null);
        }
    }

    @Override
    public void onError(String error) {
        m_callback.onFailed(error, null);
    }

    @Override
    public void onTimeout() {
        m_callback.onTimeout("order preview timed out");
    }
}
