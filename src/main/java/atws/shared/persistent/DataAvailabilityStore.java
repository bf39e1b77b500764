/*
 * Keeps an ordered list of availability records and converts it to and from one string, joining
 * the records' encodings with a doubled KeyValueMap separator so records stay apart from the
 * single separators inside each one.
 */
package atws.shared.persistent;

import utils.CommonUtils2;
import java.util.Collection;
import java.util.Vector;

import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import app.text.DelimitedTokenizer;
import utils.StringUtils;

/**
 * Contains list of DataAvailabilityItem
 */
public class DataAvailabilityStore implements StringEncoder, StringLoader {

    public static final String SEPARATOR = StringUtils.concat2(KeyValueMap.separator, KeyValueMap.separator);
    
    public final Vector<DataAvailabilityItem> items = new Vector<DataAvailabilityItem>();
    
    public DataAvailabilityStore() {
    }
    
    @Override
    public String encode() {
        // With no items the result is null, not an empty string; with one item it is that item's
        // encoding with no separator.
        String data = null;
        for (int i = 0; i < items.size(); ++i) {
            if (data == null) {
                data = items.elementAt(i).serialize(); 
            } else {
                data = StringUtils.concat3(data, SEPARATOR, items.elementAt(i).serialize());
            }
        }
        return data;
    }
    
    public void addItem(DataAvailabilityItem item) {
        items.addElement(item);
    }
    
    @Override
    public void load(String encodedValue) {
        // Clears the list first, so loading replaces the contents instead of appending to them.
        items.removeAllElements();
        DelimitedTokenizer tok = new DelimitedTokenizer(encodedValue, SEPARATOR);
        while (tok.hasMoreTokens()) {
            DataAvailabilityItem item = new DataAvailabilityItem(tok.nextToken());      
            items.addElement(item);
        }       
    }

    /**
     * Linear scan that returns the first record whose security type and exchange both match, or
     * null when none does.
     */
    public DataAvailabilityItem findItem(String secType, String exchange) {
        for (int i = 0; i < items.size(); ++i) {
            DataAvailabilityItem item = items.elementAt(i);
            if (CommonUtils2.equalStrings(item.getSecType(), secType)
                    && CommonUtils2.equalStrings(item.getExchange(), exchange)) {
                return item;
            }               
        }       
        return null;
    }

    /**
     * Returns the live Vector itself, so changes made through it alter this store.
     */
    public Collection<DataAvailabilityItem> getItems() {
        return items;
    }
}
