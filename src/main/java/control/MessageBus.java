package control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application message bus: payloads posted under a topic go to the subscribers of that topic,
 * in the order they subscribed.
 */
public class MessageBus {

	/** Told of each payload posted under the topic it subscribed to. */
	public interface Subscriber {
		void onMessage( String topic, Object tag, Object payload );
	}

	private final Map<String, List<Subscriber>> m_subscribers = new ConcurrentHashMap<>();

	/** Gives the payload, with its optional tag, to every subscriber of the topic; a topic without subscribers drops it. */
	public void post( String topic, Object tag, Object payload ) {
		List<Subscriber> subscribers = m_subscribers.get( topic );
		if( subscribers != null ) {
			for( Subscriber subscriber : subscribers ) {
				subscriber.onMessage( topic, tag, payload );
			}
		}
	}
}
