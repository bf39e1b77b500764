/*
 * Keeps a map of order entries built from FIX order messages and reports which keys changed.
 * processUpdate filters the incoming messages, then either rebuilds the map from a snapshot or
 * applies a single incremental message. It then passes the touched keys to the registered
 * KeyedCallback, together with whether the map was rebuilt. Subclasses supply key extraction,
 * entry creation, per-change notification and the cache name. Entries for known keys are merged in
 * place rather than replaced, and a message carrying a single tag deletes its order.
 */
package utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import orders.KeyedCallback;
import orders.OrdersResult;

public abstract class OrderCache<KeyT, DataT extends CacheEntry<KeyT>> {

  /**
   * Built during construction, so getCacheName runs before subclass fields are set and must not
   * depend on them.
   */
  public final app.text.Logger logger = new Logger( getCacheName() + '@' + hashCode() );
  /**
   * Null until the first snapshot, reset or upsert; non-snapshot updates are skipped while it is
   * null.
   */
  public Map<KeyT, DataT> orders;
  public KeyedCallback<KeyT> orderListener;

  // filter selecting which order messages are processed;
  // all other messages are ignored
  public Predicate2<FixMessage> filter;
  
  public final app.text.Logger getLogger() {
    return logger;
  }

  public void setFilter( Predicate2<FixMessage> filter ) {
    this.filter = filter;
  }

  /**
   * Decides which fields of an update count as absent: 0 or MAX_VALUE for Double, Integer and
   * Long, the NUL character, empty text, or null. Any other type counts as empty only when it is
   * null.
   */
  public static boolean isEmptyValue( Object o ) {
    if( o instanceof Double ) {
      return CommonUtils2.isZeroOrMaxDouble( (Double)o );
    } else if( o instanceof Integer ) {
      return CommonUtils2.isZeroOrMaxInt( (Integer)o );
    } else if( o instanceof Long ) {
      return CommonUtils2.isZeroOrMaxLong( (Long)o );
    } else if( o instanceof Character ) {
      return ( (Character)o ) == 0;
    } else if( o instanceof String ) {
      return CommonUtils2.isEmptyText( (String)o );
    }
    return o == null;
  }

  public void processUpdate( OrdersResult result ) {
    // Without a listener nothing is processed, so the cache itself stays unchanged.
    if( orderListener == null ) {
      return;
    }

    final List<FixMessage> messages = applyFilter( result.getOrders() );
    final int msgNum = messages.size();  
    final List<KeyT> keys = new ArrayList<KeyT>();
    // && binds tighter than ||, so a reload happens on any snapshot, or for an incremental cache
    // that has no map yet. The default isIncremental returns false, so such caches wait for a
    // snapshot.
    boolean fullReload = result.isSnapshot() || isIncremental() && orders == null;

    if( fullReload ) {
      orders = createOrderMap();
      processSnapshot( messages, msgNum, keys );
    } else {
      processWithoutSnapshot( messages, keys );
    }

    // After a skipped non-snapshot update with no map, the listener is told nothing.
    if( orders != null ) {
      orderListener.onKeysReceived( keys, fullReload );
    }
  }

  public void resetOrders() {
    orders = createOrderMap();
  }

  public Predicate2<FixMessage> getFilter() {
    return filter;
  }
    
  public final List<FixMessage> applyFilter( List<FixMessage> messages ) {

    // With no filter, or nothing to filter, the caller's own list is returned as it is; otherwise
    // a new list holds only the accepted messages, in their original order.
    if( filter == null || CommonUtils2.isEmptyCollection( messages ) ) {
      return messages;
    }

    final List<FixMessage> filteredMessages = new ArrayList<FixMessage>( messages.size() );
    for( final FixMessage message : messages ) {
      if( filter.accept( message ) ) {
        filteredMessages.add( message );
      }
    }

    return filteredMessages;
  }

  public boolean isIncremental() {
    return false;
  }

  public DataT getOrder( KeyT key ) {
    return orders == null ? null : orders.get( key );
  }

  // tags every new order message must contain; null if not checked
  public List<? extends FixTags.FixTagDescription> getRequiredTags() {
    return null;
  }

  public abstract KeyT extractKey( FixMessage msg );

  public abstract DataT createData( FixMessage msg );

  public abstract void onOrderChanged( Object key );

  public abstract String getCacheName(); 

  /**
   * A message with exactly one field counts even if that field is null; otherwise non-null fields
   * are counted, stopping as soon as a second one is found.
   */
  public final boolean hasSingleTag( FixMessage fixMsg ) {

    List<FixTag> tags = fixMsg.getAllFields();
    if( tags.size() == 1 ) {
      return true;
    } else {
      int validTagCount = 0;
      for( FixTag fixTag : tags ) {
        if( fixTag != null ) {
          validTagCount++;
        }
        if( validTagCount > 1 ) {
          break;
        }
      }
      return validTagCount == 1;
    }
  }

  public KeyedCallback<KeyT> getOrderListener() {
    return orderListener;
  }

  public void setOrderListener( KeyedCallback<KeyT> orderListener ) {
    this.orderListener = orderListener;
  }

  /**
   * ConcurrentHashMap rejects null keys and values, so extractKey, getKey and createData must not
   * return null.
   */
  public final Map<KeyT, DataT> createOrderMap() {
    return new ConcurrentHashMap<KeyT, DataT>();
  }

  public final KeyT upsertOrder( FixMessage fixMsg,  boolean snapshot ) {

    if( orders == null ) {
      orders = createOrderMap();
    }

    final KeyT key = extractKey( fixMsg ); 
    final DataT origData = orders.get( key );
    final DataT data = createData( fixMsg );
    
    if( origData != null ) {

      // removing empty fields from fixMsg to keep them from updating original data
      for( FixTag fixTag : (List<FixTag>)origData.getMessage().getAllFields() ) {
        // For each field the stored message has, an update value that isEmptyValue treats as
        // absent, such as a 0 price or empty text, is removed from the new message before merging.
        final FixTags.FixTagDescription ftd = fixTag.getDefinition();
        final Object val = fixMsg.getValue( ftd );
        if( isEmptyValue( val ) ) {
          fixMsg.removeField( fixTag );
        }
      }

      // The stored entry is merged and kept as the same object, so references to it stay valid.
      origData.mergeWith( data );
    } else if( snapshot ) {
      // check the message contains all required tags
      final List<? extends FixTags.FixTagDescription> requiredTags = getRequiredTags();
      // Only new orders seen in snapshot-mode calls are checked; the first missing required tag is
      // logged, and the order is still stored.
      if( requiredTags != null ) {
        for( FixTags.FixTagDescription ftd : requiredTags ) {
          if( fixMsg.getValue( ftd ) == null ) {
            getLogger().err( ".onOrderChanged Got update with incomplete order data (orderId=" + key + "): missed required tag " + ftd + ", order message: " + fixMsg );
            break;
          }
        }
      }
    }
    orders.put( key, origData != null ? origData : data );
    return key;
  }

  public void removeOrder( KeyT key ) {
    if( orders != null ) {
      orders.remove( key );
    }
  }
  
  public Map<KeyT, DataT> getOrders() {
    return orders;
  }


  /** 
   * Handles an update which is not a snapshot; only a single message is accepted.
   */
  public void processWithoutSnapshot( List<FixMessage> messages, List<KeyT> keys ) {
    // Any count other than one, zero included, is logged as an error and changes nothing.
    if( messages.size() == 1 ) {
      if( orders == null ) {
        // orders cache is not initialized yet,
        // ignore the updates until a snapshot arrives
        getLogger().log( ".processNoSnapShot Orders update skipped, snapshot is not recieved yet", true );
      } else {
        processSingle( keys, messages.get( 0 ) );
      }
    } else {
      getLogger().err( ".processNoSnapShot For NOT snapshot received more than one update [" + messages + "]" );
    }
  }

  /** 
   * Processes a snapshot; a repeated order key is applied as an update.
   */
  public void processSnapshot( List<FixMessage> messages, int numMsgs, List<KeyT> keys ) {
    // Walks numMsgs entries, which must not exceed the list size; processUpdate passes the
    // filtered list's size.
    for( int i = 0; i < numMsgs; i++ ) {
      FixMessage fixMsg = messages.get( i );
      final DataT data = createData( fixMsg );
      // The key comes from the new entry's getKey, not from extractKey, so the two must agree for
      // later updates to reach the same entry.
      final Object key = data.getKey();
      if( orders == null ) {
        orders = createOrderMap();
      }
      // A key repeated within one snapshot has its null-valued fields stripped and is merged into
      // the first entry through upsertOrder; the key is then added to keys a second time.
      if( orders.containsKey( key ) ) {
        getLogger().err( "processSnapshot: got 2 tag blocks related to the same order; orderId=" + key
            + "; message orders: " + messages );

        List<FixTag> fixTags = fixMsg.getAllFields();
        for( int j = fixTags.size() - 1; j >= 0; j-- ) { // backwards so removals don't shift unvisited tags
          FixTag tag = fixTags.get( j );
          if( tag.getValue() == null ) {
            fixTags.remove( j );
          }
        }

        upsertOrder( fixMsg, true );
      } else {
        orders.put( (KeyT)key, data );
      }
      keys.add( (KeyT)key );
    }
    onOrderChanged( null ); // single notification once the whole snapshot is loaded
  }
  
  
  public void processSingle( List<KeyT> keys, FixMessage fixMsg ) {
    // Incremental messages pass snapshot as true, so upsertOrder also checks required tags for
    // orders first seen here.
    processMessage( keys, fixMsg, true );
  }

  public void processMessage( List<KeyT> keys, FixMessage fixMsg, boolean snapshot ) {
    // A single-field message is read as a deletion: its key is removed and reported, with no
    // onOrderChanged call. Otherwise the order is upserted and onOrderChanged is called with its
    // key.
    if( hasSingleTag( fixMsg ) ) {
      final KeyT key = extractKey( fixMsg );
      removeOrder( key );
      keys.add( key );
    } else {
      KeyT key = upsertOrder( fixMsg, snapshot );
      keys.add( key );
      onOrderChanged( key );
    }
  }
}
