package atws.shared.persistent;

import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple class which can encode and decode a {@link HashMap<String,String>} to and from a string.
 */
public class PersistentStringMap implements StringEncoder, StringLoader {
  /**
   * Overrides are anonymous so each instance can carry its own separator while keeping the rest of
   * KeyValueMap's behaviour.
   */
  public final KeyValueMap backingMap = new KeyValueMap() {
    /**
     * This KeyValue map can use different separators.
     * 
     * Yield the separator this map was constructed with if not null. 
     */
    @Override public String getSeparator() { return name != null ? name : super.getSeparator(); }
    
    /** We will be using a pair parser. Set it accordingly */ 
    @Override public ParserStrategy getParser() { return pairParser; }
  };
  
  /** Optional separator for the underlying KeyValueMap; null keeps its default. */
  public final String name;
  
  /**
   * With no separator given, the map falls back to KeyValueMap's default separator.
   */
  public PersistentStringMap() {this(null);}
  
  public PersistentStringMap(String name) {
    this.name = name;
  }
  
  /** Encode the internal map to a {@link String} and return it. */
  @Override public String encode() { return backingMap.encode(); }
  
  /**
   * Uses the supplied {@link String} to populate the wrapped map by calling {@link KeyValueMap#load(String)}.
   * @param input to load into the wrapped map.
   */
  @Override public void load(String input) { backingMap.load(input); }
  
  /** @return a copy of the map's current state as a {@link Map}. */
  public Map<String, String> toMap() {
    Map<String, String> ret = new HashMap<String, String>();
    // The map's entry set is untyped, so each key and value is cast; a non-String entry would
    // throw ClassCastException here.
    for (Map.Entry entry : (Set<Map.Entry>) backingMap.entrySet()) {
      ret.put((String) entry.getKey(), (String) entry.getValue());
    }
    return ret;
  }
  
  /** Call {@link KeyValueMap#clear()} and then {@link KeyValueMap#putAll(Map)} with the argument's contents. */
  public void fromMap(Map<String, String> input) {
    // Clearing first makes the map mirror the input exactly, dropping keys absent from it.
    backingMap.clear();
    backingMap.putAll(input);
  }
}
