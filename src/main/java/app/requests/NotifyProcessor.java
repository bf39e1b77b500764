/*
 * Routes each incoming notify message to one abstract handler, chosen by its SUBMSG_TYPE tag,
 * after building the matching model object. process hands the work to the control's serial task
 * runner when one exists, and otherwise dispatches on the calling thread.
 */
package app.requests;

import app.contract3.PromptRequest;
import control.Control;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.SerialTaskRunner;

public abstract class NotifyProcessor {

	public abstract void onKeyValue(KeyValue responseKeyValue);

	public abstract void onNotification(Notification2 notification);

	public abstract void onMessage(NotificationMessage notificationMessage);

	public abstract void onHeader(NotificationHeader notificationHeader);

	public abstract void onBulletin(Bulletin bulletin);

	public abstract void onResponseValues(ResponseValues responseValues);

	public abstract void onClear();

	public abstract void onPromptRequest(PromptRequest promptRequest);

	private void processNow(final MessageProxy message) {
		dispatch(message);
	}

	/**
	 * With a runner present, the handler runs later through post rather than before process
	 * returns.
	 */
	public void process(MessageProxy message) {
		SerialTaskRunner processor = Control.getInstance().taskRunner;
		if (processor != null) {
			processor.post(() -> processNow(message));
		} else {
			dispatch(message);
		}		
	}

	public final void dispatch(MessageProxy message) {
		FixFieldMap parsedMessage = message.getParsedMessage();
		String subtype = FixTags.SUBMSG_TYPE.readFrom2(parsedMessage);
		if (subtype == null) {
			CommonUtils2.logWarning("NotifyProcessor.processInt() SUBMSG_TYPE is null");
			return;
		}

		// Sub-types are case-sensitive: "T" clears, while "t" builds a Notification2, which is
		// null when its JSON failed to parse. Unknown or missing types are only logged.
		switch (subtype) {
			case "M": {
				onMessage(NotificationMessage.from(message));
				break;
			}
			case "T": {
				onClear();
				break;
			}
			case "F": {
				onHeader(new NotificationHeader(message));
				break;
			}
			case "B": {
				onBulletin(new Bulletin(message));
				break;
			}
			case "U": {
				onResponseValues(new ResponseValues(message));
				break;
			}
			case "t": {
				onNotification(Notification2.from(message));
				break;
			}
			case "w": {
				onKeyValue(KeyValue.from(message));
				break;
			}
			default:
				CommonUtils2.logWarning("NotifyProcessor.processInt() unknown SUBMSG_TYPE: " + subtype);
		}
	}

}
