package orders;

import atws.shared.activity.orders.OrderFailResponse;

import app.message.FixFieldMap;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import utils.CommonUtils2;

import request.RequestCallback;

/**
 * Routes request outcomes to OrderCallback; a timeout is reported as onOrdersCleared.
 */
public class OrderRequestAdapter extends RequestCallback {
	public final OrderCallback m_callback;

	public OrderRequestAdapter(OrderCallback callback) {
		m_callback = callback;
	}

	@Override
	public void onError(String error) {
		m_callback.onOrderUpdate(error, null);
	}

	public void onFailWithResponse(String error, MessageProxy data) {
		m_callback.onOrderUpdate(error, new OrderFailResponse(data));
	}

	@Override
	public void onMessage(MessageProxy data) {
		FixFieldMap parsedMessage = data.getParsedMessage();
		// A reply with an error text failed.
		String error = FixTags.ERROR_TEXT.readFrom2(parsedMessage);
		if (CommonUtils2.isNotEmpty(error)) {
			onFailWithResponse(error, data);
			return;
		}
		// A reply without an order message text is the submission, with any warnings that need
		// confirmation; one with a text is an order message that the user must answer.
		if (!CommonUtils2.isNotEmpty(FixTags.ORDER_MESSAGE.readFrom2(parsedMessage))) {
			OrderSubmitMessage orderWarning = new OrderSubmitMessage(data);
			m_callback.onOrderSubmitted(orderWarning);
			return;
		}
		OrderMessage orderWarning = new OrderMessage(data);
		m_callback.onOrderError(orderWarning);
	}

	@Override
	public void onTimeout() {
		m_callback.onOrdersCleared();
	}
}
