// A plain stand-in for the broker's server (not the real one): the settings the server keeps.
package server;

import app.text.tags.FixTags;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client's capabilities, the settings that the server keeps for the session (FX precision
 * "fxp", precise FX orders "pfxo", combo positions "c", position values in base or local currency
 * "ipv", ...), as the app's code sends them: "name=value;..." in the login's 7111
 * (CLIENT_CAPABILITIES_EXTENDED), and in app/requests/CapabilitiesRequest ("u" with its id and
 * 7016 CHANGEABLE_CAPABILITY) when a setting changes on the settings screens. A change is kept and
 * answered with every capability now in force; precise FX orders without FX precision are
 * refused (20167 ERROR_TEXT), and the capabilities stay as they were.
 */
public final class SettingsJob {
    /** The session attribute that holds the capabilities, name to value. */
    static final String CAPABILITIES = "capabilities";

    private SettingsJob() {
    }

    public static void register(BrokerServer server) {
        server.register("A", SettingsJob::onLogin);
        server.register("u", SettingsJob::onCapabilities);
    }

    static void onLogin(Session session, Fix request) {
        String sent = request.get(FixTags.CLIENT_CAPABILITIES_EXTENDED.getId());
        if (sent != null) {
            capabilities(session).putAll(parse(sent));
        }
    }

    static void onCapabilities(Session session, Fix request) {
        String sent = request.get(FixTags.CHANGEABLE_CAPABILITY.getId());
        if (sent == null) {
            return; // a heartbeat: LoginJob's
        }
        Map<String, String> changed = new LinkedHashMap<>(capabilities(session));
        changed.putAll(parse(sent));
        if ("1".equals(changed.get("pfxo")) && !"1".equals(changed.get("fxp"))) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "Precise FX orders need FX precision."));
            return;
        }
        capabilities(session).putAll(changed);
        BrokerServer.log("#" + session.getId() + " capabilities of " + session.getUser() + ": " + format(capabilities(session)));
        session.send(request.reply().put(FixTags.CHANGEABLE_CAPABILITY.getId(), format(capabilities(session))));
    }

    /** The session's capabilities, name to value, as the app last sent them. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> capabilities(Session session) {
        return (Map<String, String>) session.getAttributes().computeIfAbsent(CAPABILITIES, key -> new LinkedHashMap<String, String>());
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return values;
    }

    private static String format(Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text.append(text.length() > 0 ? ";" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
