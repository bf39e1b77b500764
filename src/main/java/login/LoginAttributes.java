package login;

import com.connection.fix.FixUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.StringUtils;

/**
 * The attributes of a login reply: key=value pairs separated like the other key-value fields of a
 * message.
 */
public class LoginAttributes {

    /**
     * A pair without "=" maps to an empty value; no text gives an empty map.
     */
    public static Map<String, String> parse(String attributes) {
        Map<String, String> result = new HashMap<>();
        if (attributes == null) {
            return result;
        }
        for (String pair : StringUtils.split(attributes, FixUtils.RS_STRING)) {
            List<String> keyValue = StringUtils.split(pair, "=");
            result.put(keyValue.get(0), keyValue.size() > 1 ? pair.substring(pair.indexOf('=') + 1) : "");
        }
        return result;
    }
}
