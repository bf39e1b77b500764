/*
 * A Hashtable keyed by boxed tag numbers whose values are a String, or a List of Strings for
 * repeated tags. Typed getters read the first value and convert it. The int and long getters log a
 * parse failure and return 0 or null instead of throwing, while getDouble lets
 * NumberFormatException through. Setters store strings; for example, setBoolean writes "1" or "0",
 * which toBoolean reads back.
 */
package app.message;


import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public abstract class IntStringMap extends Hashtable {
    /**
     * True only for text that is not empty and starts with '1', so "1", "10" and "1abc" are true
     * and "Y" or "0" are false.
     */
    public static boolean toBoolean(String s) {
        return
			!CommonUtils2.isEmptyText(s)
                && (s.charAt(0) == "1".charAt(0));
    }

    /**
     * Returns null unless CommonUtils2.isNotEmpty(s) holds.
     */
    public static Boolean toBooleanObject(String s) {
        return CommonUtils2.isNotEmpty(s) ? new Boolean(toBoolean(s)) : null;
    }

	public static char toChar(String s) {
		// Returns char 0 for text that isEmptyText treats as empty.
		return CommonUtils2.isEmptyText(s)
			? 0
			: s.charAt(0);
	}

	public static Character toCharObject(String s) {
		return CommonUtils2.isEmptyText(s)
			? null
			: new Character(s.charAt(0));
	}

    public Object setLongByKey(Integer key,  long value) {
        return put(key, String.valueOf(value));
    }

    public boolean containsTag(int tagNum) {
        return containsKey(new Integer(tagNum));
    }

	public Object getObject(int tagNum){
		return get(new Integer(tagNum));
	}

    public List<String> getList(int tagNum) {
        return getListByKey(new Integer(tagNum));
    }

    /**
     * A single String comes back as a fixed-size one-element list, so adding to it throws. A
     * missing key gives a new empty ArrayList, so callers can iterate without a null check.
     */
    public List<String> getListByKey(Integer tagNum) {
        Object object = get(tagNum);

        if (object instanceof List) {
            return (List) object;
        } else if (object != null) {
            return Arrays.asList((String) object);
        }

        return new ArrayList<String>();
    }

	public boolean getBoolean(int tagNum) {
        return toBoolean(getString(tagNum));
	}

    public Boolean getBooleanObject(int tagNum) {
        return toBooleanObject(getString(tagNum));
    }

	public char getChar(int tagNum) {
		return toChar(getString(tagNum));
	}

	public Double getDouble(int tagNum) {
    	String str = getString(tagNum);
    	return str == null ? null : new Double(Double.parseDouble(str));
    }

	/**
	 * "42" gives 42, "4.2" is logged and gives 0, and empty text gives 0 without logging.
	 */
	public int getInt(int tagNum) {
        String str = getString(tagNum);
        if(!CommonUtils2.isEmptyText(str)){
            try{
                return Integer.parseInt(str);
            }
            catch(NumberFormatException e){
                CommonUtils2.logErrorMessage("AbstractMapIntToString.getInt Parse to int error. Input string: " + str);
            }
        }
        return 0;
	}

    public int getIntByKey(Integer tagNum) {
        String str = getStringByKey(tagNum);
        if(!CommonUtils2.isEmptyText(str)) {
            try {
                return Integer.parseInt(str);
            }
            catch(NumberFormatException e){
                CommonUtils2.logErrorMessage("AbstractMapIntToString.getInt Parse to int error. Input string: " + str);
            }
        }
        return 0;
    }


	/**
	 * Unlike getInt, missing or unparseable text gives null, so callers can tell a missing value
	 * from zero.
	 */
	public Integer getInteger(int tagNum) {
		String str = getString(tagNum);
		if(!CommonUtils2.isEmptyText(str)){
			try{
				return Integer.parseInt(str);
			}
			catch(NumberFormatException e){
				CommonUtils2.logErrorMessage("AbstractMapIntToString.getInteger Parse to int error. Input string: " + str);
			}
		}
		return null;
	}

	public long getLong(int tagNum) {
		String str = getString(tagNum);
		if(!CommonUtils2.isEmptyText(str)){
			try {
				return Long.parseLong(str);
			}
			catch(NumberFormatException e){
				CommonUtils2.logErrorMessage("AbstractMapIntToString.getLong Parse to long error. Input string: " + str);
			}
		}
		return 0;
	}

	public Long getLongObject(int tagNum) {
		String str = getString(tagNum);
		if(!CommonUtils2.isEmptyText(str)){
			try {
				return Long.parseLong(str);
			}
			catch(NumberFormatException e){
				CommonUtils2.logErrorMessage("AbstractMapIntToString.getLongObject Parse to long error. Input string: " + str);
			}
		}
		return null;
	}

	public String getString(int tagNum) {
		return this.getStringByKey(new Integer(tagNum));
	}

    public String getStringAt(int tagNum, int index) {
        // Expects the entry to be a List, as stored for repeated tags; an index past the end gives
        // null.
        List tags = (List) get(new Integer(tagNum));
        return (tags != null && index < tags.size()) ? (String) tags.get(index) : null;
    }

    public String getStringByKey(Integer tagNum) {
        // For a list entry only the first element is returned, so list entries are expected to be
        // non-empty.
        Object object = get(tagNum);

        if (object instanceof List) {
            object = ((List) object).get(0);
        }

        return (String) object;
    }

    public Object setLong(int tagNum, long lValue) {
        return put(new Integer(tagNum), String.valueOf(lValue));
    }

    /**
     * Returns the previous value for the tag, which parseByTags uses to detect repeats.
     */
    public Object setObject(int tagNum, Object object) {
        return put(new Integer(tagNum), object);
    }

    public Object setBoolean(int tagNum, boolean bValue) {
        return put(new Integer(tagNum), bValue ? "1" : "0");
    }
}
