package control;

/** The application-wide services that senders reach through the one instance: the message bus. */
public class AppBase {
	private static final AppBase s_instance = new AppBase();

	private final MessageBus m_messageBus = new MessageBus();

	public static AppBase getInstance() {
		return s_instance;
	}

	public MessageBus getMessageBus() {
		return m_messageBus;
	}
}
