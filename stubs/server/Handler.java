// A plain stand-in for the broker's server (not the real one): what answers one message type.
package server;

/**
 * Answers the app's messages of one type (BrokerServer.register). Several handlers may take the
 * same type: each is called in the order registered, and each answers only the messages it knows
 * (by sub type, say) and leaves the rest.
 */
@FunctionalInterface
public interface Handler {
    void handle(Session session, Fix request) throws Exception;
}
