package app.message;

import com.connection.fix.FixUtils;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class FixFieldMap extends IntStringMap implements FixUtils.FieldHandler {

	public static FixFieldMap fromString(String data) {
		final FixFieldMap map = new FixFieldMap();
		// parse is called only when CommonUtils2.isNotEmpty(data) is true; in any other case an empty
		// map is returned.
		if(CommonUtils2.isNotEmpty(data)){
			map.parse(data);
		}
		return map;
	}

	public void parse(final String data) {
		FixUtils.parseFields(data, this);
	}

	@Override
	public void handle(int tag, String value) {
		// Repeating tags gather all their values in a list; other tags keep only the last value.
		if (FixMessage.isRepeatingTag(tag)) {
			List<String> values = (List<String>) getObject(tag);
			if (values == null) {
				values = new ArrayList<String>();
				setObject(tag, values);
			}
			values.add(value);
		}
		else {
			setObject(tag, value);
		}
	}
}
