/*
 * Holds per-security order settings and stores them all as one settings string. Entries are joined
 * by '|', and each entry holds eight ';'-separated fields in the order symbol, price, quantity,
 * increment, order type, offset, enabled and auto refresh; the string constructor and encode must
 * keep that same order. loadSaved rebuilds the list, and saveAll writes the whole list back.
 */
package app.alrafen;

import atws.shared.persistent.TwsPersistentSettings;
import app.contract3.SecType;
import app.keyvalue.StringEncoder;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import java.util.ArrayList;

public class SavedOrderPreset implements StringEncoder
{
  public double quantity;
  public double price;
  public String orderType;
  public double increment;
  public String symbol;
  public double offset;
  public boolean autoRefresh;
  
 
  public boolean enabled;

  public void setAutoRefresh(boolean autoRefresh)
  {
    this.autoRefresh = autoRefresh;
  }

  public boolean getAutoRefresh()
  {
    return autoRefresh;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean getEnabled()
  {
    return enabled;
  }

  public double getPrice()
  {
    return price;
  }

  public void setPrice(double price)
  {
    this.price = price;
  }

  public SavedOrderPreset(String string)
  {
    // Fewer than eight tokens throws ArrayIndexOutOfBoundsException and a bad number throws
    // NumberFormatException, and either one also aborts loadSaved. Each boolean is true only for
    // the text true, in any letter case.
    String [] tokens = string.split(";");
    symbol = tokens[0];

    price = Double.parseDouble( tokens[1]);
    quantity = Double.parseDouble( tokens[2]);
    increment = Double.parseDouble( tokens[3]);
    orderType = tokens[4];
    offset = Double.parseDouble( tokens[5]);
    enabled = Boolean.parseBoolean( tokens[6]);
    autoRefresh = Boolean.parseBoolean( tokens[7]);
    
  }

  public static boolean containsEquals(String string)
  {
    return string.indexOf('=') != -1;
  }

  public SavedOrderPreset(SecType secType, OrderRulesResponse orderRulesResponse)
  {
    this.symbol = secType.getCode();

    // Defaults for a security with no saved entry: the price comes from the rules' order size,
    // quantity and increment are 1, the order type is stop, the offset is zero, the preset is
    // disabled and auto refresh is on.
    this.price = orderRulesResponse.getOrderSize();
    this.quantity = 1;
    this.increment = 1;
    orderType = OrderTypeToken.stopToken.getCode();
    offset = 0;
    enabled = false;
    autoRefresh = true;
  }

  public static ArrayList<SavedOrderPreset> loadSaved()
  {
    ArrayList<SavedOrderPreset> list = new ArrayList<SavedOrderPreset>();

    String string = TwsPersistentSettings.instance.getAlraFenOrderParams();
    if (string != null && string.length() > 0)
    {
      // String.split drops trailing empty strings, so the '|' that saveAll writes after the last
      // entry adds no empty entry.
      String [] tokens = string.split("\\|");
      for (String s : tokens)
      {
        // an entry containing '=' ends the list
        if (containsEquals(s) )
          return list;
        
        list.add( new SavedOrderPreset(s));
      }
    }

    return list;
  }

  public static void saveAll(ArrayList<SavedOrderPreset> presets)
  {
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < presets.size(); i++)
    {
      str.append(presets.get(i).encode());
      str.append("|");
    }
    TwsPersistentSettings.instance.setAlraFenOrderParams( str.toString());
  }

  @Override
  public String encode()
  {
    // Double fields use Java's default text, so a price of 100 becomes 100.0 and reads back
    // through parseDouble unchanged; the symbol must not contain ';' or '|', because those are the
    // separators.
    String recNumSep=";";
  
    return 
        symbol+recNumSep+
        price+recNumSep+
        quantity+recNumSep+
        increment+recNumSep+
        orderType+recNumSep+
        offset+recNumSep+
        enabled+recNumSep+
        autoRefresh;
  }

  public String getSymbol()
  {
    return symbol;
  }

  public double getOffset()
  {
    return offset;
  }

  public void setOffset(double offset)
  {
    this.offset = offset;
  }

  public double getIncrement()
  {
    return increment;
  }

  public void setIncrement(double increment)
  {
    this.increment = increment;
  }

  public String getOrderType()
  {
    return orderType;
  }

  public void setOrderType(String orderType)
  {
    this.orderType = orderType;
  }

  public double getQuantity()
  {
    return quantity;
  }

  public void setQuantity(double quantity)
  {
    this.quantity = quantity;
  }

}
