/*
 * Keeps the latest no-SSL status for each host, keyed by host in a ConcurrentHashMap, and converts
 * the set to and from one string. In that string, each entry's KeyValueMap encoding is followed by
 * a doubled separator. updateStatus replaces a host's entry with a freshly timed one, and load
 * discards the current entries before reading.
 */
package atws.shared.persistent;

import atws.shared.app.MiscUrlChecker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import app.text.DelimitedTokenizer;
import utils.CommonUtils2;
import utils.StringUtils;

public class SslStatusStore implements StringEncoder, StringLoader {

    public static class SslStatusEntry implements StringEncoder {

        public KeyValueMap m_fields;

        public SslStatusEntry(String str) {
            m_fields = new KeyValueMap();
            m_fields.load(str);
        }

        /**
         * Key 1 holds the host, key 2 the status text from toString, which getSslState parses back
         * through fromString, and key 3 the time.
         */
        public SslStatusEntry(long time, String host, MiscUrlChecker.NoSslStatus noSslStatus) {
            m_fields = new KeyValueMap();
            m_fields.setObject(1, host);
            m_fields.setLong(3, time);
            m_fields.setObject(2, noSslStatus.toString());
        }

        public String getHost() {
            return m_fields.getString(1);
        }

        public MiscUrlChecker.NoSslStatus getSslState() {
            return MiscUrlChecker.NoSslStatus.fromString(m_fields.getString(2));
        }

        public long getTimestamp() {
            return m_fields.getLong(3);
        }

        @Override
        public String encode() {
            return m_fields.encode();
        }
    }

    public static final String SEPARATOR = StringUtils.concat2(KeyValueMap.separator, KeyValueMap.separator);

    public final Map<String, SslStatusEntry> m_entries = new ConcurrentHashMap<String, SslStatusEntry>();

    public SslStatusStore() {
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Order follows the map's iteration, not the order of updates, and a separator follows
        // every entry, including the last one.
        for (SslStatusEntry entry : m_entries.values()) {
            sb.append(entry.encode());
            sb.append(SEPARATOR);
        }
        return sb.toString();
    }

    public void clear() {
        m_entries.clear();
    }

    @Override
    public void load(String str) {
        m_entries.clear();
        DelimitedTokenizer tok = new DelimitedTokenizer(str, SEPARATOR);
        while (tok.hasMoreTokens()) {
            SslStatusEntry e = new SslStatusEntry(tok.nextToken());
            // A later entry for the same host replaces an earlier one. ConcurrentHashMap rejects
            // null keys, so an entry without a host throws here.
            m_entries.put(e.getHost(), e);
        }
    }

    /**
     * Scans every entry comparing hosts with equalStrings, which also accepts a null argument,
     * where a direct map lookup would throw.
     */
    public SslStatusEntry findByHost(String url) {
        for (SslStatusEntry v : m_entries.values()) {
            if (CommonUtils2.equalStrings(v.getHost(), url)) {
                return v;
            }
        }
        return null;
    }

    public void updateStatus(long time, String host, MiscUrlChecker.NoSslStatus noSslStatus) {
        SslStatusEntry e = new SslStatusEntry(time, host, noSslStatus);
        CommonUtils2.logMessage("Conman SSL status updated:"  + e.encode());
        // Replaces any earlier entry for this host; a null host throws because ConcurrentHashMap
        // rejects null keys.
        m_entries.put(host, e);
    }
}
