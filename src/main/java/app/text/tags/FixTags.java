package app.text.tags;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.IntStringMap;
import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import common.StringHelper;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Holds no instances; every member is static. Field initializers run top to bottom when the class
 * loads. The registry below must therefore stay declared above every tag constant, because each
 * registering constructor calls registry.put and would throw NullPointerException on a registry
 * not yet assigned.
 */
public class FixTags
  {
    /**
     * Maps an Integer id to the FixTagDescription registered under it. As a raw Hashtable it
     * returns values as Object, so callers cast. It rejects null keys and values, and each get or
     * put is synchronized on the table. Because the keys are ids, two constants sharing an id
     * leave only the one constructed last, for example LINE_NAME over STUDY_ERROR at 7151.
     */
    public static final Hashtable registry= new Hashtable();

    /**
     * Hands out the live table, not a copy, so a caller's put or remove changes what lookupTag
     * returns on every later call.
     */
    public static Hashtable getRegistry() {
        return registry;
    }

    /**
     * Builds a description for an id known only to the web app's column descriptor. The name comes
     * from getIdByFixTag, and the flags are 2 when the descriptor marks the tag as flagged, which
     * makes isSecret true, and 0 otherwise. Returns null when no descriptor instance exists or the
     * descriptor lacks the id.
     */
    public static StringTag fromColumnDescriptor(Integer id) {
        // getInstance may give null, and the next line treats that the same as an unknown id.
        WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
        // The three-argument StringTag constructor registers the new tag. After the first call for
        // an id, that tag sits in the registry, and later lookupTag calls for the id that reach
        // the registry find it without consulting the descriptor again. A repeat call here still
        // builds and registers a fresh instance, replacing the previous one.
        return (descriptor != null && descriptor.hasFixTag(id)) ? new StringTag(descriptor.getIdByFixTag(id), id.intValue(), descriptor.isFlaggedFixTag(id) ? 2 : 0) : null;
    }
    
    /**
     * Resolves an id by trying the registry first and the column descriptor second. When lookupTag
     * gives null, the descriptor gets its chance. That covers an unregistered id, id 35, and an id
     * FixUtils.isAllowedTag accepts. An id the descriptor also lacks ends as null.
     */
    public static FixTagDescription resolveTag(Integer id) {
        FixTagDescription tag = lookupTag(id);
        // Falls back only on a null result, so a registered description always wins over the
        // descriptor's view of the same id.
        return tag != null ? tag : fromColumnDescriptor(id);
    }
    
    /**
     * Boxes the primitive id and delegates, so it applies the same exclusions and logging as
     * lookupTag and never consults the column descriptor.
     */
    public static FixTagDescription findTag(int id) {
      return lookupTag(id);
    }

    /**
     * Returns the registered description for an id, or null. Three cases skip the registry and
     * give null without logging: a null id, id 35, and any id FixUtils.isAllowedTag accepts. A
     * registry miss for any other id is logged as an error unless the column descriptor knows the
     * id, but null is returned in both cases. Callers that want the descriptor's tag use
     * resolveTag.
     */
    public static FixTagDescription lookupTag(Integer id) {
        // The null check comes first so that id.intValue and the FixUtils call never see a null
        // id.
        if (id != null && id.intValue() != 35 && !FixUtils.isAllowedTag(id)) {
            // Hashtable.get compares Integer keys with equals, so a boxed id from any source
            // matches the key the constructor stored with Integer.valueOf.
            FixTagDescription desc = (FixTagDescription)registry.get(id);
            if (desc == null) {
              // This descriptor lookup only decides whether to log. Unlike fromColumnDescriptor,
              // it builds and registers nothing.
              WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
              if (descriptor == null || !descriptor.hasFixTag(id)) {
                  // Example: if FixUtils.isAllowedTag rejects 123456 and neither the registry nor
                  // the descriptor has it, lookupTag(123456) logs "No FixTag found for id=123456"
                  // and returns null.
                  CommonUtils2.logErrorMessage("No FixTag found for id=" + id);
              }
            }
            // May still be null here, when the id is missing from the registry but known to the
            // descriptor.
            return desc;
        } 
        return null;
    }


  /**
   * Base type of the field descriptions in this class, holding an immutable name, id and flag word
   * plus the parse, read and persistence hooks. Subclasses supply parseValue, which picks the
   * concrete FixTag class, and usually add typed create, read and write overloads around it.
   */
  public static abstract class FixTagDescription {
      /**
       * Display name only. The registry and lookups key on id, so several constants share a name,
       * such as "last_price" at ids 31 and 7059.
       */
      public final String name;
      /**
       * The id of the field in a message, and the registry key when the description registers
       * itself.
       */
      public final int id;
      /**
       * Flag bits. Only the bit with value 2 is tested in this code, by isSecret. The constants
       * here pass 0, 2 or 16, and 16 leaves isSecret false.
       */
      public final int flags;

      /**
       * Registers with flags 0, through the boolean constructor below.
       */
      public FixTagDescription(String name,int id) {
        this(name,id,true);
      }
      
      /**
       * Registers with the given flags. fromColumnDescriptor relies on this so that its tags
       * become visible to lookupTag.
       */
      public FixTagDescription(String name,int id,int flags) {
        this(name,id,flags,true);
      }

      /**
       * With alsoRegister false, a constant stays out of the registry. This lets a second
       * description share an id without displacing the registered one, as SERVER_VERSION does with
       * VERSION at 6034.
       */
      public FixTagDescription(String name,int id,boolean alsoRegister) {
        this(name,id, 0, alsoRegister);
      }
      
      /**
       * The one constructor that assigns the fields; every other constructor chains into it.
       */
      public FixTagDescription(String name,int id,int flags,boolean alsoRegister) {
        this.name=name;
        this.id=id;
        this.flags = flags;
        // Registration happens inside the base constructor, before any subclass constructor body
        // runs, so the registry holds the object as soon as super returns. On a duplicate id,
        // Hashtable.put replaces the earlier entry without any warning.
        if (alsoRegister) {
          registry.put(Integer.valueOf(id),this);
        }
      }
      
      /**
       * Used by the read helpers in the subclasses to address this field by number in a map or
       * message.
       */
      public int getId() {
        return this.id;
      }
      
      /**
       * Tests the bit with value 2: flags 2 or 18 give true, 0 or 16 give false. It calls getFlags
       * rather than reading the field, so a subclass that overrides getFlags changes the result.
       */
      public boolean isSecret() {
        return (getFlags() & 2) > 0;
      }
      
      /**
       * Checks presence by id on the raw map without parsing, so unlike readFrom it cannot fail on
       * malformed text.
       */
      public boolean hasIn(FixFieldMap map) {
        return map.containsTag(getId());
      }
      
      /**
       * Turns a field's text into a FixTag. Each subclass picks the FixTag class and the
       * conversion, and readFrom routes through it.
       */
      public abstract FixTag parseValue(String string);
      
      /**
       * Reads the raw text by id and hands it to parseValue, so a parse failure in the subclass,
       * such as NumberFormatException in IntTag, surfaces here. Whether a missing field reaches
       * parseValue as null depends on FixFieldMap.getString.
       */
      public FixTag readFrom(FixFieldMap map) {
        return parseValue(map.getString(this.id));
      }
      public String getName() {
        return this.name;
      }
      
      /**
       * Returns true unless a subclass overrides it. SERVER_ID is the only constant here whose
       * class returns false.
       */
      public boolean isPersistent() {
        return true;
      }

      /**
       * Overridable accessor that isSecret reads. fromColumnDescriptor gives it 2 or 0.
       */
      public int getFlags() {
        return flags;
      }

      @Override
      public String toString() {
        // Example: SYMBOL prints as FixTagDescription[symbol,55]. The flags and the concrete
        // subclass do not appear.
        return "FixTagDescription[" + name + "," + id+"]";
      }
      
    }

    /**
     * Description for text fields. Its create is the one place a value becomes a FixTag, and
     * parseValue, createNumberField, write and buildField all pass through it. A subclass can
     * therefore change the FixTag class or transform the text by overriding create alone.
     */
    public static class StringTag extends FixTagDescription {
      /**
       * Registers with flags 0.
       */
      public StringTag(String name,int id) {
        super(name,id);
      }
      
      /**
       * Registers with the given flags. The constants pass 2 where isSecret should report true,
       * and 16 for the leg constants such as LEG_CONIDEX.
       */
      public StringTag(String name,int id,int flags) {
        super(name,id,flags);
      }

      /**
       * With alsoRegister false, the tag works for reading and building values but is invisible to
       * lookupTag. The constants use this to give a second, textual view of an id registered under
       * another type.
       */
      public StringTag(String name,int id,boolean alsoRegister) {
        super(name,id,alsoRegister);
      }

      /**
       * Hands the incoming text unchanged to create, so any transform a subclass applies in create
       * also applies to parsed values.
       */
      @Override
      public FixTag parseValue(String s) {
        return create(s);
      }

      /**
       * Reads the field as plain text through the app.text.tags.StringTag helper without calling
       * create. The escaping that SanitizedStringTag or UpperStringTag apply on create is
       * therefore neither applied nor reversed on this path.
       */
      public String readFrom2(FixFieldMap map) {
        return app.text.tags.StringTag.readString(map, getId());
      }
      
      /**
       * Delegates with the given index. How the text is split into parts is decided by
       * app.text.tags.StringTag.readSubString.
       */
      public String readSubString(FixFieldMap map,int index) {
        return app.text.tags.StringTag.readSubString(map, getId(), index);
      }
      
      /**
       * Same result as readFrom2, under the readValue name that the other descriptions use for
       * their typed reads.
       */
      public String readValue(FixFieldMap map) {
        return readFrom2(map);
      }

      /** Parses the text as an int; absent or empty text gives Integer.MAX_VALUE like IntTag.getIntFrom. */
      public int getInt(FixFieldMap map) {
        // Reads the text directly, without building a FixTag.
        String value = readFrom2(map);
        // Trims before parsing, so " 42 " gives 42, while text such as "4.2" throws
        // NumberFormatException. Integer.MAX_VALUE marks a missing value, so a stored 2147483647
        // cannot be told apart from an absent field.
        return CommonUtils2.isNotEmpty(value) ? Integer.parseInt(value.trim()) : Integer.MAX_VALUE;
      }
      
      /**
       * Gives the message's text for this field, or null when the message holds no such field.
       */
      public String getFrom(FixMessage message) {;
        // The cast is to app.text.tags.StringTag, the value class, not to this description class
        // with the same simple name. A field held under another FixTag class would throw
        // ClassCastException here.
        FixTag tag = (app.text.tags.StringTag) message.getField(this);
        // getValue returns Object; the String cast matches what create stores.
        return tag != null ? (String)tag.getValue() : null;
      }
      
      /**
       * Every text value, null included, becomes an app.text.tags.StringTag that holds this
       * description and the text.
       */
      public FixTag create(String string) {
        return new app.text.tags.StringTag(this,string);
      }

      /** Numbers are carried as their plain text. */
      public FixTag createNumberField(Number n) { return create(n != null ? n.toString() : null); }

      /** The "id=value" text of one field, as write puts it in a message. */
      public String buildField(String s) {
        // A StringBuffer, because write and appendValue take that type.
        StringBuffer sb = new StringBuffer();
        // Goes through write rather than create, so a subclass that overrides write, as
        // SanitizedStringTag does, also shapes the text returned here.
        write(sb, s);
        // Example: for a plain StringTag the result is the field as appendValue renders it, with
        // only this one field in the buffer.
        return sb.toString();
      }
      
      /**
       * Appends one field to sb: create builds the FixTag and appendValue renders it. buildField
       * and callers assembling a whole message share this path.
       */
      public void write(StringBuffer sb,String s) {
        create(s).appendValue(sb);
      }
      
    }
    
    /**
     * Text field whose values are held by DescriptionTagWriter instead of app.text.tags.StringTag.
     * It has only the two-argument constructor, so its constants always register with flags 0.
     */
    public static class RawStringTag extends StringTag {
      public RawStringTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag create(String string) {
        // StringTag's parseValue, write and buildField all call create, so overriding it here
        // moves every value-building path of this tag to DescriptionTagWriter. readFrom2 still
        // returns plain text.
        return new DescriptionTagWriter(this,string);
      }
    }

    /**
     * Text field whose built and parsed values are escaped with StringHelper.toUnicodeEscapes.
     * JSON_PAYLOAD and CQE_JSON_PAYLOAD use it.
     */
    public static class SanitizedStringTag extends StringTag {
      public SanitizedStringTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag create(String string) {
        // Escapes first and then lets StringTag.create build the value. Because parseValue calls
        // create, text read from a message is escaped as well.
        return super.create(sanitize(string));
      }
      
      @Override
      public void write(StringBuffer sb,String s) {
        // Escapes the text before it reaches StringTag.write and the FixTag that renders it.
        super.write(sb,sanitize(s));
      }
      
      /**
       * Final, so a subclass cannot change the transform that create and write share.
       */
      public final String sanitize(String s) {
        // Returns text that CommonUtils2.isEmptyText reports as empty unchanged. Everything else
        // goes through StringHelper.toUnicodeEscapes.
        return CommonUtils2.isEmptyText(s) ? s : StringHelper.toUnicodeEscapes(s);
      }
    }

    /**
     * Text field whose create runs values through StringUtils.escapeNonAscii. SYMBOL, SEARCH_KEY,
     * SEARCH_PATTERN, MESSAGE_OPTIONS and WATCHLIST_NAME use it.
     */
    public static class UpperStringTag extends StringTag {
      public UpperStringTag(String name,int id) {
        super(name,id);
      }

      /**
       * Lets a constant such as SYMBOL keep flags 2 while using this transform.
       */
      public UpperStringTag(String name,int id,int flags) {
        super(name,id, flags);
      }

      @Override
      public FixTag create(String string) {
        // The only transform here is StringUtils.escapeNonAscii, and it also runs on text read
        // from a message, because parseValue calls create.
        return super.create(StringUtils.escapeNonAscii(string));
      }
    }

    /**
     * Text field whose values are held by ConvertedStringTag. It has no write or buildField, and
     * readValue returns the plain text without going through ConvertedStringTag.
     */
    public static class AddressTag extends FixTagDescription {
      public AddressTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Delegates to create, so parsing and building share one FixTag class.
        return create(s);
      }
      
      public FixTag create(String s) {
        // Passes the text, null included, straight to ConvertedStringTag.
        return new ConvertedStringTag(this,s);
      }

      /**
       * The same plain read as StringTag.readFrom2.
       */
      public String readValue(FixFieldMap map) { return app.text.tags.StringTag.readString(map, getId()); }
    }

    /**
     * Description for 32-bit integer fields, held as app.text.tags.IntTag around an Integer that
     * may be null.
     */
    public static class IntTag extends FixTagDescription {
      public IntTag(String name,int id, int flags) {
        super(name,id,flags);
      }
      public IntTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Empty text gives a FixTag with a null value, not a missing FixTag. Otherwise the text
        // must parse as a decimal int: "17" gives 17, while "1.5" or " 17" throws
        // NumberFormatException, since nothing is trimmed here, unlike in StringTag.getInt.
        return create(CommonUtils2.isNotEmpty(s) ? Integer.valueOf(Integer.parseInt(s)) : null);
      }
      
      /**
       * Reads straight from the map through the helper, without building a FixTag.
       */
      public Integer readValue(FixFieldMap map) {
        return app.text.tags.IntTag.readInteger(map, getId());
      }

      /**
       * Widens the message's Integer to Long for callers that work in long values; null stays
       * null.
       */
      public Long getLong(FixMessage message) { Integer value = getFrom(message); return value != null ? Long.valueOf(value.longValue()) : null; }
      
      /**
       * Null when the message holds no field for this description.
       */
      public Integer getFrom(FixMessage message) {;
        // The cast expects the value class app.text.tags.IntTag. A field held under another FixTag
        // class would throw ClassCastException.
        FixTag tag = (app.text.tags.IntTag) message.getField(this);
        // The Integer cast matches what both create overloads store.
        return tag != null ? (Integer)tag.getValue() : null;
      }
      
      /**
       * Integer.MAX_VALUE stands for no value, the same marker StringTag.getInt uses, so a stored
       * 2147483647 cannot be told apart from a missing field.
       */
      public int getIntFrom(FixMessage message) {
        Integer value = getFrom(message);
        return value != null ? value.intValue() : Integer.MAX_VALUE;
      }
      
      /**
       * Primitive read through the helper. What it returns for a missing field is decided by
       * app.text.tags.IntTag.readIntValue.
       */
      public int readIntValue(FixFieldMap map) {
        return app.text.tags.IntTag.readIntValue(map, getId());
      }
      
      /**
       * Boxes with Integer.valueOf, so values from -128 to 127 share cached Integer instances.
       */
      public FixTag create(int i) {
        return new app.text.tags.IntTag(this,Integer.valueOf(i));
      }
      
      /**
       * Accepts null and produces a FixTag with no value. parseValue passes exactly that for empty
       * text.
       */
      public FixTag create(Integer i) {
        return new app.text.tags.IntTag(this,i);
      }
      
      /**
       * Appends this field with the int value to sb, through create and appendValue.
       */
      public void write(StringBuffer sb,int i) {
        create(i).appendValue(sb);
      }
      
    }

    /**
     * Description for 64-bit integer fields, such as ORDER_ID, SERVER_TIME and the bit-mask
     * constants, held as app.text.tags.LongTag around a Long.
     */
    public static class LongTag extends FixTagDescription {
      public LongTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Same rule as IntTag, using Long.parseLong. Empty text gives a null value,
        // "9007199254740993" parses exactly, and text with a decimal point or spaces throws
        // NumberFormatException.
        return create(CommonUtils2.isNotEmpty(s) ? Long.valueOf(Long.parseLong(s)) : null);
      }
      
      /**
       * Boxed read through the helper; the helper decides what a missing field gives.
       */
      public Long readValue(FixFieldMap map) {
        return app.text.tags.LongTag.readLong(map, getId());
      }
      
      /**
       * Null when the message lacks the field.
       */
      public Long getFrom(FixMessage message) {;
        // Cast to the value class app.text.tags.LongTag; any other FixTag class here throws
        // ClassCastException.
        FixTag tag = (app.text.tags.LongTag) message.getField(this);
        return tag != null ? (Long)tag.getValue() : null;
      }
      
      /**
       * Alias of readValue, under the readBoxed name that CharTag also uses.
       */
      public Long readBoxed(FixFieldMap map) {
        return readValue(map);
      }

      /**
       * Decimal text of the message's value, or null. A stored 42 gives "42".
       */
      public String getString(FixMessage message) { Long value = getFrom(message); return value != null ? value.toString() : null; }
      
      /**
       * Primitive read. The result for a missing field comes from
       * app.text.tags.LongTag.readLongValue.
       */
      public long readLongValue(FixFieldMap map) {
        return app.text.tags.LongTag.readLongValue(map, getId());
      }
      
      /**
       * Boxes with Long.valueOf.
       */
      public FixTag create(long l) {
        return new app.text.tags.LongTag(this,Long.valueOf(l));
      }
      
      /**
       * Accepts null and stores it as no value, which is what parseValue passes for empty text.
       */
      public FixTag create(Long l) {
        return new app.text.tags.LongTag(this,l);
      }
      
      /**
       * Takes a boxed Long, so the call resolves to create(Long) and a null i is passed on rather
       * than unboxed.
       */
      public void write(StringBuffer sb,Long i) {
        create(i).appendValue(sb);
      }
      
    }

    /**
     * Description for floating-point fields, held as app.text.tags.DoubleTag around a Double.
     */
    public static class DoubleTag extends FixTagDescription {
      public DoubleTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Double.parseDouble accepts forms such as "1.5" and "-2e3" and ignores surrounding
        // whitespace; other text throws NumberFormatException. Empty text gives a null value.
        return create(CommonUtils2.isNotEmpty(s) ? Double.valueOf(Double.parseDouble(s)) : null);
      }
      
      /**
       * Boxed read through app.text.tags.DoubleTag.readDouble, without building a FixTag.
       */
      public Double readValue(FixFieldMap map) {
        return app.text.tags.DoubleTag.readDouble(map, getId());
      }
      
      /**
       * Null when the message lacks the field.
       */
      public Double getFrom(FixMessage message) {;
        // Cast to the value class app.text.tags.DoubleTag; any other FixTag class here throws
        // ClassCastException.
        FixTag tag = (app.text.tags.DoubleTag) message.getField(this);
        return tag != null ? (Double)tag.getValue() : null;
      }
      
      /**
       * Accepts null, which parseValue passes for empty text.
       */
      public FixTag create(Double l) {
        return new app.text.tags.DoubleTag(this,l);
      }

      /**
       * Takes a boxed Double, so a null d reaches create as a null value instead of failing on
       * unboxing.
       */
      public void write(StringBuffer sb,Double d) {
        create(d).appendValue(sb);
      }
      
    }
    
    /**
     * Description for boolean fields. Text is mapped through IntStringMap.toBoolean, which decides
     * which wire texts count as true.
     */
    public static class BooleanTag extends FixTagDescription {
      public BooleanTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // create(Boolean) accepts null, so the FixTag holds null whenever toBoolean returns null
        // for the text.
        return create(IntStringMap.toBoolean(s));
      }
      
      /**
       * Boxed read through app.text.tags.BooleanTag.readBoolean; null when the helper finds no
       * value.
       */
      public Boolean readValue(FixFieldMap map) {
        return app.text.tags.BooleanTag.readBoolean(map, getId());
      }
      
      /**
       * Null when the message lacks the field.
       */
      public Boolean getFrom(FixMessage message) {;
        // Cast to the value class app.text.tags.BooleanTag; any other FixTag class here throws
        // ClassCastException.
        FixTag tag = (app.text.tags.BooleanTag) message.getField(this);
        return tag != null ? (Boolean)tag.getValue() : null;
      }
      
      /**
       * Collapses three states into two: a missing value and false both give false.
       */
      public boolean isTrue(FixFieldMap map) {
        Boolean b = readValue(map);
        // The null check comes first, so unboxing cannot throw.
        return b != null && b.booleanValue();
      }
      
      /**
       * Accepts null, matching what parseValue can pass.
       */
      public FixTag create(Boolean b) {
        return new app.text.tags.BooleanTag(this,b);
      }
      
      /**
       * Boxes with Boolean.valueOf, which returns the shared TRUE and FALSE instances.
       */
      public FixTag create(boolean b) {
        return new app.text.tags.BooleanTag(this,Boolean.valueOf(b));
      }
      
      /**
       * Appends this field to sb through create(boolean) and appendValue.
       */
      public void write(StringBuffer sb,boolean b) {
        create(b).appendValue(sb);
      }
      
    }

    /**
     * Description for single-character fields, such as SIDE, held as app.text.tags.CharTag around
     * a Character. Text is converted by IntStringMap.toCharObject.
     */
    public static class CharTag extends FixTagDescription {
      public CharTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Whatever Character toCharObject gives, null included, becomes the FixTag's value.
        return create(IntStringMap.toCharObject(s));
      }
      
      /**
       * Boxed read through app.text.tags.CharTag.readChar.
       */
      public Character readValue(FixFieldMap map) {
        return app.text.tags.CharTag.readChar(map, getId());
      }
      
      /**
       * Null when the message lacks the field.
       */
      public Character getFrom(FixMessage message) {;
        // Cast to the value class app.text.tags.CharTag; any other FixTag class here throws
        // ClassCastException.
        FixTag tag = (app.text.tags.CharTag) message.getField(this);
        return tag != null ? (Character)tag.getValue() : null;
      }
      
      /**
       * Alias of readValue, under the readBoxed name that LongTag also uses.
       */
      public Character readBoxed(FixFieldMap map) {
        return readValue(map);
      }
      
      /**
       * Boxes with Character.valueOf.
       */
      public FixTag create(char c) {
        return new app.text.tags.CharTag(this,Character.valueOf(c));
      }
      
      /**
       * Accepts null as no value.
       */
      public FixTag create(Character c) {
        return new app.text.tags.CharTag(this,c);
      }
      
      /**
       * Appends this field to sb through create(char) and appendValue.
       */
      public void write(StringBuffer sb,char c) {
        create(c).appendValue(sb);
      }
      
    }
    
    /**
     * Description for binary fields. Wire text is decoded by BytesTag.toBytes, and values are held
     * by BytesTag. It adds no typed read helpers, so callers go through readFrom.
     */
    public static class Base64Tag extends FixTagDescription {
      public Base64Tag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Decoding runs on every parse. What happens with null or malformed text is decided in
        // BytesTag.toBytes.
        return new BytesTag(this,BytesTag.toBytes(s));
      }
      
      /**
       * Wraps bytes that are already in binary form, with no decoding step.
       */
      public FixTag create(byte bytes[]) {
        return new BytesTag(this,bytes);
      }
      
    }
    
    /**
     * Description for numbers held by FractionTag, which serves both a parsed Number through
     * getValue and raw text through getRawValue.
     */
    public static class NumberTag extends FixTagDescription {
      public NumberTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Passes the text to FractionTag without parsing it here. The Number it produces is
        // decided by FractionTag.
        return new FractionTag(this,s);
      }
      
      /**
       * Reads a Number straight from the map by id through FractionTag.readNumber, without
       * building a FixTag.
       */
      public Number readFrom3(FixFieldMap map) {
        return FractionTag.readNumber(map,getId());
      }
      
      /**
       * Accepts a null message or a missing field, giving null in both cases.
       */
      public Number getFrom(FixMessage message) {
        // The cast expects a FractionTag, which both parseValue and create produce for this
        // description.
        FractionTag tag = message != null ? (FractionTag) message.getField(this) : null;
        return tag != null ? (Number) tag.getValue() : null;
      }
      
      /**
       * Returns FractionTag's raw text rather than the parsed number. Unlike getFrom, it
       * dereferences message without a null check, so the message must not be null.
       */
      public String getStringFrom(FixMessage message) {
        FractionTag tag = (FractionTag) message.getField(this);
        // Null when the message lacks the field.
        return tag == null ? null : tag.getRawValue();
      }
      
      /**
       * Passes the number with a null third argument, whereas parseValue passes only the text.
       */
      public FixTag create(Number number) {
        return new FractionTag(this,number,null);
      }
    }

    /**
     * Text field whose values are held by EncodedStringTag. Parsing and building share create.
     */
    public static class ObjectTag extends FixTagDescription {
      public ObjectTag(String name,int id) {
        super(name,id);
      }

      @Override
      public FixTag parseValue(String s) {
        // Delegates to create, so text read from a message and text being sent get the same FixTag
        // class.
        return create(s);
      }
      
      /**
       * Passes the content, null included, straight to EncodedStringTag.
       */
      public FixTag create(String content) {
        return new EncodedStringTag(this,content);
      }

    }
    
    /**
     * Tag constants follow. Each is built when FixTags loads, and those built with a registering
     * constructor enter the registry in declaration order. For a shared id, the constant declared
     * lower in the file is the one lookupTag returns.
     */
    public static final StringTag COMAN_ROUTING=new StringTag("coman_routing",96);
    public static final StringTag REQUEST_ID=new StringTag("request_id",320);
    public static final StringTag USERNAME=new StringTag("username",7001);
    public static final StringTag PASSWORD=new StringTag("password",7002);
    /**
     * AddressTag, so values become ConvertedStringTag, unlike the StringTag constants around it.
     */
    public static final AddressTag DEVICE_TAG=new AddressTag("device_tag",7700);
    /**
     * ObjectTag, so values become EncodedStringTag.
     */
    public static final ObjectTag STATS_INFO=new ObjectTag("stats_info",7701);
    /**
     * AddressTag; readValue gives the plain text, while parsed or built values become
     * ConvertedStringTag.
     */
    public static final AddressTag EMAIL_ADDRESS=new AddressTag("email_address",7702);
    public static final IntTag COMPETE_STATE=new IntTag("compete_state",7500);
    /**
     * LongTag, so client ids parse with Long.parseLong and empty text gives a null value.
     */
    public static final LongTag CLIENT_ID=new LongTag("client_id",7999); 
    /**
     * IntTag, and the registered description of 6034. SERVER_VERSION on the next line reads the
     * same id as text without registering.
     */
    public static final IntTag VERSION=new IntTag("version",6034);
    /**
     * alsoRegister false keeps VERSION in the registry. This tag can still read and build 6034 as
     * text.
     */
    public static final StringTag SERVER_VERSION = new StringTag("server version",6034,false);
    /**
     * Not registered, so this description is reachable through the constant only, not through
     * lookupTag(6036).
     */
    public static final StringTag SERVER_BUILD_AND_REV = new StringTag("server build and rev",6036,false);
    public static final StringTag CLIENT_VERSION=new StringTag("client_version",6035);
    public static final StringTag FARM_NAME=new StringTag("farm_name",6145);
    /**
     * BooleanTag; isTrue gives false both when the field is missing and when it is false.
     */
    public static final BooleanTag IS_OK=new BooleanTag("is_ok",7000);
    public static final BooleanTag COMPETITION=new BooleanTag("competition",7501);
    public static final StringTag TEXT=new StringTag("text",58);
    public static final StringTag REDIRECT_PEER=new StringTag("redirect_peer",7010);
    public static final BooleanTag REDIRECT_PARAM=new BooleanTag("redirect_param",6651);
    public static final StringTag APP_NAME=new StringTag("app_name",6058);
    public static final StringTag HB_HOST_BASENAME=new StringTag("hb_host_basename",6059);
    /**
     * LongTag, so the capability bits arrive as one 64-bit value; CLIENT_CAPABILITIES_EXTENDED on
     * the next line carries further text.
     */
    public static final LongTag CLIENT_CAPABILITIES = new LongTag("client_capabilities",6542);
    public static final StringTag CLIENT_CAPABILITIES_EXTENDED = new StringTag("client_capabilities_extended",7111);
    public static final StringTag VERSION_RANGE = new StringTag("VERSION_RANGE",8285);
    public static final StringTag AUTH_DATA_FLAG = new StringTag("auth_data_flag",7186);
    public static final IntTag READ_ONLY_ACCESS_STATE=new IntTag("read_only_access_state",7012);
    public static final IntTag READ_ONLY_ACCCESS_MANAGEMENT=new IntTag("read_only_acccess_management",7013);
    public static final IntTag READ_ONLY_ENCRYPTION=new IntTag("read_only_encryption",8030);
    public static final IntTag AUTH_SESSION_ID=new IntTag("auth_session_id",34);
    public static final StringTag SSO_BASE_URL = new StringTag("sso_base_url",6507);
    public static final StringTag SSO_SERVICE_PARAMS = new StringTag("sso_service_params",6508);
    public static final StringTag CQE_REJECT_REASON = new StringTag("cqe_reject_reason",7354);
    public static final StringTag PERMISSION_TIMESTAMP = new StringTag("permission_timestamp",7243);
    public static final BooleanTag HAS_OPTION_PERMISSION = new BooleanTag("has_option_permission",7244);

    public static final StringTag STORAGE_VENDOR_TYPE = new StringTag("storage_vendor_type",6382);
    public static final StringTag STORAGE_VENDOR_ACCESS_KEY = new StringTag("storage_vendor_access_key",6386);
    public static final StringTag STORAGE_VENDOR_SERVER = new StringTag("storage_vendor_server",6387);
    /**
     * LongTag, unlike the neighbouring storage constants, which are text.
     */
    public static final LongTag STORAGE_SIGN_EXPIRE = new LongTag("storage_sign_expire",6383); 
    public static final StringTag STORAGE_SIGN_PAYLOAD = new StringTag("storage_sign_payload",6384);
    
    public static final StringTag ACCOUNT_LIST=new StringTag("account_list",7005);
    public static final StringTag PENDING_ACCOUNT_LIST=new StringTag("pending_account_list",8092);
    public static final StringTag PAPER_USER_NAME=new StringTag("paper_user_name",7044);
    public static final StringTag LOG_UPLOAD_KEY = new StringTag("log_upload_key",7873);
    public static final StringTag COMPETITION_SESSION_DETAILS=new StringTag("competition_session_details",7874);
    public static final StringTag USER_NAME_FROM_ALIAS = new StringTag("user_name_from_alias",7047);
    public static final BooleanTag USE_PAPER_USER=new BooleanTag("use_paper_user",8104);
    public static final StringTag ALLOWED_FEATURES = new StringTag("allowed_features",7007);
    public static final StringTag USER_ACCOUNT_TYPES=new StringTag("user_account_types",7041);
    public static final LongTag USER_TRADING_MODE = new LongTag("user_trading_mode",7042);
    /**
     * IntTag; empty text gives a null value, and getIntFrom then gives Integer.MAX_VALUE.
     */
    public static final IntTag HEARTBEAT_INTERVAL=new IntTag("heartbeat_interval", 108);
    public static final IntTag HEARTBEAT_TIMEOUT=new IntTag("heartbeat_timeout", 7098);
    /**
     * LongTag, so a server time parses as a 64-bit integer; any text with a decimal point throws
     * NumberFormatException.
     */
    public static final LongTag SERVER_TIME = new LongTag("server_time", 7499);
    public static final BooleanTag RECONNECT=new BooleanTag("reconnect", 6255);
    public static final StringTag WATERMARK = new StringTag("watermark", 6254);

    public static final StringTag ACCOUNT = new StringTag("account", 1);
    public static final StringTag ACCOUNT_ALLOCATION_ID = new StringTag("account_allocation_id",7350);
    public static final BooleanTag IS_ON = new BooleanTag("is_on",7060);
    /**
     * Flags 2 make isSecret true for CONIDEX. The contract constants that follow use the same
     * flag.
     */
    public static final StringTag CONIDEX = new StringTag("conidex",7094,2);
    public static final StringTag SWAP_CONIDEX = new StringTag("swap_conidex",7738);
    public static final StringTag SEC_TYPE = new StringTag("sec_type", 6070,2);
    public static final StringTag LISTING_EXCHANGE = new StringTag("listing_exchange",7221,2);
    public static final StringTag CONTRACT_DESCRIPTION_1=new StringTag("contract_description_1",7219,2);
    public static final StringTag CONTRACT_DESCRIPTION_2=new StringTag("contract_description_2",7220,2);
    public static final StringTag CONTRACT_DESCRIPTION_3=new StringTag("contract_description_3",7222,2);
    public static final StringTag CONTRACT_DESCRIPTION_4=new StringTag("contract_description_4",7225,2);
    public static final StringTag AVAILABLE_COMBO_TYPES=new StringTag("available_combo_types",6078,2);
    /**
     * IntTag, so the reset value must be a whole number.
     */
    public static final IntTag RESET_SNAPSHOT=new IntTag("reset_snapshot",7224);
    public static final StringTag REGULAR_EXPIRY = new StringTag("regular_expiry", 6073);
    public static final StringTag ATM_STRIKE = new StringTag("atm_strike", 203);
    public static final StringTag COMBO_PREMIUM = new StringTag("combo_premium", 7223);
    public static final StringTag COMBO_MULTIPLIER = new StringTag("combo_multiplier", 7231);
    /**
     * Flags 16 leave the bit with value 2 clear, so isSecret is false. The same value marks the
     * other leg constants, COMBO_LEG_TYPE and PARENT_COMBO_CONIDEX; all but the last are keys of
     * LEG_TO_BASE_TAG.
     */
    public static final StringTag LEG_CONIDEX=new StringTag("leg_conidex",7095,16);
    public static final StringTag LEG_MULTIPLIER=new StringTag("leg_multiplier",7226);
    public static final StringTag COMPANY_NAME=new StringTag("company_name",7051,2);
    /**
     * UpperStringTag with flags 2, so values pass through escapeNonAscii and isSecret is true. Id
     * 55 is the standard FIX Symbol tag, and LEG_TO_BASE_TAG maps LEG_SYMBOL onto this constant.
     */
    public static final StringTag SYMBOL = new UpperStringTag("symbol",55,2);
    public static final StringTag AUTH_PARAMS = new StringTag("auth_params",7003);
    public static final StringTag AUTH_PARAMS_EXTRA = new StringTag("auth_params_extra",7018);
    public static final StringTag SERVICE_NAME = new StringTag("service_name",7008);
    public static final StringTag AUTH_MESSAGE = new StringTag("auth_message", 7006);
    public static final StringTag SUB_TYPE = new StringTag("sub_type", 6040);
    public static final StringTag COLUMN_NAME = new StringTag("column_name", 7121);

    public static final StringTag GENERIC_ATTRIBUTE_NAME = new StringTag("generic_attribute_name",7100);
    public static final StringTag GENERIC_ATTRIBUTE_VALUE = new StringTag("generic_attribute_value",7101);
    public static final StringTag COMPLIANCE_ANNOTATE_FIELD = new StringTag("compliance_annotate_field",7357);
    public static final BooleanTag REQ_MORE = new BooleanTag("req_more", 7218);
    public static final StringTag SEC_TYPE_FILTER = new StringTag("sec_type_filter",7240);

    /**
     * UpperStringTag, so search text runs through escapeNonAscii when built or parsed.
     */
    public static final StringTag SEARCH_KEY=new UpperStringTag("search_key",7077);
    public static final StringTag COMPANY_HEADER=new StringTag("company_header",7004);
    public static final StringTag TRADING_RESTRICTIONS=new StringTag("trading_restrictions",7503);
    public static final StringTag TRADING_PERMISSION_SEC_TYPE_SSO=new StringTag("trading_permission_sec_type_sso",7319);
    public static final StringTag TRADING_PERMISSION_GENERAL_SSO=new StringTag("trading_permission_general_sso",7317);
    /**
     * UpperStringTag, the same transform as SEARCH_KEY.
     */
    public static final StringTag SEARCH_PATTERN = new UpperStringTag("search_pattern", 7338);
    public static final StringTag REQUIRED_DERIVATIVE_SEC_TYPES=new StringTag("required_derivative_sec_types", 7893);
    public static final BooleanTag HAS_MORE=new BooleanTag("has_more", 7217);
    public static final IntTag UNDER_CONID=new IntTag("under_conid", 6457);
    public static final IntTag ULTIMATE_UNDERLYING_CONID=new IntTag("ultimate_underlying_conid",7886);
    public static final StringTag MONTHS=new StringTag("months", 6072);
    public static final StringTag CONTRACT_MONTH = new StringTag("contract_month", 7535);
    public static final StringTag EXPIRATION_DATE = new StringTag("expiration_date", 7536);
    public static final StringTag FORMATTED_MULTIPLIER=new StringTag("formatted_multiplier", 7069);
    public static final BooleanTag COUNT_FX_POSITIONS=new BooleanTag("count_fx_positions", 7061);
    public static final IntTag HAS_TRADING_PERMISSION=new IntTag("has_trading_permission",7768);
    public static final StringTag FUND_FAMILY_SEARCH_CONIDEX = new StringTag("fund_family_search_conidex",7982);

    public static final StringTag EXCHANGE=new StringTag("exchange",6004);
    
    /**
     * Anonymous subclass whose only change is isPersistent returning false. It still registers
     * under 6119 and otherwise behaves as a StringTag.
     */
    public static final StringTag SERVER_ID=new StringTag("server_id",6119) {
        @Override
        public boolean isPersistent() {
            return false;
        }
    };
    
    /**
     * LongTag at 7091. DATA_FLAGS_BASE64 on the next line registers the same id later, so
     * lookupTag(7091) returns the Base64Tag, not this one.
     */
    public static final LongTag DATA_FLAGS=new LongTag("data_flags",7091);
    /**
     * Decodes 7091 as bytes. Being declared second, it is the registry's entry for that id.
     */
    public static final Base64Tag DATA_FLAGS_BASE64=new Base64Tag("data_flags_base64",7091);
    public static final StringTag DATA_FLAGS_EXTENDED=new StringTag("data_flags_extended",7176);
    public static final IntTag TRADES_DAYS=new IntTag("trades_days",7054);
    /**
     * LongTag; empty text gives a null value rather than zero.
     */
    public static final LongTag SECONDARY_DATA_FLAGS=new LongTag("secondary_data_flags",7036);
    public static final LongTag ORDER_INFO_FLAGS=new LongTag("order_info_flags",7090);
    /**
     * LAST_PRICE and LAST_PRICE_2 share the name "last_price" but not the id, so both stay
     * registered.
     */
    public static final StringTag LAST_PRICE=new StringTag("last_price",31);
    public static final StringTag LAST_PRICE_2=new StringTag("last_price",7059);
    public static final StringTag BID_SIZE=new StringTag("bid_size",88);
    public static final StringTag ASK_SIZE=new StringTag("ask_size",85);
    public static final StringTag CHANGE_PRICE=new StringTag("change_price",82);

    public static final StringTag ASK_NBBO_EXCHANGE_CODES=new StringTag("ask_nbbo_exchange_codes",7057);
    public static final StringTag BID_NBBO_EXCHANGE_CODES=new StringTag("bid_nbbo_exchange_codes",7068);
    public static final StringTag LAST_NBBO_EXCHANGE_CODES = new StringTag("last_nbbo_exchange_codes",7058);
    public static final StringTag BBO_EXCHANGE = new StringTag("bbo_exchange",7065);
    public static final StringTag SNAPSHOT_TIME=new StringTag("snapshot_time",7066);
    public static final IntTag SNAPSHOT_REFRESH_TIMEOUT=new IntTag("snapshot_refresh_timeout",7404);
    public static final StringTag BBO_EXCHANGE_MAP=new StringTag("bbo_exchange_map",7067);
    public static final StringTag VWAP = new StringTag("vwap",7083);
    public static final StringTag IMP_VOL_LAST_HISTORICAL_VOL_PCT = new StringTag("imp_vol_last_historical_vol_pct",7084);
    public static final StringTag PUT_CALL_INTEREST = new StringTag("put_call_interest",7085);
    public static final StringTag PUT_CALL_VOLUME = new StringTag("put_call_volume",7086);
    public static final StringTag HISTORIC_VOLUME_PERCENT = new StringTag("historic_volume_percent",7087);
    public static final StringTag HISTORIC_VOLUME_CLOSE_PERCENT = new StringTag("historic_volume_close_percent",7088);
    public static final StringTag OPT_VOLUME = new StringTag("opt_volume",7089);
    public static final StringTag OPT_VOLUME_CHANGE = new StringTag("opt_volume_change",7607);
    public static final StringTag IMPLIED_VOLUME_LAST = new StringTag("implied_volume_last",7608);
    public static final StringTag IMPLIED_VOLUME_CLOSE = new StringTag("implied_volume_close",7612);
    public static final StringTag IMPLIED_VOLUME_CHANGE = new StringTag("implied_volume_change",7613);
    public static final StringTag ORDER_INFO_ORDER_ACTION=new StringTag("order_info_order_action",7614);
    public static final StringTag ORDER_INFO_EXERCISE_ACTION=new StringTag("order_info_exercise_action",7615);
    public static final StringTag IV_FOR_EXPIRY=new StringTag("iv_for_expiry",7628);
    public static final StringTag MID_PRICE=new StringTag("mid_price",7629);
    public static final StringTag DAYS_TO_EXPIRATION=new StringTag("days_to_expiration",7630);
    public static final StringTag RELATED_POSITION_DATA=new StringTag("related_position_data",7617);
    public static final StringTag MARK_PRICE=new StringTag("mark_price",7635);
    public static final StringTag OPEN_INTEREST=new StringTag("open_interest",7638);
    public static final StringTag PCT_MARKET_VALUE = new StringTag("pct_market_value",7639);
    public static final StringTag FUTURES_OPEN_INTEREST = new StringTag("futures_open_interest",7697);
    public static final StringTag LAST_YIELD = new StringTag("last_yield",7698);
    public static final StringTag CHANGE_PRICE_FORMATTED = new StringTag("change_price_formatted", 999999);
    public static final StringTag CHANGE_PERCENT = new StringTag("change_percent", 83);
    public static final StringTag BID_PRICE = new StringTag("bid_price", 84);
    public static final StringTag ASK_PRICE = new StringTag("ask_price", 86);
    public static final StringTag VOLUME = new StringTag("volume", 87);
    public static final StringTag YIELD_BID = new StringTag("yield_bid",7699);
    public static final StringTag YIELD_ASK = new StringTag("yield_ask",7720);
    public static final StringTag BOND_ISSUER = new StringTag("bond_issuer",7713);
    public static final StringTag OPT_TIME_VALUE=new StringTag("opt_time_value",7631);
    public static final StringTag PARTIAL_CLOSE_COMBO_POSITION=new StringTag("partial_close_combo_position",7632);
    public static final StringTag HIGH=new StringTag("high",70);
    public static final StringTag LOW=new StringTag("low",71);
    public static final StringTag WEEK_52_OPEN=new StringTag("52_week_open",7747);
    public static final StringTag WEEK_52_HIGH=new StringTag("52_week_high",7293);
    public static final StringTag WEEK_52_LOW=new StringTag("52_week_low",7294);
    public static final StringTag OPEN_PRICE=new StringTag("open_price",7295);
    public static final StringTag CLOSE_PRICE=new StringTag("close_price",7296);
    public static final StringTag PC_RATIO=new StringTag("pc_ratio",7285);
    public static final StringTag MKT_CAP=new StringTag("mkt_cap",7289);
    public static final StringTag INDUSTRY=new StringTag("industry",7280);
    public static final StringTag CATEGORY=new StringTag("category",7281);
    public static final StringTag DIVIDEND=new StringTag("dividend",7286);
    public static final StringTag DIVIDEND_YIELD=new StringTag("dividend_yield",7287);
    public static final StringTag EX_DATE=new StringTag("ex_date",7288);

    public static final StringTag POSITION=new StringTag("position",72);
    public static final StringTag FORMATTED_POSITION=new StringTag("formatted_position",76);
    public static final StringTag MARKET_VALUE=new StringTag("market_value",73);
    public static final StringTag MARKET_VALUE_LONG=new StringTag("market_value_long",7891);
    public static final StringTag AVERAGE_PRICE=new StringTag("average_price",74);
    public static final StringTag UNREALIZED_PNL=new StringTag("unrealized_pnl",75);
    public static final StringTag DAILY_PNL=new StringTag("daily_pnl",78);
    public static final StringTag REALIPP_SNAPSHOT_LABEL_PADDING_ENDZED_PNL=new StringTag("realipp_snapshot_label_padding_endzed_pnl",79);
    public static final StringTag DAILY_PNL_PCT_FIELD=new StringTag("daily_pnl_pct_field",7385);
    public static final StringTag UNREALIZED_PNL_PERC=new StringTag("unrealized_pnl_perc",80);
    /**
     * IntTag with flags 2, so isSecret is true for it.
     */
    public static final IntTag PRICE_RENDERING_HINT=new IntTag("price_rendering_hint",7512,2);
    public static final StringTag FORMATTED_UNREALIZED_PNL=new StringTag("formatted_unrealized_pnl",77);

    public static final StringTag MARKET_DATA_AVAILABILITY=new StringTag("market_data_availability",6509);
    public static final StringTag AVAILABLE_CHART_PERIODS=new StringTag("available_chart_periods",6510,2);
    public static final StringTag STRIKE=new StringTag("strike",202);
    public static final StringTag RIGHT=new StringTag("right",201);
    public static final IntTag CONID=new IntTag("conid",6008);
    public static final StringTag STRIKES_CALL = new StringTag("strikes_call", 7093);
    public static final StringTag STRIKES_PUT = new StringTag("strikes_put", 7092);

    public static final StringTag TIME_PERIOD = new StringTag("time_period",7131);
    public static final StringTag HOW_TO_SHOW = new StringTag("how_to_show", 9920);
    public static final StringTag DATA_FORMAT = new StringTag("data_format", 7133);
    public static final IntTag PRICE_FACTOR = new IntTag("price_factor", 7127);
    public static final IntTag VOLUME_FACTOR = new IntTag("volume_factor",7146);
    public static final StringTag CHART_ANNOTATIONS = new StringTag("chart_annotations",7134);
    public static final StringTag START_TIME = new StringTag("start_time",7116);
    public static final StringTag DATA_POINTS = new StringTag("data_points",7130);
    /**
     * LongTag, so bar lengths parse as 64-bit integers.
     */
    public static final LongTag BAR_LENGTH = new LongTag("bar_length", 7136);
    public static final IntTag TRADING_DAY_TIME = new IntTag("trading_day_time",7143);
    public static final IntTag MKT_DATA_DELAY = new IntTag("mkt_data_delay",9887);

    /**
     * LongTag at 11, so order ids parse with Long.parseLong and empty text gives a null value.
     */
    public static final LongTag ORDER_ID=new LongTag("order_id",11);
    /**
     * CharTag at 54, so the side arrives as one character through IntStringMap.toCharObject.
     */
    public static final CharTag SIDE=new CharTag("side",54);
    public static final StringTag FORMATTED_SIDE=new StringTag("formatted_side",7073);
    public static final LongTag ORDER_EXTRA_ATTRIBUTES=new LongTag("order_extra_attributes",7017);
    public static final StringTag ORDER_DESCRIPTION=new StringTag("order_description",7099);
    public static final StringTag ORDER_DESCRIPTION_WITH_CONTRACT=new StringTag("order_description_with_contract", 7885);
    public static final StringTag ORDER_DESCRIPTION_WITHOUT_CONTRACT = new StringTag("order_description_without_contract",7981);
    public static final StringTag ORDER_TIME=new StringTag("order_time",7109);
    public static final StringTag ORDER_ORIGIN=new StringTag("order_origin",7177);
    public static final StringTag DOMINANT_PRICE=new StringTag("dominant_price",7278);
    public static final StringTag PRICE_WAND_ORDER_DESCRIPTION=new StringTag("price_wand_order_description",7279);
    public static final StringTag IMPACT_ORDER_PRIMARY_DESCRIPTION=new StringTag("impact_order_primary_description",7829);
    public static final StringTag IMPACT_ORDER_SECONDARY_DESCRIPTION=new StringTag("impact_order_secondary_description",7830);
    public static final StringTag IMPACT_TRADE_PRIMARY_DESCRIPTION=new StringTag("impact_trade_primary_description",7831);
    public static final StringTag IMPACT_TRADE_SECONDARY_DESCRIPTION=new StringTag("impact_trade_secondary_description",7832);

    /**
     * NumberTag, so getStringFrom gives the fill quantity's raw text while getFrom gives the
     * parsed Number.
     */
    public static final NumberTag CUM_FILL=new NumberTag("cum_fill",14);
    public static final StringTag FORMATTED_CUM_FILL=new StringTag("formatted_cum_fill", 7321);
    public static final StringTag SIZE_AND_FILLS=new StringTag("size_and_fills",7316);

    public static final StringTag FG_COLOR=new StringTag("fg_color", 7115);
    public static final StringTag BG_COLOR=new StringTag("bg_color", 7114);
    public static final CharTag OPTION_ACCT=new CharTag("option_acct",6122);
    /**
     * NumberTag, held by FractionTag like CUM_FILL.
     */
    public static final NumberTag SIZE=new NumberTag("size",151);
    public static final StringTag FORMATTED_SIZE=new StringTag("formatted_size", 7071);
    public static final IntTag REQUIRED_MULTIPLE=new IntTag("required_multiple",152);
    public static final IntTag DISPLAY_SIZE=new IntTag("display_size",7103);
    /**
     * ORDER_TYPE and ORDER_TYPE_2 share a name and differ in id, 7113 and 7157, so both register.
     */
    public static final StringTag ORDER_TYPE=new StringTag("order_type", 7113);
    public static final StringTag ORDER_TYPE_2=new StringTag("order_type", 7157);
    public static final StringTag CONTRACT_SORT_KEY=new StringTag("contract_sort_key",7015);
    /**
     * Text view of 7104 that stays out of the registry. LIMIT_PRICE_2 below is the registered
     * DoubleTag for the same id.
     */
    public static final StringTag LIMIT_PRICE=new StringTag("limit_price",7104,false);
    /**
     * Same arrangement for 7105, with STOP_PRICE_2 as the registered DoubleTag.
     */
    public static final StringTag STOP_PRICE=new StringTag("stop_price",7105,false);
    /**
     * DoubleTag, so the offset parses with Double.parseDouble.
     */
    public static final DoubleTag OFFSET_AMOUNT=new DoubleTag("offset_amount",7106);
    public static final DoubleTag OFFSET_PCT=new DoubleTag("offset_pct", 7112);
    public static final StringTag AVERAGE_DAILY_VOLUME = new StringTag("average_daily_volume", 7282);
    public static final StringTag OPTIONS_IMPL_VOL = new StringTag("options_impl_vol", 7283);
    public static final StringTag HISTORIC_VOL = new StringTag("historic_vol", 7284);
    public static final StringTag PE = new StringTag("pe", 7290);
    public static final StringTag EPS = new StringTag("eps", 7291);
    public static final StringTag COST_BASIS = new StringTag("cost_basis", 7292);
    public static final DoubleTag TRAILING_AMOUNT = new DoubleTag("trailing_amount", 7107);
    public static final StringTag TRAILING_AMOUNT_UNIT = new StringTag("trailing_amount_unit", 7023);
    public static final StringTag ORDER_STATUS=new StringTag("order_status",7108);
    public static final StringTag ORDER_STATUS_DESCRIPTION=new StringTag("order_status_description",7381);
    public static final StringTag SHORT_ORDER_STATUS = new StringTag("short_order_status",7833);
    public static final StringTag TIF=new StringTag("tif",7110);
    public static final StringTag TIF_DURATION=new StringTag("tif_duration",8402);
    public static final StringTag END_TIME=new StringTag("end_time",7117);
    public static final BooleanTag ORDER_NOT_EDITABLE=new BooleanTag("order_not_editable",7096);
    public static final BooleanTag CANNOT_CANCEL_ORDER=new BooleanTag("cannot_cancel_order",7616);
    public static final BooleanTag OUTSIDE_RTH=new BooleanTag("outside_rth",6433);
    public static final BooleanTag USE_PRICE_MANAGEMENT_ALGO=new BooleanTag("use_price_management_algo",7374);
    
    /**
     * The registered description of 7104, so resolving that id gives a DoubleTag and parsing goes
     * through Double.parseDouble.
     */
    public static final DoubleTag LIMIT_PRICE_2=new DoubleTag("limit_price",7104);
    public static final IntTag PRICE_DISPLAY_RULE=new IntTag("price_display_rule",7213);
    public static final StringTag PRICE_DISPLAY_VALUE=new StringTag("price_display_value",7214);
    /** The chart trader flag of a quote (MarketField.U1, read by Record.getU1Flag); its id is the placeholder MarketField gives. */
    public static final StringTag U1 = new StringTag("u1", 30201);
    /** A combo's legs in its quote (MarketField.COMBO_LEGS, read by Record.comboLegs), a row a leg, "<br>" between; its id is the placeholder MarketField gives. */
    public static final StringTag COMBO_LEGS = new StringTag("combo_legs", 30061);
    public static final IntTag SIZE_INCREMENT=new IntTag("size_increment",7122); 
    public static final StringTag OPT_ACCOUNTS=new StringTag("opt_accounts",7250);
    public static final StringTag LOW_EDGE=new StringTag("low_edge",7215);
    public static final StringTag PRICE_INCREMENT=new StringTag("price_increment",7216);
    public static final StringTag MESSAGE_OPTIONS=new UpperStringTag("message_options",7021);
    public static final StringTag MESSAGE_OPTION_ADDITIONAL_FIELDS=new StringTag("message_option_additional_fields",7405);
    public static final StringTag ALLOCATION_PROPERTIES=new StringTag("allocation_properties",7606);

    /**
     * The registered DoubleTag for 7105.
     */
    public static final DoubleTag STOP_PRICE_2=new DoubleTag("stop_price",7105);
    public static final IntTag ATTACH_ORDER_TYPES = new IntTag("attach_order_types", 7270);

    public static final StringTag WARNING_MESSAGE=new StringTag("warning_message",7132);
    public static final BooleanTag DEFAULT_CHECKED=new BooleanTag("default_checked",7144);
    public static final StringTag TITLE = new StringTag("title",7145);
    public static final StringTag FAILURE_LIST=new StringTag("failure_list",7097);
    public static final StringTag INFO_TYPE=new StringTag("info_type",7118);
    public static final StringTag SUFFIX=new StringTag("SUFFIX",7056);

    public static final BooleanTag TRADE_SUBSCRIBE_FOR_TRADE_UPDATES=new BooleanTag("trade_subscribe_for_trade_updates",7757);

    public static final StringTag EXECUTION_ID=new StringTag("execution_id",17);
    public static final StringTag TRADE_TIME=new StringTag("trade_time",60);
    public static final StringTag INVEST_TRADE_NAME=new StringTag("invest_trade_name",7072);
    public static final StringTag PRICE=new StringTag("price",44);
    /**
     * DoubleTag; empty text gives a null value rather than 0.0.
     */
    public static final DoubleTag REAL_PNL=new DoubleTag("real_pnl",6099);
    public static final StringTag ORDER_REF=new StringTag("order_ref",19);
    public static final StringTag SUBMITTER=new StringTag("submitter",109);

    /**
     * DoubleTag, like the other money amounts that follow.
     */
    public static final DoubleTag COMMISSION=new DoubleTag("commission",6506);
    public static final DoubleTag NET_AMOUNT=new DoubleTag("net_amount",7050);
    public static final DoubleTag VAT_REPORTED_AMOUNT = new DoubleTag("vat_reported_amount",7928);
    public static final DoubleTag TOTAL_TO_PAY = new DoubleTag("total_to_pay",7929);
    public static final DoubleTag TRANSACTION_FEES = new DoubleTag("transaction_fees",7933);

    public static final IntTag SESSION_TIMEOUT=new IntTag("session_timeout",6511);
    public static final IntTag REFRESH_TIMEOUT=new IntTag("refresh_timeout",7502);
    public static final IntTag SOCKET_DROP_TIMEOUT=new IntTag("socket_drop_timeout",7337);
    public static final StringTag PREDEFINED_CONTRACTS=new StringTag("predefined_contracts",7129);
    public static final BooleanTag FIRST_TIME_USER=new BooleanTag("first_time_user",7123);
    
    public static final StringTag UPGRADE_TYPE = new StringTag("upgrade_type",7140);
    public static final StringTag UPGRADE_MESSAGE = new StringTag("upgrade_message",7141);
    public static final StringTag UPGRADE_URL = new StringTag("upgrade_url",7142);
    public static final StringTag ADVERTISE_URL = new StringTag("advertise_url",7152);
    
    public static final StringTag LOCAL_ORDER_ID=new StringTag("local_order_id",7228);
    public static final StringTag PARENT_ORDER_ID=new StringTag("parent_order_id",7229);
    public static final StringTag URL=new StringTag("url",7259);
    public static final StringTag URL_TYPE=new StringTag("url_type",7258);
    public static final StringTag LINK_PROPERTY=new StringTag("link_property",7261);
    

    public static final StringTag EXCH_EXEC_ID = new StringTag("exch_exec_id", 7052);
    public static final StringTag EXCH_ORDER_ID = new StringTag("exch_order_id", 7053);
    public static final StringTag CCP_ORDER_ID = new StringTag("ccp_order_id", 37);
    
    public static final StringTag DECISION_MAKER=new StringTag("decision_maker",7236);
    public static final DoubleTag EXCHANGE_RATE=new DoubleTag("exchange_rate",7375);
    public static final StringTag POSITION_PROPERTY=new StringTag("position_property",7377);
    public static final StringTag AVAILABLE_CURRENCY_SYMBOL=new StringTag("available_currency_symbol",7378);
    public static final StringTag TARGET_CURRENCY_SYMBOL=new StringTag("target_currency_symbol",7379);
    public static final StringTag IMPACT_EFFECT=new StringTag("impact_effect",7735);
    public static final StringTag IMPACT_EFFECT_SORT=new StringTag("impact_effect_sort",7736);
    public static final StringTag IMPACT_FLAGS=new StringTag("impact_flags",7737);
    public static final StringTag IMPACT_EFFECT_ORDER_PREVIEW=new StringTag("impact_effect_order_preview",7745);
    public static final StringTag IMPACT_FLAG_ORDER_PREVIEW=new StringTag("impact_flag_order_preview",7746);
    public static final StringTag FINANCIAL_LENS_ORDER_PREVIEW_ALIGNMENT=new StringTag("financial_lens_order_preview_alignment",7786);
    public static final StringTag FINANCIAL_LENS_ORDER_PREVIEW_FLAGS=new StringTag("financial_lens_order_preview_flags",7787);
    public static final StringTag FINANCIAL_LENS_ALIGNMENT=new StringTag("financial_lens_alignment",7781);
    public static final StringTag FINANCIAL_LENS_FLAGS=new StringTag("financial_lens_flags",7782);
    public static final StringTag ORDER_REJECT_OPTIONS=new StringTag("order_reject_options",7776);
    
    public static final StringTag ALERT_NAME=new StringTag("alert_name",6228);
    public static final BooleanTag ALERT_ACTIVE=new BooleanTag("alert_active",6241);
    public static final BooleanTag ALERT_TRIGGERED=new BooleanTag("alert_triggered",6229);
    public static final StringTag EXPIRE_TIME=new StringTag("expire_time",126);
    public static final BooleanTag ALERT_REPEATABLE=new BooleanTag("alert_repeatable",6265);
    public static final BooleanTag CONDITION_OUTSIDE_RTH=new BooleanTag("condition_outside_rth",6128);
    public static final StringTag ALERT_EMAIL = new StringTag("alert_email", 6647);
    public static final BooleanTag ALERT_SEND_MESSAGE = new BooleanTag("alert_send_message",6224);
    public static final StringTag ALERT_MESSAGE=new StringTag("alert_message",6226);
    public static final StringTag ALERT_MTA_CURRENCY=new StringTag("alert_mta_currency",6223);
    public static final StringTag ALERT_MTA_DEFAULTS=new StringTag("alert_mta_defaults",6225);
    public static final BooleanTag ALERT_SHOW_POPUP=new BooleanTag("alert_show_popup",6227);
    public static final StringTag ALERT_PLAY_AUDIO=new StringTag("alert_play_audio",7227);
    public static final IntTag CONDITION_SIZE=new IntTag("condition_size",6136);
    public static final IntTag CONDITION_TYPE=new IntTag("condition_type",6222);
    public static final StringTag CONDITION_OPERATOR=new StringTag("condition_operator",6126);
    public static final IntTag CONDITION_TRIGGER_METHOD=new IntTag("condition_trigger_method",6127);
    public static final StringTag CONDITION_VALUE=new StringTag("condition_value",6125);
    public static final StringTag CONDITION_LOGIC_BIND=new StringTag("condition_logic_bind",6137);
    public static final StringTag CONDITION_TIME_ZONE=new StringTag("condition_time_zone",6945);
    public static final CharTag QUERY_TYPE=new CharTag("query_type",7135);
    public static final StringTag TIME_ZONES=new StringTag("time_zones",6947);
    public static final IntTag ALERT_DEFAULT_TYPE=new IntTag("alert_default_type",6948);
    public static final StringTag ALERT_DEFAULT_DESTINATION=new StringTag("alert_default_destination",6949);
    
    public static final BooleanTag PREDEFINED_SCANNERS=new BooleanTag("predefined_scanners",7137);
    public static final StringTag INSTRUMENT_TYPE=new StringTag("instrument_type",7119);
    public static final StringTag SCAN_TYPE=new StringTag("scan_type",7120);
    public static final StringTag FILTER_TYPE=new StringTag("filter_type",7125);
    public static final StringTag EXCHANGE_TYPE=new StringTag("exchange_type",7126);
    public static final StringTag DELIVERY=new StringTag("delivery",7138);
    public static final StringTag FILTER_LIST=new StringTag("filter_list",7128);
    public static final IntTag MAX_ROWS=new IntTag("max_rows",7520);
    public static final StringTag LAST_COLUMN_NAME=new StringTag("last_column_name",7251);
    public static final StringTag SCAN_DATA=new StringTag("scan_data",7124);
    public static final StringTag COL_ASK_COLOR=new StringTag("col_ask_color",7529);
    public static final StringTag COL_BID_COLOR=new StringTag("col_bid_color",7530);
    
    public static final StringTag TOOL_ID=new StringTag("tool_id",7253);
    public static final IntTag ROW_NUMBER=new IntTag("row_number",7521);
    public static final BooleanTag HAS_FOCUS=new BooleanTag("has_focus",7522);
    public static final StringTag ROW_PRICE=new StringTag("row_price",7523);
    public static final StringTag ROW_PRICE_COLOR=new StringTag("row_price_color",7524);
    public static final StringTag ROW_BID=new StringTag("row_bid",7525);
    public static final StringTag ROW_BID_ORDERS=new StringTag("row_bid_orders",7255);
    public static final StringTag ROW_BID_STATUS_COLOR=new StringTag("row_bid_status_color",7526);
    public static final StringTag ROW_ASK=new StringTag("row_ask",7527);
    public static final StringTag ROW_ASK_ORDERS=new StringTag("row_ask_orders",7256);
    public static final StringTag ROW_ASK_STATUS_COLOR=new StringTag("row_ask_status_color",7528);
    public static final BooleanTag MODIFY_CHILDREN=new BooleanTag("modify_children",7257);

    /**
     * The registered LongTag view of 9909. The next constant reads the same id as text without
     * registering.
     */
    public static final LongTag WIDE_PRICE_ATTRIBUTES=new LongTag("wide_price_attributes",9909);
    /**
     * alsoRegister false keeps WIDE_PRICE_ATTRIBUTES as the registry entry for 9909.
     */
    public static final StringTag WIDE_PRICE_ATTRIBUTES_STR=new StringTag("wide_price_attributes_str", 9909, false);

    public static final IntTag AUTO_LOGOUT_TIMEOUT=new IntTag("auto_logout_timeout", 6940);
    public static final StringTag BLOB_TYPE = new StringTag("blob_type",7043);
    public static final StringTag WHITE_LABELED_ID=new StringTag("white_labeled_id",7181);
    public static final StringTag WHITE_LABELED_SHORT_NAME=new StringTag("white_labeled_short_name", 6322);
    public static final StringTag WHITE_LABELED_NAME=new StringTag("white_labeled_name",6053);
    public static final StringTag WHITE_LABELED_IMAGE_ICON=new StringTag("white_labeled_image_icon",6141);
    public static final StringTag WHITE_LABELED_PHONE=new StringTag("white_labeled_phone",6057);
    public static final StringTag WHITE_LABELED_DETAILS=new StringTag("white_labeled_details",6321);
    public static final BooleanTag WHITE_LABELED_WB_TWS=new BooleanTag("white_labeled_wb_tws",6056);    
    public static final BooleanTag WL_USER = new BooleanTag("wl_user", 7775);
    
    /**
     * Registered under 9901 only until VIEWPORT_PREF, declared later with the same id, replaces
     * it.
     */
    public static final IntTag VIEWPORT_START=new IntTag("viewport_start",9901);
    public static final IntTag VIEWPORT_HEIGHT=new IntTag("viewport_height",9902);
    public static final StringTag LIST_SORTING_TYPE=new StringTag("list_sorting_type",9903);
    public static final BooleanTag LIST_SORTING_REVERSED=new BooleanTag("list_sorting_reversed",9904);
    public static final BooleanTag LIST_SORTING_ABSOLUTE=new BooleanTag("list_sorting_absolute",9911);
    public static final IntTag LIST_SIZE=new IntTag("list_size",9905);
    public static final IntTag GENERATION_ID=new IntTag("generation_id",9906);
    public static final IntTag PRELOADING_SIZE=new IntTag("preloading_size",9907);
    public static final IntTag PRELOADING_INTERVAL=new IntTag("preloading_interval",9908);

    /**
     * IntTag with flags 2, so isSecret is true.
     */
    public static final IntTag PARTITION_ROW_TYPE=new IntTag("partitionRowType", 7158,2);
    public static final StringTag ROW_TYPES_FLAGS=new StringTag("rowTypesFlags", 7159);
    public static final StringTag PARTITION_ROW_ID=new StringTag("partitionRowId", 7160);
    public static final IntTag GROUPING_TYPE=new IntTag("groupingType", 7161);
    /**
     * RawStringTag, so partition flag values are held by DescriptionTagWriter.
     */
    public static final RawStringTag PARTITION_FLAGS=new RawStringTag("partitionFlags", 7162);
    public static final IntTag COLOR_SCHEME_ID=new IntTag("colorSchemeId", 7163);
    public static final IntTag EXPANDED=new IntTag("expanded",7164);
    public static final StringTag POSTIONS_HOLDER_ID=new StringTag("postionsHolderId", 7165);
    public static final StringTag VIEWPORT_TOP_ROW_ID=new StringTag("viewportTopRowId", 7166);
    public static final StringTag VIEWPORT_BOTTOM_ROW_ID=new StringTag("viewportBottomRowId", 7167);
    public static final StringTag PARTITIONED_POSITION_DATA=new StringTag("partitionedPositionData", 7168);
    public static final IntTag PARTITION_ROW_SUB_TYPE=new IntTag("partitionRowSubType", 7169);
    public static final IntTag PORTFOLIO_HOLDER=new IntTag("portfolioHolder", 7170);
    public static final StringTag EXPANDED_PARTITION_ROW_IDS=new StringTag("expandedPartitionRowIds", 7171);
    
    public static final StringTag COMMON_CURRENCY = new StringTag("common_currency", 7763);
    /**
     * Same id as VIEWPORT_START; declared later, so lookupTag(9901) returns this StringTag.
     */
    public static final StringTag VIEWPORT_PREF = new StringTag("viewport_pref",9901);
    public static final StringTag CONIDEX_OLD = new StringTag("conidex_old", 7020);

    public static final IntTag EXPIRY_TYPE=new IntTag("expiry_type", 6319);
    public static final IntTag EXPIRY_TYPE_NEXT=new IntTag("expiry_type_next", 6320);

    public static final StringTag STUDY_ID=new StringTag("study_id", 7149);
    public static final StringTag STUDY_ERROR=new StringTag("study_error", 7151);
    /**
     * STUDY_ERROR and LINE_NAME share 7151. LINE_NAME, declared second, is the registered one.
     */
    public static final StringTag LINE_NAME=new StringTag("line_name", 7151);
    public static final StringTag LINE_DATA=new StringTag("line_data", 7153);
    public static final IntTag LINE_SCALE=new IntTag("line_scale", 7147);
    public static final StringTag LINE_ATTRIBUTES=new StringTag("line_attributes",7148);

    public static final StringTag CHART_PAN_START_TIME = new StringTag("chart_pan_start_time",7074);
    public static final StringTag CUSTOM_STRING_KEY = new StringTag("custom_string_key", 7155);
    public static final StringTag CUSTOM_STRING_VALUE = new StringTag("custom_string_value", 7156);

    public static final StringTag NSE_LINKS=new StringTag("nse_links", 7260);
    
    public static final BooleanTag USED_SSL=new BooleanTag("used_ssl",6397);

    public static final IntTag ERROR_CODE=new IntTag("error_code",7014);
    public static final StringTag CHANGEABLE_CAPABILITY=new StringTag("changeable_capability", 7016);
    public static final DoubleTag LIMIT_PRICE_OFFSET=new DoubleTag("limit_price_offset", 7019);
    public static final CharTag WORKING_INDICATOR=new CharTag("working_indicator",7022);
    public static final IntTag TIME_SERIES_SOURCE_WIDGET=new IntTag("time_series_source_widget", 7027);
    /**
     * LongTag, so tick numbers parse as 64-bit integers.
     */
    public static final LongTag TICK_NUM=new LongTag("tick_num", 7028);
    public static final StringTag CONTINUOUS_FUTURE=new StringTag("continuous_future", 7049);

    public static final StringTag FUTURES_EXCHANGES=new StringTag("futures_exchanges", 7950);
    public static final StringTag PDF_EXPIRIES=new StringTag("pdf_expiries",9801);
    /**
     * DoubleTag, like the other pdf numeric inputs below.
     */
    public static final DoubleTag PDF_STRIKE_WIDTH=new DoubleTag("pdf_strike_width",9802);
    public static final DoubleTag PDF_FORWARD_PRICE=new DoubleTag("pdf_forward_price",9803);
    public static final DoubleTag PDF_VOLATILITY=new DoubleTag("pdf_volatility",9804);
    public static final DoubleTag PDF_CUSTOM_FORWARD_PRICE=new DoubleTag("pdf_custom_forward_price",9817);
    public static final DoubleTag PDF_CUSTOM_VOLATILITY=new DoubleTag("pdf_custom_volatility",9818);
    public static final DoubleTag PDF_VOL_INCREMENT=new DoubleTag("pdf_vol_increment",9805);
    public static final DoubleTag PDF_FORWARD_PRICE_INCREMENT=new DoubleTag("pdf_forward_price_increment",9806);
    public static final StringTag PDF_PROBABILITIES=new StringTag("pdf_probabilities",9807);
    public static final IntTag PDF_MULTIPLIER=new IntTag("pdf_multiplier",9808);
    public static final StringTag PDF_MODIFICATION=new StringTag("pdf_modification",9809);
    public static final BooleanTag PDF_DELTA_NEUTRAL=new BooleanTag("pdf_delta_neutral",9810);
    public static final IntTag PDF_NUMBER_OF_LEGS=new IntTag("pdf_number_of_legs",9811);
    public static final IntTag PDF_PROBABILITY_BASIS=new IntTag("pdf_probability_basis",9812);
    public static final BooleanTag PDF_USE_UNDERLYING_LEG=new BooleanTag("pdf_use_underlying_leg",9813);
    public static final StringTag PDF_ROW_IDENTIFIER=new StringTag("pdf_row_identifier",9814);
    public static final StringTag PDF_ROW_CONTENT=new StringTag("pdf_row_content",9815);
    public static final StringTag PDF_SCANNER_TYPE=new StringTag("pdf_scanner_type",9816);
    public static final DoubleTag PDF_CUMULATIVE_PROBABILITY_START=new DoubleTag("pdf_cumulative_probability_start",9819);
    public static final StringTag SYMBOL_ENTERED=new StringTag("symbol_entered",9820);
    public static final StringTag PDF_UI_CAPABILITIES=new StringTag("pdf_ui_capabilities",9821);
    /**
     * Shares 9821 with PDF_UI_CAPABILITIES. Being declared later, this one is the registry entry.
     */
    public static final StringTag CONTRACT_RESEARCH_TYPE=new StringTag("contract_research_type", 9821);
    public static final IntTag BASE_HTML_FONT_SIZE=new IntTag("base_html_font_size",7998);
    public static final IntTag CONTRACT_RESEARCH_CAPABILITIES=new IntTag("contract_research_capabilities", 7039);

    public static final IntTag CHECK_MARGIN_MSG_VERSION=new IntTag("check_margin_msg_version",7029);
    public static final StringTag CHECK_MARGIN_AMOUNT=new StringTag("check_margin_amount",7030);
    public static final StringTag CHECK_MARGIN_EQUITY=new StringTag("check_margin_equity",7031);
    public static final StringTag CHECK_MARGIN_MARGIN=new StringTag("check_margin_margin",7032);
    public static final StringTag CHECK_MARGIN_MAINTENANCE=new StringTag("check_margin_maintenance",7033);
    public static final StringTag CHECK_MARGIN_ERROR=new StringTag("check_margin_error",7034);
    public static final StringTag CHECK_MARGIN_WARNING=new StringTag("check_margin_warning",7035);
    public static final StringTag CHECK_MARGIN_WARNING_2 = new StringTag("check_margin_warning", 7887);
    public static final StringTag CHECK_CONTRACT_CLARIFICATION_TEXT=new StringTag("check_contract_clarification_text",7773);

    /**
     * Deprecated but still built, so it registers under 7040 and lookupTag resolves that id to it.
     */
    @Deprecated
    public static final AddressTag PUSH_SERVER_ID=new AddressTag("push_server_id",7040);
    /**
     * SanitizedStringTag, so payload text is escaped by toUnicodeEscapes when built or parsed.
     * StudiesConverter reads this field's plain text through readFrom2.
     */
    public static final SanitizedStringTag JSON_PAYLOAD = new SanitizedStringTag("json_payload",8082);
    /**
     * SanitizedStringTag, escaped the same way as JSON_PAYLOAD.
     */
    public static final SanitizedStringTag CQE_JSON_PAYLOAD = new SanitizedStringTag("cqe_json_payload",8083);
    public static final StringTag JSON_SESSION_ID = new StringTag("json_session_id", 7721);
    public static final StringTag JSON_STRING = new StringTag("json_string",7045);
    /**
     * Flags 16 and a key of LEG_TO_BASE_TAG, mapped to SEC_TYPE.
     */
    public static final StringTag COMBO_LEG_TYPE=new StringTag("combo_leg_type", 7297,16);
    public static final IntTag VERSION_2=new IntTag("version", 7233);

    public static final StringTag GCM_REGISTRATION_ID=new StringTag("gcm_registration_id", 7046);
    public static final BooleanTag ADVANCED_PROMPT=new BooleanTag("advanced_prompt", 7048);
    public static final IntTag SHOWN=new IntTag("shown", 7055);
    public static final StringTag CLIENT_PORTFOLIO_CAPABILITIES=new StringTag("client_portfolio_capabilities", 7305);
    public static final IntTag DATA_TICKER=new IntTag("data ticker", 7262);
    public static final StringTag AUTH_TOKENS_NAME=new StringTag("auth_tokens_name", 7078);
    /**
     * LongTag, so the mask arrives as one 64-bit value.
     */
    public static final LongTag AUTH_PARAMS_BIT_MASK=new LongTag("auth_params_bit_mask",7079);
    public static final LongTag AUTH_KEEP_SESSION_TOKENS_BIT_MASK=new LongTag("auth_keep_session_tokens_bit_mask",7102);
    public static final StringTag AUTH_PARAMS_SHORT_TOKENS = new StringTag("auth_params_short_tokens",7922);

    public static final StringTag DELTA_GREEK=new StringTag("delta_greek",7308);
    public static final StringTag GAMMA_GREEK=new StringTag("gamma_greek",7309);
    public static final StringTag THETA_GREEK=new StringTag("theta_greek",7310);
    public static final StringTag VEGA_GREEK=new StringTag("vega_greek",7311);
    
    public static final AddressTag DEMO_EMAIL=new AddressTag("demo_email",7550);
    
    /**
     * IntTag, while POSITION, which it maps to in LEG_TO_BASE_TAG, is a StringTag, so the two
     * tags' values come in different FixTag classes.
     */
    public static final IntTag LEG_POSITION=new IntTag("leg_position",7234,16);
    public static final StringTag LEG_FORMATTED_POSITION=new StringTag("leg_formatted_position",7235,16);
    public static final StringTag LEG_CONTRACT_DESCRIPTION=new StringTag("leg_contract_description",7237,16);
    public static final StringTag LEG_SYMBOL=new StringTag("leg_symbol",7239,16);
    /**
     * Flags 16 like the leg constants, but not a key of LEG_TO_BASE_TAG.
     */
    public static final StringTag PARENT_COMBO_CONIDEX=new StringTag("parent_combo_conidex",7238,16);

    public static final IntTag PERCENT_AMOUNT=new IntTag("percent_amount",7600);
    public static final StringTag CLOSE_POSITION_SIDE=new StringTag("close_position_side",7601);
    public static final StringTag ALT_ORDER_TYPE=new StringTag("alt_order_type",7602);
    public static final StringTag PRICE_TYPE=new StringTag("price_type",7603);
    public static final DoubleTag PRICE_TYPE_OFFSET=new DoubleTag("price_type_offset", 7604);

    public static final StringTag PRIV_LABEL=new StringTag("priv_label", 8141);

    // Allocation Tags
    public static final CharTag ALLOCATION_TYPE = new CharTag("allocation_type", 7298);
    public static final StringTag ALLOWED_ALLOCATIONS = new StringTag("allowed_allocations", 7299);
    public static final StringTag ALLOC_IDS = new StringTag("alloc_ids", 7300);
    public static final StringTag ACCOUNT_CODE_LIST = new StringTag("account_code_list", 7301);
    public static final StringTag ORDER_CLEARING_ACCOUNT = new StringTag("order_clearing_account", 440);
    public static final StringTag ACCOUNT_CONFIGS = new StringTag("account_configs", 8251);
    
    /**
     * LongTag; empty text gives a null value.
     */
    public static final LongTag MANUAL_ORDER_TIME=new LongTag("manual_order_time", 7386);
    public static final BooleanTag HAS_MANUAL_ORDER_TIME_UI=new BooleanTag("has_manual_order_time_ui", 7388);
    public static final LongTag MANUAL_ORDER_CANCEL_TIME=new LongTag("manual_order_cancel_time", 7387);

    
    public static final StringTag ALLOWED_ALLOCATION_TYPES = new StringTag("allowed_allocation_types", 7302);
    public static final StringTag DESIRED_ALLOCATION = new StringTag("desired_allocation", 7303);
    public static final StringTag ACTUAL_ALLOCATION_PERCENTAGE = new StringTag("actual_allocation_percentage ", 7304);
    public static final CharTag ALLOCATION_METHOD=new CharTag("allocation_method", 7306);
    public static final DoubleTag ALLOCATION_PERCENTAGE=new DoubleTag("allocation_percentage", 7307);
    public static final StringTag DEFAULT_ALLOCATION_METHODS = new StringTag("default_allocation_methods", 7313);
    public static final StringTag PARENT_LEVEL_ALLOCATION_ID = new StringTag("parent_level_allocation_id", 7175);

    public static final StringTag DIVIDEND_AMOUNT = new StringTag("dividend_amount", 7610);
    public static final StringTag TOTAL_BENEFITS = new StringTag("total_benefits", 7080);
    public static final StringTag OPTIMAL_ACTION = new StringTag("optimal_action", 7081);
    public static final StringTag CALENDARS_DAYS_TO_LTD=new StringTag("calendars_days_to_ltd", 7242);
    public static final StringTag DIVIDEND_PROTECTED=new StringTag("dividend_protected", 7314);
    public static final StringTag MULTIPLIER=new StringTag("multiplier", 7538);
    public static final StringTag TRADING_CLASS=new StringTag("trading_class", 7539);
    public static final StringTag UNDERLYING_IDS = new StringTag("underlying_ids",7625);
    public static final BooleanTag ZERO_COMMISSION = new BooleanTag("zero_commission",7063);
    public static final IntTag DIRECTION = new IntTag("direction",7064);
    public static final StringTag LOG_SEVERITY = new StringTag("log severity", 7075);
    public static final StringTag LOG_COMPONENT = new StringTag("log component", 7076);
    public static final StringTag STRIKES = new StringTag("strikes", 7620);
    /** The strikes of every exchange in a strikes reply (contract.StrikesCommand); its id is a placeholder until the server's is known. */
    public static final StringTag ALL_STRIKES = new StringTag("all_strikes", 20790);
    public static final StringTag STANDARD_DEVIATION = new StringTag("standard deviation", 7621);
    public static final StringTag TIME_PERIOD_2 = new StringTag("time period", 7622);
    public static final StringTag TRADING_CLASS_2 = new StringTag("trading class", 7623);
    public static final StringTag EXPIRATION_TYPE = new StringTag("expiration type",7624);
    public static final DoubleTag IN_THE_MONEY = new DoubleTag("in the money", 7609);
    public static final StringTag ORDER_SUBTYPE = new StringTag("order_subtype",7172);
    public static final StringTag ALGO_ATTRIBS = new StringTag("algo_attribs",7173);
    public static final StringTag EDITABLE_FIELDS = new StringTag("editable_fields",7174);
    public static final StringTag FUT_UNDERLYINGS = new StringTag("fut_underlyings", 7626);
    public static final StringTag OE_ZIG_ZAG = new StringTag("oe_zig_zag", 7082);
    /**
     * Shares 7081 with OPTIMAL_ACTION and, being declared later, replaces it in the registry.
     */
    public static final StringTag EXERCISE_OPTIMAL_ACTION = new StringTag("exercise_optimal_action", 7081);

    public static final StringTag LINKS_CAPABILITY_FLAGS=new StringTag("links_capability_flags",7717);
    public static final StringTag SIZE_DISPLAY_FORMATTER=new StringTag("size_display_formatter",7179);
    public static final StringTag SIZE_DISPLAY_NAME=new StringTag("size_display_name",7180);
    public static final BooleanTag ENCRYPTION_DATA_FLAG = new BooleanTag("ENCRYPTION_DATA_FLAG", 8098);
    public static final StringTag TRADING_INELIGIBILITY_REASONS=new StringTag("trading_ineligibility_reasons",7183);
    public static final BooleanTag CAN_BE_TRADED=new BooleanTag("can_be_traded",7184);
    public static final StringTag CURRENCY = new StringTag("currency",7534);
    public static final StringTag CUSIP = new StringTag("cusip",7537);
    /**
     * CUSIP_2 reuses the name "cusip" at a different id, so both register.
     */
    public static final StringTag CUSIP_2 = new StringTag("cusip",7542);
    public static final StringTag SECTOR = new StringTag("sector", 7549);
    public static final StringTag ORGANIZATION_TYPE=new StringTag("organization_type",7704);
    public static final StringTag DEBT_CLASS=new StringTag("debt_class",7705);
    public static final StringTag BOND_RATING=new StringTag("bond_rating",7706);
    public static final StringTag STATE_CODE=new StringTag("state_code",7707);
    public static final StringTag BOND_TYPE=new StringTag("bond_type",7708);
    public static final StringTag ISIN=new StringTag("isin",7709);
    public static final StringTag BOND_FIXED_DATA=new StringTag("bond_fixed_data",7710);
    public static final StringTag COUPON_RATE=new StringTag("coupon_rate",7543);
    public static final StringTag LAST_TRADING_DATE=new StringTag("last_trading_date",7714);
    public static final StringTag ISSUE_DATE=new StringTag("issue_date",7715);
    public static final StringTag BOND_REPORT = new StringTag("bond_report",7182);
    public static final BooleanTag ALLOW_SELL_LONG = new BooleanTag("allow_sell_long",7545);

    public static final StringTag MUNI_COMPLIANCE = new StringTag("muni_compliance",7178);
    public static final StringTag MUNI_COMPLIANCE_STR = new StringTag("muni_compliance_str",6710);
    
    // position context data
    public static final BooleanTag CAN_CLOSE_POSITION=new BooleanTag("can_close_position",7194);
    public static final StringTag POSITION_CONTEXT=new StringTag("position_context",7191);
    public static final BooleanTag SHOW_POSITION_CONTEXT=new BooleanTag("show_position_context",7320);
    public static final BooleanTag NEGATIVE_CAPABLE=new BooleanTag("negative_capable",7367);

    public static final StringTag ASX_PRODUCT_DATA=new StringTag("asx_product_data",7777);

    public static final BooleanTag GDPR_ALLOWED=new BooleanTag("gdpr_allowed",7189);
    /**
     * RawStringTag, so requested account values are held by DescriptionTagWriter.
     */
    public static final RawStringTag REQUESTED_ACCT=new RawStringTag("requested_acct",7719);

    public static final StringTag FORMATTED_IN_THE_MONEY=new StringTag("formatted_in_the_money", 7722);
    public static final BooleanTag NO_ACCOUNT_CHANGE=new BooleanTag("no_account_change",7723);
    
    public static final StringTag SPREAD=new StringTag("spread", 7728);
    
    // Watchlist data
    public static final StringTag WATCHLIST_ACTION=new StringTag("watchlist_action",7187);
    /**
     * UpperStringTag, so watchlist names go through escapeNonAscii.
     */
    public static final StringTag WATCHLIST_NAME=new UpperStringTag("watchlist_name",7188);
    public static final StringTag WATCHLIST_HASH=new StringTag("watchlist_hash",7190);
    public static final StringTag WATCHLIST_ID=new StringTag("watchlist_id",7192);
    /**
     * LongTag, so watchlist flag bits arrive as one 64-bit value.
     */
    public static final LongTag WATCHLIST_FLAGS=new LongTag("watchlist_flags", 7193);

    public static final StringTag SNAPSHOT_SUB=new StringTag("snapshot_sub",9910);
    public static final BooleanTag BASE_VALUE_CONVERSION=new BooleanTag("base_value_conversion",7373);
    public static final IntTag CASH_POSITION_FLAG=new IntTag("cash_position_flag",7380);
    public static final IntTag QUANTITY_FRACTIONAL_RULE=new IntTag("quantity_fractional_rule",7315);
    public static final IntTag CASH_QUANTITY_INCREMENT=new IntTag("CASH_QUANTITY_INCREMENT",7406);
    /**
     * NumberTag, so the cash quantity keeps its raw text through FractionTag.
     */
    public static final NumberTag CASH_QUANTITY=new NumberTag("CASH_QUANTITY",7407);
    public static final BooleanTag HIDE_CASH_FOR_SELL=new BooleanTag("hide_cash_for_sell",7913);
    
    /**
     * NumberTag, like TOTAL_CASH_SIZE on the next line.
     */
    public static final NumberTag TOTAL_SIZE=new NumberTag("TOTAL_SIZE",7368);
    public static final NumberTag TOTAL_CASH_SIZE=new NumberTag("TOTAL_CASH_SIZE",7369);
    public static final IntTag PRICE_MAGNIFIER=new IntTag("price_magnifier",7318);


    public static final BooleanTag TAX_ELIGIBLE = new BooleanTag("tax_eligible", 7754);

    public static final BooleanTag FORCE_PARTITION=new BooleanTag("force_partition",6668);

    public static final LongTag ESTIMATED_TARGET_TIME=new LongTag("estimated_target_time",7339);
    public static final StringTag ESTIMATED_MIN_PRICE=new StringTag("estimated_min_price",7340);
    public static final StringTag ESTIMATED_MAX_PRICE=new StringTag("estimated_max_price",7341);
    public static final StringTag ESTIMATED_PRICE_PROB=new StringTag("estimated_price_prob",7342);
    public static final StringTag ESTIMATED_PRICE_PROB_TOOLTIP=new StringTag("estimated_price_prob_tooltip",7343);

    public static final StringTag CHILDREN_ORDER_IDS = new StringTag("children_order_ids", 8252);

    public static final BooleanTag EXIT_STRATEGY_TOOL_AVAILABILITY=new BooleanTag("exit_strategy_tool_availability",7346);

    public static final BooleanTag EST_PRICE_RANGE_AVAILABLE=new BooleanTag("est_price_range_available",7348);
    public static final BooleanTag CREATE_SINGLE_OCA_GROUP_ORDER = new BooleanTag("create_single_oca_group_order",7344);

    public static final StringTag AUTH_SESSION_TOKEN_NAME=new StringTag("auth_session_token_name",7356);

    public static final BooleanTag IS_LIQUIDATION_TRADE = new BooleanTag("is_liquidation_trade", 7365);
    public static final StringTag EXIT_STRATEGY_CHART_DESCRIPTION = new StringTag("exit_strategy_chart_description", 7364);

    public static final BooleanTag ALLOW_DUPLICATE_OPPOSITE = new BooleanTag("allow_duplicate_opposite", 7828);
    
    public static final BooleanTag IS_PHYSICAL_DELIVERY_CONTRACT = new BooleanTag("is_physical_delivery_contract", 7740);
    public static final BooleanTag SWAP_ALLOWED = new BooleanTag("swap_allowed",7742);
    public static final StringTag SWAP_SYMBOL = new StringTag("swap_symbol",7959);



    public static final DoubleTag CASH_QUANTITY_VALUE=new DoubleTag("cash_quantity_value",7382);
    public static final BooleanTag CONVERSION_ORDER=new BooleanTag("conversion_order",7383);

    public static final StringTag REUTERS2_CD_SECTIONS=new StringTag("reuters2_cd_sections",7312);
    public static final BooleanTag UNSUBSCRIBE_FLAG=new BooleanTag("unsubscribe_flag",7384);
    
    public static final BooleanTag IBOT_START_ACTION=new BooleanTag("ibot_start_action",7062);

    public static final StringTag FUND_CLASSIFICATION_DETAILS=new StringTag("fund_classification_details",7411);
    public static final StringTag FUND_TOTAL_NET_EXPENSE=new StringTag("fund_total_net_expense",7438);
    public static final StringTag LINK_ID = new StringTag("link_id",7492);

    public static final BooleanTag IMPACT_TRADE_ELIGABLE = new BooleanTag("impact_trade_eligable",7744);
    public static final StringTag MARGIN=new StringTag("margin",7764);

    public static final BooleanTag ALGO_ELIGIBLE=new BooleanTag("algo_eligible", 7729);
    public static final StringTag INCLUDE_ALGOS=new StringTag("include_algos", 7730);
    public static final BooleanTag ADD_DESCRIPTION=new BooleanTag("add_description", 7731);
    public static final BooleanTag ADD_PARAMS=new BooleanTag("add_params", 7732);
    public static final StringTag ALGO_STRATEGY=new StringTag("algo_strategy", 7733);
    public static final StringTag ALGO_STRATEGY_PARAMETERS=new StringTag("algo_strategy_parameters", 7734);

    public static final StringTag CCP_SESSION_ID = new StringTag("ccp_session_id", 8035);
    public static final StringTag EXTERNAL_POSITION_HOLDER = new StringTag("external_position_holder",7769,2);
    public static final StringTag DIRECTED_EXCHANGE = new StringTag("directed_exchange",7996,2);

    public static final StringTag CONTRACT_CLARIFICATION_TYPE=new StringTag("contract_clarification_type",7770,2);
    public static final StringTag CONTRACT_CLARIFICATION_ORIGIN=new StringTag("contract_clarification_origin", 7774);
    public static final LongTag CONTRACT_CLARIFICATION_LAST_TIMESTAMP=new LongTag("contract_clarification_last_timestamp", 7772);

    public static final StringTag SHORTABLE_SHARES = new StringTag("shortable_shares", 7636);
    public static final StringTag EXCHANGE_LOCATION_ICON= new StringTag("exchange_location_icon",7986,2);
    public static final StringTag ASSET_CLASS= new StringTag("asset_class",7987,2);
    public static final StringTag EXCHANGE_LOCATION= new StringTag("exchange_location",7988,2);
    public static final StringTag MARGIN_COMBINED = new StringTag("margin_combined", 7990);

    public static final StringTag QUOTE_INFO_AND_PERMISSIONS = new StringTag("quote_info_and_permissions",7991);

    public static final StringTag AVAILABLE_CASH_CURRENCY = new StringTag("available_cash_currency", 7780);
    public static final StringTag AVAILABLE_CASH_BALANCE = new StringTag("available_cash_balance", 7778);
    public static final BooleanTag AVAILABLE_CASH_ESTIMATED = new BooleanTag("available_cash_estimated", 7779);

    public static final StringTag PRICE_SCALE = new StringTag("price_scale",7765);
    public static final StringTag MINMOV = new StringTag("minmov",7766);
    public static final StringTag MINMOV2 = new StringTag("minmov2",7767);
    public static final StringTag IMPLIED_VOLATILITY = new StringTag("ImpliedVolatility", 7633);

    public static final StringTag CONTRACT_DETAILS4_SECTIONS = new StringTag("contract_details4_sections",7872);
    public static final StringTag OPTION_EXERCISE_SHORT_DESCRIPTION=new StringTag("option_exercise_short_description",7875);
    public static final StringTag OPTION_EXERCISE_EXPIRATION=new StringTag("option_exercise_expiration",7876);
    
    public static final StringTag PROFIT_PROBABILITY = new StringTag("profit_probability",7703);
    public static final StringTag MAX_LOSS = new StringTag("max_loss",7726);
    public static final StringTag BREAK_EVEN = new StringTag("break_even",7695);
    public static final StringTag MAX_RETURN = new StringTag("max_return",7694);
    public static final StringTag BREAK_EVEN_PERCENTAGE = new StringTag("break_even_percentage",7879);
    public static final StringTag BREAK_EVEN_SELL = new StringTag("break_even_sell",7880);
    public static final StringTag PROFIT_PROBABILITY_SELL = new StringTag("profit_probability_sell",7881);
    public static final StringTag BREAK_EVEN_PERCENTAGE_SELL = new StringTag("break_even_percentage_sell",7882);

    public static final BooleanTag IS_EVENT_TRADING = new BooleanTag("is_event_trading",7878);

    public static final BooleanTag FORCE_ORDER_PREVIEW = new BooleanTag("force_order_preview",7985);

    public static final StringTag MARKET_TRADING_HOUR_STATUS = new StringTag("market_trading_hour_status",7894);
    public static final IntTag EUCOSTS_STATS = new IntTag("eucosts_stats",7895);
    public static final IntTag EUCOSTS_TIMEOUT = new IntTag("eucosts_timeout",7896);

    public static final LongTag MARKET_TIME_TILL_CLOSE=new LongTag("market_time_till_close",7898);
    public static final LongTag MARKET_TIME_TILL_OPEN=new LongTag("market_time_till_open",7910);

    public static final BooleanTag ALLOW_IN_CONDITIONAL_ORDERS = new BooleanTag("allow_in_conditional_orders",7984);

    public static final BooleanTag CAN_SHOW_TAXLOTS = new BooleanTag("can_show_taxlots",7900);
    public static final StringTag CONIDEX_FLIPPED = new StringTag("conidex_flipped",7901);
    public static final BooleanTag US_OVERNIGHT_TRADING = new BooleanTag("us_overnight_trading",7902);
    public static final StringTag RELATED_POSITIONS_ALL_DATA = new StringTag("related_positions_all_data",7903);

    public static final StringTag RECURRING_INV_PRIMARY_ACC = new StringTag("recurring_inv_primary_acc",7911);
    public static final BooleanTag ALLOW_RECURRING_INV = new BooleanTag("allow_recurring_inv",7912);
    public static final BooleanTag IS_RECURRING_INV = new BooleanTag("is_recurring_inv",7915);
    public static final BooleanTag LIQ_REFERENCE_ID = new BooleanTag("liq_reference_id",7916);
    public static final BooleanTag RESTRICT_CHART = new BooleanTag("restrict_chart",7914);
    public static final BooleanTag OVERNIGHT_ELIGIBLE = new BooleanTag("overnight_eligible",7919);
    public static final StringTag CLOSE_TRADE_DATE = new StringTag("close_trade_date",7924);
    public static final BooleanTag WHATIF_WITH_PDF = new BooleanTag("whatif_with_pdf",7927);
    public static final BooleanTag HIDE_HEADER = new BooleanTag("hide_header",7941);

    public static final StringTag PARENT_LIPPER_ID = new StringTag("parent_lipper_id",7980);
    public static final StringTag FUND_EXCHANGE_TYPE = new StringTag("fund_exchange_type",7979);

    // Tags below carry ids chosen for this build where the protocol number is not known from the code:
    // a few take the standard FIX number of the same field, the rest a block of their own from 20001.
    public static final StringTag ACCESS_LABEL = new StringTag("access_label",20001);
    /**
     * Ids in this block rise with the alphabetical names, with gaps and a few reused ids. A new
     * constant needs an id that no registered constant holds, or it replaces that constant in the
     * registry.
     */
    public static final StringTag ACCOUNTS = new StringTag("accounts",20002);
    public static final StringTag ACCOUNT_ALIAS = new StringTag("account_alias",20003);
    public static final StringTag ACCOUNT_ALIAS_TAG = new StringTag("account_alias_tag",20004);
    public static final StringTag ACCOUNT_ALLOCATIONS = new StringTag("account_allocations",20005);
    public static final StringTag ACCOUNT_ALLOC_ID = new StringTag("account_alloc_id",20006);
    public static final StringTag ACCOUNT_CODE = new StringTag("account_code",20007);
    public static final StringTag ACCOUNT_CODES = new StringTag("account_codes",20008);
    public static final IntTag ACCOUNT_FLAG = new IntTag("account_flag",20009);
    public static final StringTag ACCOUNT_ID = new StringTag("account_id",20010);
    public static final StringTag ACCOUNT_ITEM_KEY = new StringTag("account_item_key",20011);
    public static final StringTag ACCOUNT_ITEM_NAME = new StringTag("account_item_name",20012);
    public static final StringTag ACCOUNT_LABELS = new StringTag("account_labels",20013);
    public static final BooleanTag ACCOUNT_LOOKUP = new BooleanTag("account_lookup",20014);
    public static final StringTag ACCOUNT_NOTE = new StringTag("account_note",20015);
    public static final StringTag ACCOUNT_NOTICE = new StringTag("account_notice",20016);
    public static final StringTag ACCOUNT_ROLE = new StringTag("account_role",20017);
    public static final StringTag ACCOUNT_SETTINGS = new StringTag("account_settings",20018);
    public static final StringTag ACCOUNT_TYPES = new StringTag("account_types",20019);
    public static final StringTag ACCOUNT_VALUES = new StringTag("account_values",20020);
    public static final StringTag ACCOUNT_VALUE_TAG = new StringTag("account_value_tag",20021);
    public static final StringTag ACTION = new StringTag("action",20022);
    public static final StringTag ACTIONS = new StringTag("actions",20023);
    /**
     * 20533 is also STORAGE_ACTION's id further down. That later constant replaces this one in the
     * registry.
     */
    public static final StringTag ACTION_ID = new StringTag("action_id",20533);
    public static final BooleanTag ACTIVATED = new BooleanTag("activated",20025);
    public static final BooleanTag ACTIVE = new BooleanTag("active",20026);
    public static final BooleanTag ACTIVE_TAG = new BooleanTag("active_tag",20027);
    public static final StringTag ADDITIONAL_DATA = new StringTag("additional_data",20028);
    public static final StringTag ADJUSTMENT = new StringTag("adjustment",20029);
    public static final StringTag ADJUSTMENT_DATA = new StringTag("adjustment_data",20030);
    public static final StringTag ADJUSTMENT_TYPE = new StringTag("adjustment_type",20031);
    public static final StringTag ALERT = new StringTag("alert",20032);
    /**
     * LongTag, so alert ids parse as 64-bit integers.
     */
    public static final LongTag ALERT_ID = new LongTag("alert_id",20033);
    public static final StringTag ALERT_STATUS = new StringTag("alert_status",20034);
    public static final StringTag ALGO_ATTRIBUTES = new StringTag("algo_attributes",20035);
    public static final StringTag ALGO_PRICE = new StringTag("algo_price",20036);
    public static final StringTag ALGO_STRATEGY_PARAMS = new StringTag("algo_strategy_params",20037);
    public static final StringTag ALIAS = new StringTag("alias",20038);
    public static final BooleanTag ALLOCATED = new BooleanTag("allocated",20039);
    public static final StringTag ALLOCATION_ID = new StringTag("allocation_id",20040);
    public static final StringTag ALLOCATION_MODE = new StringTag("allocation_mode",20041);
    public static final StringTag ALLOCATION_TYPES = new StringTag("allocation_types",20042);
    public static final CharTag ALLOCATION_TYPE_TAG = new CharTag("allocation_type_tag",20043);
    public static final StringTag ALLOWED_DUPLICATE_OPPOSITE = new StringTag("allowed_duplicate_opposite",20044);
    public static final StringTag ALTERNATE_ID = new StringTag("alternate_id",20045);
    public static final StringTag ALTERNATE_SYMBOL = new StringTag("alternate_symbol",20046);
    public static final StringTag ALT_IMPACT_EFFECTS = new StringTag("alt_impact_effects",20047);
    public static final StringTag ALT_IMPACT_FLAGS = new StringTag("alt_impact_flags",20048);
    public static final StringTag AMOUNTS = new StringTag("amounts",20049);
    public static final StringTag AMOUNT_LABEL = new StringTag("amount_label",20050);
    public static final StringTag ASK = new StringTag("ask",20051);
    public static final StringTag ASK_EXCHANGE = new StringTag("ask_exchange",20052);
    public static final StringTag ASK_PRICE_VALUE = new StringTag("ask_price_value",20053);
    public static final StringTag ASK_YIELD = new StringTag("ask_yield",20054);
    public static final StringTag ATTRIBUTES_TAG = new StringTag("attributes_tag",20055);
    public static final StringTag AUCTION_INFO = new StringTag("auction_info",20056);
    public static final StringTag AUTH_DATA_TAG = new StringTag("auth_data_tag",20057);
    public static final BooleanTag AUTO_ALLOCATED = new BooleanTag("auto_allocated",20058);
    public static final StringTag AVAIL_CHART_PERIODS = new StringTag("avail_chart_periods",20059);
    /**
     * Id 6, outside the 20000 block, is the standard FIX AvgPx number.
     */
    public static final StringTag AVG_PRICE = new StringTag("avg_price",6);
    public static final StringTag AVG_VOLUME = new StringTag("avg_volume",20060);
    public static final StringTag BALANCE = new StringTag("balance",20061);
    public static final StringTag BANK_ID = new StringTag("bank_id",20062);
    public static final StringTag BASE_CODE = new StringTag("base_code",20063);
    public static final StringTag BID = new StringTag("bid",20064);
    public static final StringTag BID_EXCHANGE = new StringTag("bid_exchange",20065);
    public static final StringTag BID_YIELD = new StringTag("bid_yield",20066);
    public static final StringTag BOARD_LOT = new StringTag("board_lot",20067);
    public static final BooleanTag BOLD = new BooleanTag("bold",20068);
    public static final StringTag BOND_ACCRUED_INTEREST = new StringTag("bond_accrued_interest",20069);
    public static final StringTag BOND_CALL_DATE = new StringTag("bond_call_date",20070);
    public static final StringTag BOND_CODE_TAG = new StringTag("bond_code_tag",20071);
    public static final StringTag BOND_COUPON = new StringTag("bond_coupon",20072);
    public static final StringTag BOND_CURRENT_YIELD = new StringTag("bond_current_yield",20073);
    public static final StringTag BOND_DATA_TAG = new StringTag("bond_data_tag",20074);
    public static final BooleanTag BOND_FILTER_FLAG_TAG = new BooleanTag("bond_filter_flag_tag",20075);
    public static final StringTag BOND_MATURITY = new StringTag("bond_maturity",20076);
    public static final StringTag BOND_NAME_TAG = new StringTag("bond_name_tag",20077);
    public static final StringTag BOND_PRINCIPAL = new StringTag("bond_principal",20078);
    public static final StringTag BOND_SPREAD = new StringTag("bond_spread",20079);
    public static final StringTag BOND_YIELD_TO_MATURITY = new StringTag("bond_yield_to_maturity",20080);
    public static final StringTag BOOKING_ENTITY = new StringTag("booking_entity",20081);
    public static final StringTag BOOKING_ID = new StringTag("booking_id",20082);
    public static final StringTag BORDER_COLOR_WIDTH = new StringTag("border_color_width",20083);
    public static final StringTag BULLETIN_ID = new StringTag("bulletin_id",20084);
    public static final BooleanTag BUSTED = new BooleanTag("busted",20085);
    /**
     * Base64Tag, so values decode into BytesTag.
     */
    public static final Base64Tag BYTE_TAG = new Base64Tag("byte_tag",20086);
    public static final StringTag CACHED_FLAGS = new StringTag("cached_flags",20087);
    public static final BooleanTag CALLABLE_TAG = new BooleanTag("callable_tag",20088);
    public static final StringTag CALL_PUT = new StringTag("call_put",20089);
    public static final BooleanTag CANNOT_CANCEL = new BooleanTag("cannot_cancel",20090);
    public static final StringTag CAPABILITIES = new StringTag("capabilities",20091);
    public static final StringTag CAPTURE_SOURCE = new StringTag("capture_source",20092);
    public static final BooleanTag CASH_QTY_ENABLED = new BooleanTag("cash_qty_enabled",20093);
    public static final StringTag CATEGORY_TAG = new StringTag("category_tag",20094);
    public static final StringTag CHANGE = new StringTag("change",20095);
    public static final StringTag CHART_PARAMS = new StringTag("chart_params",20096);
    public static final BooleanTag CHECKSUM_TAG = new BooleanTag("checksum_tag",10);
    public static final StringTag CLARIFICATION_ORIGIN = new StringTag("clarification_origin",20097);
    public static final StringTag CLARIFICATION_RESULT = new StringTag("clarification_result",20098);
    public static final StringTag CLARIFICATION_SYMBOL = new StringTag("clarification_symbol",20099);
    public static final LongTag CLARIFICATION_TIMESTAMP = new LongTag("clarification_timestamp",20100);
    public static final StringTag CLASS_CODE = new StringTag("class_code",20101);
    public static final StringTag CLEARING_FIRM = new StringTag("clearing_firm",20102);
    public static final StringTag CLIENT_ORDER_ID = new StringTag("client_order_id",20103);
    public static final StringTag CLOSE = new StringTag("close",20104);
    public static final StringTag CLOSE_TIME = new StringTag("close_time",20105);
    public static final StringTag CLOSING_AUCTION_PRICE = new StringTag("closing_auction_price",20106);
    public static final StringTag CODE = new StringTag("code",20107);
    public static final StringTag COMBO_KEY = new StringTag("combo_key",20108);
    public static final StringTag COMMENT = new StringTag("comment",20109);
    public static final StringTag COMMISSION_CURRENCY = new StringTag("commission_currency",20110);
    public static final StringTag COMPANY = new StringTag("company",20111);
    public static final BooleanTag CONFIRM_TAG = new BooleanTag("confirm_tag",20112);
    /**
     * CONID_EX holds 20113 only until EXECUTION_MARKET registers the same id later in the file.
     */
    public static final StringTag CONID_EX = new StringTag("conid_ex",20113);
    public static final StringTag CONID_TAG = new StringTag("conid_tag",20114);
    public static final StringTag CONTRACT_CHANGE = new StringTag("contract_change",20115);
    public static final StringTag CONTRACT_DESCRIPTION = new StringTag("contract_description",20116);
    public static final IntTag CONTRACT_ID = new IntTag("contract_id",20117);
    public static final StringTag CONTRACT_INFO_TAG = new StringTag("contract_info_tag",20118);
    public static final BooleanTag CONVERTIBLE_TAG = new BooleanTag("convertible_tag",20119);
    public static final StringTag COST_REPORT = new StringTag("cost_report",20120);
    public static final StringTag COST_REPORT_DATA = new StringTag("cost_report_data",20121);
    public static final StringTag COUNTERPARTY = new StringTag("counterparty",20122);
    public static final StringTag COUNTERPARTY_ID = new StringTag("counterparty_id",20123);
    public static final StringTag COUNTRY = new StringTag("country",20124);
    public static final StringTag COUNTRY_CODE = new StringTag("country_code",20125);
    public static final StringTag COUPON_TAG = new StringTag("coupon_tag",20126);
    public static final StringTag CREDIT_RATING = new StringTag("credit_rating",20127);
    /**
     * NumberTag, held by FractionTag.
     */
    public static final NumberTag CUM_FILL_VALUE = new NumberTag("cum_fill_value",20128);
    public static final StringTag CURRENCY_PAIR = new StringTag("currency_pair",20129);
    public static final StringTag CUSTOM_TAG = new StringTag("custom_tag",20130);
    public static final StringTag DEAL_TYPE = new StringTag("deal_type",20131);
    public static final IntTag DECIMAL_PLACES = new IntTag("decimal_places",20132);
    public static final DoubleTag DECIMAL_VALUE = new DoubleTag("decimal_value",20133);
    public static final StringTag DECISION_MAKERS = new StringTag("decision_makers",20134);
    public static final BooleanTag DEFAULT_SET_BY_SERVER = new BooleanTag("default_set_by_server",20135);
    public static final StringTag DELAYED = new StringTag("delayed",20136);
    public static final BooleanTag DERIVED_FLAG = new BooleanTag("derived_flag",20137);
    public static final StringTag DESCRIPTION = new StringTag("description",20138);
    public static final StringTag DESCRIPTION1 = new StringTag("description1",20139);
    public static final StringTag DESCRIPTION2 = new StringTag("description2",20140);
    public static final StringTag DESCRIPTION3 = new StringTag("description3",20141);
    public static final StringTag DESCRIPTION3_TEXT = new StringTag("description3_text",20142);
    public static final StringTag DESCRIPTION4 = new StringTag("description4",20143);
    public static final StringTag DESCRIPTION4_TEXT = new StringTag("description4_text",20144);
    public static final StringTag DESCRIPTION_TAG = new StringTag("description_tag",20145);
    public static final BooleanTag DETAILS_FLAG = new BooleanTag("details_flag",20146);
    public static final StringTag DETAIL_TEXT = new StringTag("detail_text",20147);
    public static final StringTag DEVICE_SET_TAG = new StringTag("device_set_tag",20148);
    public static final StringTag DISCONNECT_TAG = new StringTag("disconnect_tag",20149);
    public static final DoubleTag DISPLAY = new DoubleTag("display",20150);
    public static final StringTag DISPLAY_NAME = new StringTag("display_name",20151);
    public static final StringTag DISPLAY_NAME_TAG = new StringTag("display_name_tag",20152);
    public static final IntTag DISPLAY_PRECISION = new IntTag("display_precision",20153);
    public static final StringTag DISPLAY_SYMBOL = new StringTag("display_symbol",20154);
    public static final StringTag DIVIDEND_ADJUSTMENT = new StringTag("dividend_adjustment",20155);
    public static final StringTag DIVIDEND_DATE = new StringTag("dividend_date",20156);
    public static final BooleanTag DPR_FLAG = new BooleanTag("dpr_flag",20157);
    public static final StringTag DUAL_CURRENCY = new StringTag("dual_currency",20158);
    public static final StringTag EARNINGS_PER_SHARE = new StringTag("earnings_per_share",20159);
    public static final StringTag ENCODED_PAYLOAD = new StringTag("encoded_payload",20160);
    /**
     * LongTag, like START_DATE, so dates arrive as 64-bit integers.
     */
    public static final LongTag END_DATE = new LongTag("end_date",20161);
    public static final BooleanTag END_MARKER = new BooleanTag("end_marker",20162);
    public static final StringTag ENTRY_KEY = new StringTag("entry_key",20163);
    public static final StringTag EQUITIES = new StringTag("equities",20164);
    public static final StringTag ERROR = new StringTag("error",20165);
    public static final StringTag ERROR_TAG = new StringTag("error_tag",20166);
    public static final StringTag ERROR_TEXT = new StringTag("error_text",20167);
    public static final StringTag ESTIMATED_CHANGE = new StringTag("estimated_change",20168);
    public static final StringTag ESTIMATED_PRICE = new StringTag("estimated_price",20169);
    public static final StringTag EST_MAX_PRICE = new StringTag("est_max_price",20170);
    public static final StringTag EST_MIN_PRICE = new StringTag("est_min_price",20171);
    public static final StringTag EVENT_DATE = new StringTag("event_date",20172);
    public static final StringTag EVENT_DESCRIPTION = new StringTag("event_description",20173);
    public static final StringTag EVENT_SOURCE = new StringTag("event_source",20174);
    public static final BooleanTag EVENT_TRADING = new BooleanTag("event_trading",20175);
    public static final StringTag EVENT_TYPE = new StringTag("event_type",20176);
    public static final StringTag EXCHANGES = new StringTag("exchanges",20177);
    public static final StringTag EXCHANGE_CONIDEX = new StringTag("exchange_conidex",20178);
    public static final StringTag EXCHANGE_LIST = new StringTag("exchange_list",20179);
    public static final StringTag EXCHANGE_TAG = new StringTag("exchange_tag",20180);
    /**
     * Being declared after CONID_EX, this constant is what lookupTag(20113) returns.
     */
    public static final StringTag EXECUTION_MARKET = new StringTag("execution_market",20113); // the trade's contract key: CONID_EX's tag, which the trade lookup (TradeField) reads
    public static final StringTag EXECUTION_VENUE = new StringTag("execution_venue",20182);
    public static final StringTag EXIT_STRATEGY_AVAILABILITY_TOOL = new StringTag("exit_strategy_availability_tool",20183);
    public static final LongTag EXPIRATION_TIME = new LongTag("expiration_time",20184);
    public static final StringTag EXPIRY = new StringTag("expiry",20185);
    public static final StringTag EXPIRY_TAG = new StringTag("expiry_tag",20186);
    public static final StringTag EXTRA = new StringTag("extra",20187);
    public static final StringTag EXTRA_FLAG = new StringTag("extra_flag",20188);
    public static final IntTag EXTRA_FLAGS_TAG = new IntTag("extra_flags_tag",20189);
    public static final StringTag EXTRA_INFO = new StringTag("extra_info",20190);
    public static final StringTag EXTRA_VALUE = new StringTag("extra_value",20191);
    public static final StringTag EX_DIVIDEND_DATE = new StringTag("ex_dividend_date",20192);
    public static final NumberTag FACTOR = new NumberTag("factor",20193);
    public static final BooleanTag FALLBACK_FLAG_PARSER = new BooleanTag("fallback_flag_parser",20194);
    public static final StringTag FALLBACK_SYMBOL = new StringTag("fallback_symbol",20195);
    public static final BooleanTag FAVORITE = new BooleanTag("favorite",20196);
    public static final DoubleTag FEE = new DoubleTag("fee",20197);
    public static final StringTag FIELDS = new StringTag("fields",20198);
    public static final StringTag FIELD_381 = new StringTag("field_381",20199);
    public static final StringTag FIELD_BITS = new StringTag("field_bits",20200);
    public static final StringTag FIELD_SET_TAG = new StringTag("field_set_tag",20201);
    public static final StringTag FIELD_VALUES = new StringTag("field_values",20202);
    public static final StringTag FILL_PATHS = new StringTag("fill_paths",20203);
    public static final StringTag FILTERS = new StringTag("filters",20204);
    public static final StringTag FILTERS_JSON_TAG = new StringTag("filters_json_tag",20205);
    public static final StringTag FILTER_STRING_TAG = new StringTag("filter_string_tag",20206);
    public static final StringTag FINANCIAL_UNIT = new StringTag("financial_unit",20207);
    public static final StringTag FIRM = new StringTag("firm",20208);
    public static final StringTag FIRST_EXCHANGES = new StringTag("first_exchanges",20209);
    public static final BooleanTag FIRST_FLAG = new BooleanTag("first_flag",20210);
    public static final StringTag FIRST_TAG = new StringTag("first_tag",20211);
    public static final BooleanTag FLAGGED = new BooleanTag("flagged",20212);
    public static final BooleanTag FLAGGED_TAG = new BooleanTag("flagged_tag",20213);
    public static final BooleanTag FLAG_TAG = new BooleanTag("flag_tag",20214);
    public static final BooleanTag FLOATING_TAG = new BooleanTag("floating_tag",20215);
    public static final BooleanTag FORCE_FLAG_TAG = new BooleanTag("force_flag_tag",20216);
    public static final StringTag FORCE_MESSAGE_TAG = new StringTag("force_message_tag",20217);
    public static final StringTag FORMATTED_VALUE = new StringTag("formatted_value",20218);
    public static final BooleanTag FRACTIONAL_AMOUNT_ALLOWED = new BooleanTag("fractional_amount_allowed",20219);
    public static final BooleanTag FRACTIONAL_SIZES_ALLOWED = new BooleanTag("fractional_sizes_allowed",20220);
    public static final BooleanTag FRACTIONAL_SUPPORTED = new BooleanTag("fractional_supported",20221);
    public static final StringTag FULL_ACTION_NAME = new StringTag("full_action_name",20222);
    public static final StringTag FULL_NAME = new StringTag("full_name",20223);
    public static final BooleanTag FULL_REFRESH = new BooleanTag("full_refresh",20224);
    public static final StringTag FUNDAMENTALS = new StringTag("fundamentals",20225);
    public static final StringTag GROUP = new StringTag("group",20226);
    public static final StringTag GROUP_ITEM = new StringTag("group_item",20227);
    public static final StringTag GROUP_NAME = new StringTag("group_name",20228);
    public static final StringTag GROUP_START = new StringTag("group_start",20229);
    public static final StringTag GROUP_START_TAG = new StringTag("group_start_tag",20230);
    public static final StringTag GROUP_TAG = new StringTag("group_tag",20231);
    public static final BooleanTag HALTED = new BooleanTag("halted",20232);
    public static final LongTag HALTED_CONTRACT = new LongTag("halted_contract",20233);
    public static final BooleanTag HALTED_TAG = new BooleanTag("halted_tag",20234);
    public static final StringTag HASH = new StringTag("hash",20235);
    public static final StringTag HEADER_VALUE = new StringTag("header_value",20236);
    public static final IntTag HEARTBEAT_TOLERANCE = new IntTag("heartbeat_tolerance",20237);
    public static final StringTag HIDDEN_TAG = new StringTag("hidden_tag",20238);
    public static final StringTag HISTORICAL_VOLATILITY = new StringTag("historical_volatility",20239);
    public static final StringTag HOLDINGS = new StringTag("holdings",20240);
    public static final StringTag HOLIDAY_DATE = new StringTag("holiday_date",20241);
    public static final StringTag HOST = new StringTag("host",20242);
    public static final StringTag IDENTIFIER = new StringTag("identifier",20243);
    public static final StringTag ID_TAG = new StringTag("id_tag",20244);
    public static final StringTag IMBALANCE = new StringTag("imbalance",20245);
    public static final StringTag IMPACT = new StringTag("impact",20246);
    public static final StringTag IMPACT_DESCRIPTION = new StringTag("impact_description",20247);
    public static final StringTag IMPACT_EFFECTS = new StringTag("impact_effects",20248);
    public static final IntTag INCREMENT = new IntTag("increment",20249);
    public static final StringTag INCREMENT_RULE = new StringTag("increment_rule",20250);
    public static final StringTag INFO = new StringTag("info",20251);
    public static final StringTag INITIAL_MARGIN = new StringTag("initial_margin",20252);
    public static final StringTag INSTRUMENT = new StringTag("instrument",20253);
    public static final DoubleTag INTEREST_RATE = new DoubleTag("interest_rate",20254);
    public static final StringTag INTEREST_RATE_TEXT = new StringTag("interest_rate_text",20255);
    public static final IntTag INT_VALUE = new IntTag("int_value",20256);
    public static final StringTag ISSUER_LIST_TAG = new StringTag("issuer_list_tag",20257);
    public static final StringTag ISSUER_TAG = new StringTag("issuer_tag",20258);
    public static final StringTag ITALIC = new StringTag("italic",20259);
    public static final StringTag KEY_TAG = new StringTag("key_tag",20260);
    public static final StringTag LABEL = new StringTag("label",20261);
    public static final StringTag LABEL_FONT = new StringTag("label_font",20262);
    public static final StringTag LABEL_KEY = new StringTag("label_key",20263);
    public static final StringTag LABEL_TEXT = new StringTag("label_text",20264);
    public static final StringTag LAST = new StringTag("last",20265);
    public static final StringTag LAST_CHANGE = new StringTag("last_change",20266);
    public static final StringTag LAST_EXCHANGE = new StringTag("last_exchange",20267);
    public static final IntTag LAST_PRICE_VALUE = new IntTag("last_price_value",20268);
    public static final StringTag LAST_SIZE = new StringTag("last_size",20269);
    public static final StringTag LAST_TRADE_TIME = new StringTag("last_trade_time",20270);
    public static final StringTag LAST_VALUE = new StringTag("last_value",20271);
    public static final StringTag LEFT_TOP_MARGINS = new StringTag("left_top_margins",20272);
    public static final StringTag LEGACY_VALUE = new StringTag("legacy_value",20273);
    public static final StringTag LEGS = new StringTag("legs",20274);
    public static final StringTag LEG_CONTRACTS = new StringTag("leg_contracts",20275);
    public static final StringTag LEG_ID = new StringTag("leg_id",20276);
    public static final StringTag LIMIT = new StringTag("limit",20277);
    public static final StringTag LINE_PATHS = new StringTag("line_paths",20278);
    public static final StringTag LINK = new StringTag("link",20279);
    public static final StringTag LINKED_CONID = new StringTag("linked_conid",20280);
    public static final StringTag LINKED_KEY = new StringTag("linked_key",20281);
    public static final StringTag LINK_PROPERTIES = new StringTag("link_properties",20282);
    public static final StringTag LINK_SUBTYPE = new StringTag("link_subtype",20283);
    public static final StringTag LINK_TITLE = new StringTag("link_title",20284);
    public static final StringTag LINK_URL = new StringTag("link_url",20285);
    public static final BooleanTag LIQUID = new BooleanTag("liquid",20286);
    public static final StringTag LIQUID_HOURS = new StringTag("liquid_hours",20287);
    public static final StringTag LISTING_DATE_TAG = new StringTag("listing_date_tag",20288);
    public static final DoubleTag LMT_PRICE_OFFSET = new DoubleTag("lmt_price_offset",20289);
    public static final StringTag LOCAL_SYMBOL = new StringTag("local_symbol",20290);
    public static final StringTag LOCAL_SYMBOL_TAG = new StringTag("local_symbol_tag",20291);
    public static final StringTag LOCATION_CODE = new StringTag("location_code",20292);
    public static final BooleanTag LOCKED = new BooleanTag("locked",20293);
    public static final LongTag LOCK_FLAGS = new LongTag("lock_flags",20294);
    public static final StringTag LOGIC_BIND = new StringTag("logic_bind",20295);
    public static final StringTag LOGIN_ALIAS_TAG = new StringTag("login_alias_tag",20296);
    public static final StringTag LOGIN_ID_TAG = new StringTag("login_id_tag",20297);
    public static final LongTag LONG_TAG_PRIMARY = new LongTag("long_tag_primary",20298);
    public static final LongTag LONG_TAG_SECONDARY = new LongTag("long_tag_secondary",20299);
    public static final StringTag LOT_SIZE = new StringTag("lot_size",20300);
    public static final StringTag MAINTENANCES = new StringTag("maintenances",20301);
    public static final StringTag MAINTENANCE_MARGIN = new StringTag("maintenance_margin",20302);
    public static final BooleanTag MANUAL = new BooleanTag("manual",20303);
    public static final StringTag MARGINS = new StringTag("margins",20304);
    public static final StringTag MARGIN_CHANGE = new StringTag("margin_change",20305);
    public static final StringTag MARGIN_INFO = new StringTag("margin_info",20306);
    public static final StringTag MARGIN_REQUIREMENT = new StringTag("margin_requirement",20307);
    public static final StringTag MARKET = new StringTag("market",20308);
    public static final StringTag MARKET_CAP = new StringTag("market_cap",20309);
    public static final StringTag MARKET_CODE_TAG = new StringTag("market_code_tag",20310);
    public static final StringTag MARKET_DATA = new StringTag("market_data",20311);
    public static final StringTag MARKET_DATA_TYPE = new StringTag("market_data_type",20312);
    public static final StringTag MARKET_OPEN_STATUS = new StringTag("market_open_status",20313);
    public static final StringTag MARKET_STATE = new StringTag("market_state",20314);
    public static final StringTag MATURITY_TAG = new StringTag("maturity_tag",20315);
    public static final IntTag MAX_RESULTS = new IntTag("max_results",20316);
    public static final StringTag MESSAGE = new StringTag("message",20317);
    public static final StringTag MESSAGE_SEPARATOR_TAG = new StringTag("message_separator_tag",20318);
    public static final StringTag MESSAGE_SUBTYPE = new StringTag("message_subtype",20319);
    public static final StringTag MESSAGE_SYMBOL = new StringTag("message_symbol",20320);
    public static final StringTag MFUND_BUY_LEG_CONIDEX = new StringTag("mfund_buy_leg_conidex",20321);
    public static final StringTag MFUND_BUY_LEG_SYMBOL = new StringTag("mfund_buy_leg_symbol",20322);
    public static final StringTag MINIMUM_SIZE = new StringTag("minimum_size",20323);
    public static final StringTag MIN_TICK = new StringTag("min_tick",20324);
    public static final StringTag MODEL_ACCOUNTS = new StringTag("model_accounts",20325);
    public static final BooleanTag MODE_FLAG = new BooleanTag("mode_flag",20326);
    public static final IntTag MODE_ID = new IntTag("mode_id",20327);
    public static final StringTag MODULE = new StringTag("module",20328);
    public static final StringTag MSG_ID = new StringTag("msg_id",20329);
    /**
     * Id 35 is the standard FIX MsgType number. lookupTag returns null for 35 before consulting
     * the registry, so this constant, though registered, is reached only directly.
     */
    public static final StringTag MSG_TYPE = new StringTag("msg_type",35);
    public static final StringTag MTA_BASE_CURRENCY_VALUE = new StringTag("mta_base_currency_value",20330);
    public static final StringTag MTA_DEFAULTS = new StringTag("mta_defaults",20331);
    public static final StringTag MTA_TIMEZONES = new StringTag("mta_timezones",20332);
    public static final StringTag NAME_TAG = new StringTag("name_tag",20333);
    public static final BooleanTag NEGATED_FLAG = new BooleanTag("negated_flag",20334);
    public static final StringTag NET_CHANGE = new StringTag("net_change",20335);
    public static final StringTag NEWS_COUNT = new StringTag("news_count",20336);
    public static final StringTag NEWS_HEADLINE = new StringTag("news_headline",148);
    public static final StringTag NEWS_ID = new StringTag("news_id",20337);
    public static final StringTag NEWS_SOURCE = new StringTag("news_source",20338);
    public static final StringTag NEWS_TIME = new StringTag("news_time",20339);
    public static final StringTag NOTE = new StringTag("note",20340);
    public static final StringTag NOTES = new StringTag("notes",20341);
    public static final StringTag NOTICE_TAG = new StringTag("notice_tag",20342);
    public static final StringTag NOTIFY_DESTINATION = new StringTag("notify_destination",20343);
    public static final IntTag NOTIFY_TYPE = new IntTag("notify_type",20344);
    public static final BooleanTag NOT_EDITABLE = new BooleanTag("not_editable",20345);
    public static final DoubleTag OFFSET_AMT = new DoubleTag("offset_amt",20346);
    public static final StringTag OI_ORDER_ACTION = new StringTag("oi_order_action",20347);
    public static final StringTag OPEN = new StringTag("open",20348);
    public static final StringTag OPEN_STATE = new StringTag("open_state",20349);
    public static final StringTag OPEN_TIME = new StringTag("open_time",20350);
    public static final StringTag OPERATOR = new StringTag("operator",20351);
    public static final BooleanTag OPTIONAL_FLAG = new BooleanTag("optional_flag",20352);
    public static final BooleanTag OPTIONS_AVAILABLE = new BooleanTag("options_available",20353);
    public static final StringTag OPTION_VOLUME = new StringTag("option_volume",20354);
    public static final StringTag ORDER_ACCOUNT = new StringTag("order_account",20355);
    public static final StringTag ORDER_ACTION = new StringTag("order_action",20356);
    public static final StringTag ORDER_ACTION_TEXT = new StringTag("order_action_text",20357);
    public static final BooleanTag ORDER_ACTIVE = new BooleanTag("order_active",20358);
    public static final StringTag ORDER_CURRENCY = new StringTag("order_currency",20359);
    public static final StringTag ORDER_DETAILS_LONG = new StringTag("order_details_long",20360);
    public static final StringTag ORDER_DETAILS_SHORT = new StringTag("order_details_short",20361);
    public static final StringTag ORDER_INFO = new StringTag("order_info",20362);
    public static final StringTag ORDER_MESSAGE = new StringTag("order_message",20363);
    public static final StringTag ORDER_MULTIPLIER = new StringTag("order_multiplier",20364);
    /**
     * IntTag at 38, so a quantity must be a whole number: "100" parses, and "100.5" throws
     * NumberFormatException.
     */
    public static final IntTag ORDER_QUANTITY = new IntTag("order_quantity",38);
    public static final StringTag ORDER_SIDE = new StringTag("order_side",20365);
    public static final NumberTag ORDER_SIZE = new NumberTag("order_size",20366);
    public static final StringTag ORDER_TYPES = new StringTag("order_types",20367);
    public static final StringTag ORD_STATUS = new StringTag("ord_status",39);
    public static final StringTag ORD_STATUS_DESCRIPTION = new StringTag("ord_status_description",20368);
    public static final BooleanTag OVERNIGHT = new BooleanTag("overnight",20369);
    public static final StringTag OWNER = new StringTag("owner",20371);
    public static final StringTag PAGE_CONTENT = new StringTag("page_content",20372);
    public static final IntTag PAGE_EXTRA = new IntTag("page_extra",20373);
    public static final LongTag PAGE_FLAGS = new LongTag("page_flags",20374);
    public static final IntTag PAGE_ID = new IntTag("page_id",20375);
    public static final StringTag PAGE_NAME = new StringTag("page_name",20376);
    public static final BooleanTag PAPER = new BooleanTag("paper",20377);
    public static final StringTag PARAM_TAG = new StringTag("param_tag",20378);
    public static final StringTag PARENT_ALLOCATION_ID = new StringTag("parent_allocation_id",20379);
    public static final StringTag PARENT_ID = new StringTag("parent_id",20380);
    public static final StringTag PARSED_CODES = new StringTag("parsed_codes",20381);
    public static final BooleanTag PARTIAL = new BooleanTag("partial",20382);
    public static final IntTag PARTITION_ID = new IntTag("partition_id",20383);
    public static final IntTag PARTITION_TAG_DESC = new IntTag("partition_tag_desc",20384);
    public static final StringTag PAXOS_NAME = new StringTag("paxos_name",20385);
    public static final StringTag PAXOS_SYMBOL = new StringTag("paxos_symbol",20386);
    public static final StringTag PAYLOAD = new StringTag("payload",20387);
    public static final StringTag PAY_DATE = new StringTag("pay_date",20388);
    public static final BooleanTag PENDING_FLAG = new BooleanTag("pending_flag",20389);
    public static final IntTag PERIOD = new IntTag("period",20390);
    public static final BooleanTag PERPETUAL_TAG = new BooleanTag("perpetual_tag",20391);
    public static final StringTag PE_RATIO = new StringTag("pe_ratio",20392);
    public static final StringTag PHONE_NUMBER = new StringTag("phone_number",20393);
    public static final StringTag PLAY_AUDIO = new StringTag("play_audio",20394);
    public static final StringTag PNL_TEXT = new StringTag("pnl_text",20395);
    public static final StringTag PORTFOLIO_UPDATE = new StringTag("portfolio_update",20396);
    public static final StringTag POSITIONS = new StringTag("positions",20397);
    public static final BooleanTag POSITION_EFFECT = new BooleanTag("position_effect",20398);
    public static final StringTag POSITION_EXCHANGE = new StringTag("position_exchange",20399);
    public static final StringTag POSITION_SYMBOL = new StringTag("position_symbol",20400);
    public static final StringTag POSITION_TAG_DESC = new StringTag("position_tag_desc",20401);
    public static final StringTag POSITION_TYPE = new StringTag("position_type",20402);
    public static final IntTag PRECISION = new IntTag("precision",20403);
    public static final IntTag PRECISION_TAG = new IntTag("precision_tag",20404);
    public static final StringTag PREFIX = new StringTag("prefix",20405);
    public static final StringTag PREVIEW_JSON = new StringTag("preview_json",20406);
    public static final StringTag PREVIEW_MODE = new StringTag("preview_mode",20407);
    public static final BooleanTag PREVIEW_OK = new BooleanTag("preview_ok",20408);
    public static final StringTag PREVIEW_TYPE = new StringTag("preview_type",20409);
    public static final StringTag PRICE_CLAMPED = new StringTag("price_clamped",20410);
    public static final StringTag PRICE_DECIMALS = new StringTag("price_decimals",20411);
    public static final StringTag PRICE_INCREMENT_LABELS = new StringTag("price_increment_labels",20412);
    public static final StringTag PRICE_INCREMENT_LIST = new StringTag("price_increment_list",20413);
    public static final StringTag PRICE_LABEL = new StringTag("price_label",20414);
    public static final IntTag PRICE_PRECISION = new IntTag("price_precision",20415);
    public static final StringTag PRICE_THRESHOLDS = new StringTag("price_thresholds",20416);
    public static final StringTag PRICE_TICK = new StringTag("price_tick",20417);
    public static final IntTag PRICE_TOLERANCE = new IntTag("price_tolerance",20418);
    public static final StringTag PRIMARY_ACCOUNT = new StringTag("primary_account",20419);
    public static final IntTag PRIMARY_CODE = new IntTag("primary_code",20420);
    public static final StringTag PRIMARY_EXCHANGE = new StringTag("primary_exchange",20421);
    public static final IntTag PRIORITY = new IntTag("priority",20422);
    public static final IntTag PRIORITY_TAG = new IntTag("priority_tag",20423);
    public static final StringTag PRIOR_CLOSE = new StringTag("prior_close",20424);
    public static final StringTag PROBABILITY = new StringTag("probability",20425);
    public static final StringTag PROBABILITY_BASIS = new StringTag("probability_basis",20426);
    public static final StringTag PROBABILITY_LABEL = new StringTag("probability_label",20427);
    public static final StringTag PRODUCT_CATEGORY = new StringTag("product_category",20428);
    public static final StringTag PRODUCT_CATEGORY_TAG = new StringTag("product_category_tag",20429);
    public static final StringTag PRODUCT_CLASS_TAG = new StringTag("product_class_tag",20430);
    public static final StringTag PRODUCT_GROUP_TAG = new StringTag("product_group_tag",20431);
    public static final StringTag PRODUCT_JSON_TAG = new StringTag("product_json_tag",20432);
    public static final StringTag PRODUCT_SUBTYPE_TAG = new StringTag("product_subtype_tag",20433);
    public static final StringTag PRODUCT_TYPE = new StringTag("product_type",20434);
    public static final StringTag PRODUCT_TYPE_TAG = new StringTag("product_type_tag",20435);
    public static final StringTag PROSPECTUS_TAG = new StringTag("prospectus_tag",20436);
    /**
     * DoubleTag, so fractional quantities parse here, unlike ORDER_QUANTITY.
     */
    public static final DoubleTag QUANTITY = new DoubleTag("quantity",20437);
    public static final StringTag QUANTITY_TEXT = new StringTag("quantity_text",20438);
    public static final StringTag QUERY = new StringTag("query",20439);
    public static final IntTag QUERY_INDEX = new IntTag("query_index",20440);
    public static final StringTag QUERY_SOURCE = new StringTag("query_source",20441);
    public static final NumberTag RANK = new NumberTag("rank",20442);
    public static final StringTag RATIO = new StringTag("ratio",20443);
    public static final StringTag RATIOS = new StringTag("ratios",20444);
    public static final StringTag RAW_VALUE = new StringTag("raw_value",20445);
    public static final BooleanTag REAL_TIME = new BooleanTag("real_time",20446);
    public static final StringTag REASON = new StringTag("reason",20447);
    public static final StringTag REBATE_RATE = new StringTag("rebate_rate",20448);
    public static final StringTag RECORD_DATE = new StringTag("record_date",20449);
    public static final StringTag RECORD_VALUE = new StringTag("record_value",20450);
    public static final StringTag REDEMPTION_TAG = new StringTag("redemption_tag",20451);
    public static final StringTag REFERENCE_ID = new StringTag("reference_id",20452);
    public static final StringTag REGION = new StringTag("region",20453);
    public static final StringTag REGION_TAG = new StringTag("region_tag",20454);
    public static final StringTag REGULATORY_IMBALANCE = new StringTag("regulatory_imbalance",20455);
    public static final StringTag REGULATORY_NOTICE = new StringTag("regulatory_notice",20456);
    public static final BooleanTag REJECTED_FLAG = new BooleanTag("rejected_flag",20457);
    public static final BooleanTag REPEATABLE = new BooleanTag("repeatable",20458);
    public static final StringTag REPORT_GROUP = new StringTag("report_group",20459);
    public static final StringTag REPORT_ID = new StringTag("report_id",20460);
    public static final StringTag REQUEST = new StringTag("request",20461);
    public static final StringTag REQUESTED_FIELDS = new StringTag("requested_fields",20462);
    public static final StringTag REQUEST_ID_TAG = new StringTag("request_id_tag",20463);
    public static final StringTag REQUEST_KEY = new StringTag("request_key",20464);
    public static final StringTag REQUEST_KIND = new StringTag("request_kind",20465);
    public static final StringTag REQUEST_MODE = new StringTag("request_mode",20466);
    public static final StringTag REQUEST_TYPE = new StringTag("request_type",20467);
    public static final StringTag REQ_EXPIRY = new StringTag("req_expiry",20468);
    public static final BooleanTag REQ_FLAG = new BooleanTag("req_flag",20469);
    public static final StringTag REQ_SYMBOL = new StringTag("req_symbol",20470);
    public static final StringTag RESPONSE_JSON = new StringTag("response_json",20471);
    public static final StringTag RESPONSE_TAG = new StringTag("response_tag",20472);
    public static final BooleanTag RESTRICTED = new BooleanTag("restricted",20473);
    public static final StringTag RESULT_CODE = new StringTag("result_code",20474);
    public static final StringTag RESULT_FLAG = new StringTag("result_flag",20475);
    public static final BooleanTag RESULT_MARKER = new BooleanTag("result_marker",20476);
    public static final StringTag RESULT_TEXT = new StringTag("result_text",20477);
    public static final StringTag RETRY_INTERVAL = new StringTag("retry_interval",20478);
    public static final BooleanTag REVERSED = new BooleanTag("reversed",20479);
    public static final StringTag RIGHT_BOTTOM_MARGINS = new StringTag("right_bottom_margins",20480);
    public static final IntTag ROUND = new IntTag("round",20481);
    public static final StringTag ROUTE_CODE = new StringTag("route_code",20482);
    public static final StringTag ROWS = new StringTag("rows",20483);
    public static final StringTag ROW_TAG = new StringTag("row_tag",20484);
    public static final StringTag RULES_PRECISION = new StringTag("rules_precision",20485);
    public static final StringTag SANITIZED_TAG = new StringTag("sanitized_tag",20486);
    public static final StringTag SCANNER_TYPE = new StringTag("scanner_type",20487);
    public static final StringTag SCAN_CODE = new StringTag("scan_code",20488);
    public static final StringTag SEARCH_TEXT = new StringTag("search_text",20489);
    public static final StringTag SEARCH_TYPE = new StringTag("search_type",20490);
    public static final IntTag SECONDARY_CODE = new IntTag("secondary_code",20491);
    public static final StringTag SECONDARY_VALUES_TAG = new StringTag("secondary_values_tag",20492);
    public static final StringTag SECOND_EXCHANGES = new StringTag("second_exchanges",20493);
    public static final BooleanTag SECOND_FLAG = new BooleanTag("second_flag",20494);
    public static final StringTag SECOND_TAG = new StringTag("second_tag",20495);
    public static final StringTag SECURITY_ID = new StringTag("security_id",48);
    public static final StringTag SECURITY_TYPE = new StringTag("security_type",167);
    public static final StringTag SEC_ID = new StringTag("sec_id",20496);
    public static final StringTag SEDOL = new StringTag("sedol",20497);
    public static final StringTag SEGMENTS_TAG = new StringTag("segments_tag",20498);
    public static final StringTag SENDER_TAG = new StringTag("sender_tag",49);
    public static final StringTag SEND_MESSAGE = new StringTag("send_message",20499);
    public static final BooleanTag SEND_MESSAGE_FLAG = new BooleanTag("send_message_flag",20500);
    public static final IntTag SEQUENCE = new IntTag("sequence",20501);
    public static final StringTag SERVER_ID_TAG = new StringTag("server_id_tag",20502);
    public static final StringTag SERVER_NAME = new StringTag("server_name",20503);
    public static final StringTag SERVER_TAG = new StringTag("server_tag",20504);
    public static final LongTag SERVER_TIME_TAG = new LongTag("server_time_tag",20505);
    public static final StringTag SERVICE = new StringTag("service",20506);
    public static final StringTag SESSION_DATA_TAG = new StringTag("session_data_tag",20507);
    public static final StringTag SESSION_KEY = new StringTag("session_key",20508);
    public static final StringTag SESSION_VALUE = new StringTag("session_value",20509);
    public static final StringTag SETTINGS_GROUP = new StringTag("settings_group",20510);
    public static final StringTag SETTINGS_OPTIONS = new StringTag("settings_options",20511);
    public static final BooleanTag SETTLED = new BooleanTag("settled",20512);
    public static final StringTag SETTLEMENT = new StringTag("settlement",20513);
    public static final StringTag SETTLEMENT_PRICE = new StringTag("settlement_price",20514);
    public static final StringTag SEVERITY = new StringTag("severity",20515);
    public static final StringTag SHORTABLE_LEVEL = new StringTag("shortable_level",20516);
    public static final StringTag SHORT_FEE_RATE = new StringTag("short_fee_rate",20517);
    public static final StringTag SHORT_NAME = new StringTag("short_name",20518);
    public static final BooleanTag SHOW_POPUP = new BooleanTag("show_popup",20519);
    public static final StringTag SIDE_CODE = new StringTag("side_code",20520);
    public static final StringTag SILENT_FIX_TAG = new StringTag("silent_fix_tag",20521);
    public static final StringTag SIZE_LABEL = new StringTag("size_label",20522);
    public static final BooleanTag SNAPSHOT = new BooleanTag("snapshot",20523);
    public static final IntTag SORT_ORDER_TAG = new IntTag("sort_order_tag",20524);
    public static final StringTag SOURCE = new StringTag("source",20525);
    public static final LongTag START_DATE = new LongTag("start_date",20526);
    public static final IntTag START_INDEX = new IntTag("start_index",20527);
    public static final StringTag STATE_CODE_TAG = new StringTag("state_code_tag",20528);
    public static final StringTag STATUS = new StringTag("status",20529);
    public static final StringTag STATUS_CODE = new StringTag("status_code",20530);
    public static final StringTag STOP = new StringTag("stop",20531);
    public static final BooleanTag STOP_ELIGIBLE = new BooleanTag("stop_eligible",20532);
    /**
     * Declared after ACTION_ID with the same id 20533, so this is the registered one.
     */
    public static final StringTag STORAGE_ACTION = new StringTag("storage_action",20533);
    public static final StringTag STORAGE_DATA = new StringTag("storage_data",20534);
    public static final StringTag STORAGE_EXCHANGE = new StringTag("storage_exchange",20535);
    public static final LongTag STORAGE_FLAGS = new LongTag("storage_flags",20536);
    public static final StringTag STORAGE_ID = new StringTag("storage_id",20537);
    public static final StringTag STORAGE_SYMBOL = new StringTag("storage_symbol",20538);
    public static final StringTag STRATEGY_CODE = new StringTag("strategy_code",20539);
    public static final IntTag STRATEGY_COUNT = new IntTag("strategy_count",20540);
    public static final BooleanTag STRATEGY_FLAG = new BooleanTag("strategy_flag",20541);
    public static final StringTag STRATEGY_ID = new StringTag("strategy_id",20542);
    public static final StringTag STRATEGY_ROW = new StringTag("strategy_row",20543);
    public static final StringTag STRING_TAG = new StringTag("string_tag",20544);
    public static final StringTag STRUCTURED_PROPERTY = new StringTag("structured_property",20545);
    public static final StringTag STRUCTURED_PROPERTY_DATA = new StringTag("structured_property_data",20546);
    public static final StringTag STUDY = new StringTag("study",20547);

    /** Turns the reply to a StudyRequest into the web app's indicators message. */
    public static final StudiesConverter studiesConverter = new StudiesConverter();

    /**
     * Builds {"data":{"indicators":[...]},"action":"indicators"} (the form the chart web app gets
     * when no study is configured) from the reply's converted studies, which the reply carries as
     * a JSON array in JSON_PAYLOAD: that field is a placeholder until the server's is known.
     */
    public static class StudiesConverter {
      /** The indicators message, or null when the reply holds no indicators array. */
      public String convertToJson(FixFieldMap map) {
        // readFrom2 reads the plain text without the escaping SanitizedStringTag applies in
        // create, so the text is parsed as JSON in the form it arrived.
        String indicators = JSON_PAYLOAD.readFrom2(map);
        // A missing field gives null, which the caller receives in place of a message.
        if (indicators == null) {
          return null;
        }
        // JSONArray rejects text that is not a JSON array, such as an object or empty text, with
        // JSONException, caught below.
        try {
          // The inner object is built first so it can be nested under "data".
          org.json.JSONObject data = new org.json.JSONObject();
          // Example: the payload [{"id":"sma"}] becomes {"indicators":[{"id":"sma"}]} here.
          data.put("indicators", new org.json.JSONArray(indicators));
          org.json.JSONObject json = new org.json.JSONObject();
          json.put("data", data);
          json.put("action", "indicators");
          // org.json's JSONObject does not keep insertion order, so "data" and "action" may appear
          // in either order in the text.
          return json.toString();
        } catch (org.json.JSONException e) {
          // A malformed payload gives null, the same result as a missing field, so callers cannot
          // tell the two apart.
          return null;
        }
      }
    }
    /**
     * The constants continue here. StudiesConverter above is a nested class and studiesConverter
     * is plain static state, and neither registers anything.
     */
    public static final IntTag STYLE_ID = new IntTag("style_id",20548);
    public static final BooleanTag STYLE_VISIBLE = new BooleanTag("style_visible",20549);
    public static final StringTag SUBCATEGORY_TAG = new StringTag("subcategory_tag",20550);
    public static final StringTag SUBJECT = new StringTag("subject",20551);
    public static final StringTag SUBMSG_TYPE = new StringTag("submsg_type",20552);
    public static final StringTag SUBSCRIBE_FLAG = new StringTag("subscribe_flag",20553);
    public static final StringTag SUBSCRIBE_TAG = new StringTag("subscribe_tag",20554);
    public static final StringTag SUBSCRIPTION_MODE = new StringTag("subscription_mode",20555);
    public static final StringTag SUBTITLE_TAG = new StringTag("subtitle_tag",20556);
    public static final StringTag SUBTYPE_TAG = new StringTag("subtype_tag",20557);
    public static final StringTag SUB_ACCOUNT = new StringTag("sub_account",20558);
    public static final IntTag SUB_TYPE_ID = new IntTag("sub_type_id",20559);
    public static final StringTag SUB_TYPE_TAG = new StringTag("sub_type_tag",20560);
    public static final BooleanTag SUCCESS = new BooleanTag("success",20561);
    public static final StringTag SUSPENDED = new StringTag("suspended",20562);
    public static final StringTag SYMBOLS_TAG = new StringTag("symbols_tag",20563);
    public static final StringTag SYMBOL_LIST = new StringTag("symbol_list",20564);
    public static final StringTag SYMBOL_TAG = new StringTag("symbol_tag",20565);
    public static final StringTag SYSTEM_CODE = new StringTag("system_code",20566);
    public static final StringTag TAGS = new StringTag("tags",20567);
    public static final StringTag TAG_ACCOUNT = new StringTag("tag_account",20568);
    public static final StringTag TAG_CONTRACT = new StringTag("tag_contract",20569);
    public static final StringTag TAG_EXCHANGE = new StringTag("tag_exchange",20570);
    public static final StringTag TAG_LABEL = new StringTag("tag_label",20571);
    public static final StringTag TAG_PRICE = new StringTag("tag_price",20572);
    public static final StringTag TAG_SEC_TYPE = new StringTag("tag_sec_type",20573);
    public static final StringTag TARGET = new StringTag("target",20574);
    public static final DoubleTag TAX = new DoubleTag("tax",20575);
    public static final IntTag TERM_TAG = new IntTag("term_tag",20576);
    public static final StringTag TERTIARY_VALUES_TAG = new StringTag("tertiary_values_tag",20577);
    public static final BooleanTag THIRD_FLAG = new BooleanTag("third_flag",20578);
    public static final StringTag TICKER = new StringTag("ticker",20579);
    public static final StringTag TICKER_LABEL = new StringTag("ticker_label",20580);
    public static final StringTag TICKER_SYMBOL = new StringTag("ticker_symbol",20581);
    public static final StringTag TIER = new StringTag("tier",20582);
    public static final StringTag TIME = new StringTag("time",20583);
    /**
     * LongTag, so timestamps parse as 64-bit integers.
     */
    public static final LongTag TIMESTAMP = new LongTag("timestamp",20584);
    public static final StringTag TIMES_IN_FORCE = new StringTag("times_in_force",20585);
    public static final StringTag TIME_IN_FORCE = new StringTag("time_in_force",59);
    public static final StringTag TIME_ZONE = new StringTag("time_zone",20586);
    public static final StringTag TITLE_SUFFIX = new StringTag("title_suffix",20587);
    public static final StringTag TITLE_TAG = new StringTag("title_tag",20588);
    public static final StringTag TOKEN = new StringTag("token",20589);
    public static final StringTag TOKENS = new StringTag("tokens",20590);
    public static final StringTag TOLL_ID = new StringTag("toll_id",20591);
    public static final StringTag TOOLTIP_TEXT = new StringTag("tooltip_text",20592);
    public static final StringTag TO_CURRENCY = new StringTag("to_currency",20593);
    public static final StringTag TRADE_CLASS = new StringTag("trade_class",20594);
    public static final StringTag TRADE_CODE_TAG = new StringTag("trade_code_tag",20595);
    public static final StringTag TRADE_DATE = new StringTag("trade_date",20596);
    public static final StringTag TRADE_ID = new StringTag("trade_id",20597);
    public static final StringTag TRADE_KEY = new StringTag("trade_key",20598);
    public static final LongTag TRADE_TIMESTAMP = new LongTag("trade_timestamp",20599);
    public static final StringTag TRADING_CODE = new StringTag("trading_code",20600);
    public static final StringTag TRADING_HOURS = new StringTag("trading_hours",20601);
    public static final DoubleTag TRAILING_AMT = new DoubleTag("trailing_amt",20602);
    public static final StringTag TRAILING_AMT_UNIT = new StringTag("trailing_amt_unit",20603);
    public static final BooleanTag TRIGGERED = new BooleanTag("triggered",20604);
    public static final IntTag TRIGGER_METHOD = new IntTag("trigger_method",20605);
    public static final StringTag TRIMMED_TAG = new StringTag("trimmed_tag",20606);
    public static final StringTag TYPE = new StringTag("type",20607);
    public static final IntTag TYPE_ID = new IntTag("type_id",20608);
    public static final StringTag TYPE_LIST = new StringTag("type_list",20609);
    public static final StringTag TYPE_TAG = new StringTag("type_tag",20610);
    public static final StringTag UNDERLYING = new StringTag("underlying",20611);
    public static final StringTag UNDERLYING_CONID_EX = new StringTag("underlying_conid_ex",20612);
    public static final StringTag UNDERLYING_SYMBOL = new StringTag("underlying_symbol",311);
    public static final StringTag UNFORMATTED_VALUE = new StringTag("unformatted_value",20613);
    public static final StringTag UNIQUE_KEY = new StringTag("unique_key",20614);
    public static final StringTag UNIT = new StringTag("unit",20615);
    public static final LongTag UPDATED_AFTER = new LongTag("updated_after",20616);
    public static final LongTag UPDATED_BEFORE = new LongTag("updated_before",20617);
    public static final BooleanTag UPDATE_FLAG = new BooleanTag("update_flag",20618);
    public static final StringTag UPDATE_MARKER = new StringTag("update_marker",20619);
    public static final BooleanTag URGENT = new BooleanTag("urgent",20620);
    public static final StringTag VALUE = new StringTag("value",20621);
    public static final StringTag VALUES_TAG = new StringTag("values_tag",20622);
    public static final StringTag VALUE_KEY = new StringTag("value_key",20623);
    public static final StringTag VALUE_TAG = new StringTag("value_tag",20624);
    public static final IntTag VOLUME_LIMIT = new IntTag("volume_limit",20625);
    public static final StringTag WARNING = new StringTag("warning",20626);
    public static final StringTag WEB_URL = new StringTag("web_url",20627);
    public static final StringTag WEEK52_HIGH = new StringTag("week52_high",20628);
    public static final StringTag WEEK52_LOW = new StringTag("week52_low",20629);
    public static final BooleanTag WIPE = new BooleanTag("wipe",20630);
    /**
     * JsonPayload and jsonPayload reuse the name "json_payload" of JSON_PAYLOAD at separate ids,
     * so all three register. Only JSON_PAYLOAD escapes its text.
     */
    public static final StringTag JsonPayload = new StringTag("json_payload",20631);
    public static final StringTag WarningCode = new StringTag("warning_code",20632);
    public static final StringTag WarningKey = new StringTag("warning_key",20633);
    public static final StringTag WarningText = new StringTag("warning_text",20634);
    public static final StringTag accountIdTag = new StringTag("account_id_tag",20635);
    public static final StringTag accountIds = new StringTag("account_ids",20636);
    public static final StringTag accountName = new StringTag("account_name",20637);
    public static final BooleanTag advancedPromptTag = new BooleanTag("advanced_prompt_tag",20638);
    /**
     * Shares the name "allocation_id" with ALLOCATION_ID at 20040; the ids differ, so both stay
     * registered.
     */
    public static final StringTag allocationId = new StringTag("allocation_id",20639);
    /**
     * CharTag with the same name as ALLOCATION_TYPE at 7298; both register under their own ids.
     */
    public static final CharTag allocationType = new CharTag("allocation_type",20640);
    /**
     * Shares the name "ask" with ASK at 20051; both register.
     */
    public static final StringTag ask = new StringTag("ask",20641);
    /**
     * Shares the name "bid" with BID at 20064; both register.
     */
    public static final StringTag bid = new StringTag("bid",20642);
    public static final StringTag bondSymbolTag = new StringTag("bond_symbol_tag",20643);
    public static final StringTag categoryTag = new StringTag("category_tag",20644);
    public static final StringTag clientOrderId = new StringTag("client_order_id",20645);
    public static final StringTag companyNameTag = new StringTag("company_name_tag",20646);
    public static final IntTag conIdTag = new IntTag("con_id_tag",20647);
    public static final StringTag contract = new StringTag("contract",20648);
    public static final StringTag contractTypeTag = new StringTag("contract_type_tag",20649);
    public static final StringTag descriptionTag = new StringTag("description_tag",20650);
    public static final StringTag detailsTag = new StringTag("details_tag",20651);
    public static final BooleanTag successFlag = new BooleanTag("error_flag",20652);
    public static final StringTag exchange = new StringTag("exchange",20653);
    public static final StringTag extraInfoTag = new StringTag("extra_info_tag",20654);
    public static final StringTag groupName = new StringTag("group_name",20655);
    public static final StringTag historyPeriodsTag = new StringTag("history_periods_tag",20656);
    public static final StringTag jsonPayload = new StringTag("json_payload",20657);
    public static final StringTag jsonTag = new StringTag("json_tag",20658);
    public static final StringTag keyTag = new StringTag("key_tag",20659);
    public static final StringTag last = new StringTag("last",20660);
    public static final StringTag liquidHoursTag = new StringTag("liquid_hours_tag",20661);
    public static final BooleanTag liquidTag = new BooleanTag("liquid_tag",20662);
    public static final StringTag listingExchangeTag = new StringTag("listing_exchange_tag",20663);
    public static final StringTag longDescriptionTag = new StringTag("long_description_tag",20664);
    public static final StringTag marketDataTag = new StringTag("market_data_tag",20665);
    public static final StringTag messageIdTag = new StringTag("message_id_tag",20666);
    public static final StringTag messageText = new StringTag("message_text",20667);
    public static final StringTag methods = new StringTag("methods",20668);
    public static final StringTag notesTag = new StringTag("notes_tag",20669);
    public static final NumberTag numericValue = new NumberTag("numeric_value",20670);
    public static final IntTag optionSizeTag = new IntTag("option_size_tag",20671);
    public static final StringTag optionValuesTag = new StringTag("option_values_tag",20672);
    public static final StringTag optionsTag = new StringTag("options_tag",20673);
    public static final StringTag pendingIds = new StringTag("pending_ids",20674);
    public static final StringTag promptTypeTag = new StringTag("prompt_type_tag",20675);
    public static final StringTag quoteAsk = new StringTag("quote_ask",20676);
    public static final StringTag quoteBid = new StringTag("quote_bid",20677);
    public static final StringTag quoteExchange = new StringTag("quote_exchange",20678);
    public static final StringTag requestIdTag = new StringTag("request_id_tag",20679);
    public static final StringTag secondaryInfoTag = new StringTag("secondary_info_tag",20680);
    public static final LongTag sessionIdTag = new LongTag("session_id_tag",20681);
    public static final StringTag stockTypeTag = new StringTag("stock_type_tag",20682);
    public static final StringTag subcategoryTag = new StringTag("subcategory_tag",20683);
    public static final StringTag symbol = new StringTag("symbol",20684);
    public static final StringTag symbolTag = new StringTag("symbol_tag",20685);
    public static final StringTag tagsTag = new StringTag("tags_tag",20686);
    public static final StringTag textTag = new StringTag("text_tag",20687);
    public static final StringTag titleTag = new StringTag("title_tag",20688);
    public static final StringTag tradingClass = new StringTag("trading_class",20689);
    public static final StringTag tradingHoursDetailsTag = new StringTag("trading_hours_details_tag",20690);
    public static final StringTag tradingHoursTag = new StringTag("trading_hours_tag",20691);
    public static final StringTag tradingSymbol = new StringTag("trading_symbol",20692);
    public static final StringTag typeTag = new StringTag("type_tag",20693);
    public static final StringTag valueTag = new StringTag("value_tag",20694);
    public static final StringTag volume = new StringTag("volume",20695);
    /**
     * NumberTag, so the cash quantity keeps FractionTag's raw text; ids continue upward from 20696
     * here.
     */
    public static final NumberTag CASH_QTY = new NumberTag("cash_qty",20696);
    public static final DoubleTag ALLOCATION_PCT_CHANGE = new DoubleTag("allocation_pct_change",20697);
    public static final BooleanTag HAS_MANUAL_TIME_UI = new BooleanTag("has_manual_time_ui",20698);
    public static final DoubleTag OFFSET_PERCENT = new DoubleTag("offset_percent",20699);
    public static final StringTag ORDER_ORIGIN_SECOND = new StringTag("order_origin_second",20700);
    public static final BooleanTag ORDER_ALLOCATION_STRATEGY = new BooleanTag("order_allocation_strategy",20701);
    /** The login attributes the client declares (a FieldBitSet, Base64); placeholder until the server's is known. */
    public static final StringTag LOGIN_ATTRIBUTES = new StringTag("login_attributes",20751);
    /** The session token hashes of the login request ("typeId:hash;..."); placeholder until the server's is known. */
    public static final StringTag SESSION_TOKEN_HASHES = new StringTag("session_token_hashes",20752);
    /** The order of an order submit message, as XML; placeholder until the server's is known. */
    public static final StringTag ORDER_XML = new StringTag("order_xml",20753);
    /** The capabilities an order submit requires of the server (JSON); placeholder until the server's is known. */
    public static final StringTag MANDATORY_CAPABILITIES = new StringTag("mandatory_capabilities",20754);
    /** Whether an order submit goes primarily through the gateway; placeholder until the server's is known. */
    public static final BooleanTag PRIMARY_VIA_GATEWAY = new BooleanTag("primary_via_gateway",20755);
    /** The state of the "AF" connection-status message (ConnectionStatus's states); placeholder until the server's is known. */
    public static final IntTag CONNECTION_STATE = new IntTag("connection_state",20756);

    // Combo leg tags mapped to the matching tags of the base contract
    public static final Map<FixTagDescription,FixTagDescription> LEG_TO_BASE_TAG;
    static {
        // A HashMap keyed by the description objects. None of the classes here overrides equals or
        // hashCode, so only the exact constant finds its entry, never a tag that
        // fromColumnDescriptor builds for the same id.
        Map<FixTagDescription,FixTagDescription> map = new HashMap<FixTagDescription,FixTagDescription>();
        // The static block runs after every constant above is assigned. Placed earlier, it would
        // put null keys and values, which HashMap accepts without error.
        map.put(LEG_CONIDEX,CONIDEX);
        map.put(LEG_FORMATTED_POSITION,FORMATTED_POSITION);
        map.put(LEG_POSITION,POSITION);
        // LEG_CONTRACT_DESCRIPTION maps to the second of the four contract description constants.
        map.put(LEG_CONTRACT_DESCRIPTION,CONTRACT_DESCRIPTION_2);
        map.put(LEG_SYMBOL,SYMBOL);
        // COMBO_LEG_TYPE is the one key without a LEG_ prefix; it maps to SEC_TYPE.
        map.put(COMBO_LEG_TYPE,SEC_TYPE);
        // Wrapped as unmodifiable, so put or remove by callers throws
        // UnsupportedOperationException. The underlying HashMap is referenced only inside this
        // block.
        LEG_TO_BASE_TAG = Collections.unmodifiableMap(map);
    }

  }
