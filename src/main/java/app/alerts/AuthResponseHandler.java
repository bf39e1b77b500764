/*
 * SAX handler that turns an authentication reply into key/value properties. startElement maps
 * Challenge, Token, Session and ERROR elements to entries, while characters appends every text
 * chunk to the ERROR entry. The properties object is filled in place as the parser fires events,
 * so getProperties is read after parsing ends.
 */
package app.alerts;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects an authentication response into properties.
 */
public class AuthResponseHandler extends DefaultHandler {
    public Properties properties = new Properties();

    /**
     * Keys are the attributes' qualified names; a repeated name overwrites the earlier entry of
     * the same key.
     */
    public static void copyAttributes(Properties properties, Attributes attributes) {
        for(int i = 0, n = attributes.getLength(); i < n; ++i){
            properties.setProperty(attributes.getQName(i), attributes.getValue(i));
        }
    }

    public Properties getProperties() { return properties; }

    @Override
    public void characters(char[] arr, int start, int count) {
        // Chunks are joined with a space, so an ERROR element with type x and text bad leaves
        // ERROR as "x bad".
        String s = new String(arr, start, count);
        String text = properties.getProperty("ERROR");
        properties.setProperty("ERROR", text == null ? s : (text + ' ' + s));
    }

    @Override
    public void startElement(String url, String name, String qName, Attributes attrList) {
        // Matches on the local name argument, not on qName.
        if ("Challenge".equals(name)) {
            String value = attrList.getValue("value");
            if (value != null) {
                properties.put("Challenge", value);
            } else {
                properties.put("ERROR", "Missing challenge");
            }
        } else if ("Token".equals(name)) {
            String value = attrList.getValue("value");
            if (value != null) {
                properties.put("URL", value);
            } else {
                properties.put("ERROR", "Missing URL for WEB access");
            }
        } else if ("Session".equals(name)) {
            copyAttributes(properties, attrList);
        } else if ("ERROR".equals(name)) {
            String value =  attrList.getValue("type");
            properties.put("ERROR", value == null ? "unknown" : value);
        } else {
            properties.setProperty("ERROR", "Unknown response: " + name);
            copyAttributes(properties, attrList);
        }
    }
}
