/*
 * Collects the market-data fields changed in one update as a set of changes, each keyed by fix tag
 * and web app column id and holding a value and a label. addChange fills in a missing column id
 * from the columns descriptor and drops a column-less entry for the same tag once an id is known;
 * findPair, getColumnIds and hasDifferentValue then read the set by column id. add and
 * recordChange only delegate to addChange.
 */
package control;

import app.text.Logger;
import app.text.tags.FixTags;
import column.WebAppColumnsDescriptorWrapper;
import utils.PairData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static app.text.CommonUtils2.equalObjects;
import static utils.CommonUtils2.intOrDefault;

/**
 * Class implements set to hold all fix-tags which values have changed
 */
public class MktDataChangeSet extends HashSet<MktDataChangeSet.MktDataChange>{

    /**
     * Tags listed here are never resolved to a column id and never logged when unresolved; it
     * holds a single tag.
     */
    public static final Collection<Integer> silentFixTags;
    public final Logger logger = new utils.Logger("MktDataChangesSet");

    static {
        silentFixTags = Collections.singletonList(FixTags.SILENT_FIX_TAG.getId());
    }

    public static class MktDataChange{
        public final Integer fixTag, columnId;
        public final Object value;
        public final Object label;

        public static Integer getFixTag(MktDataChange c){
            return c.fixTag;
        }

        public static Integer getColumnId(MktDataChange c){
            return c.columnId;
        }

        public static Object getValue(MktDataChange c){
            return c.value;
        }

        public static Object getLabel(MktDataChange c){
            return c.label;
        }

        /**
         * Label and value are compared by reference, not with equals, so two changes holding equal
         * but distinct objects are both kept in the set.
         */
        @Override public boolean equals(Object o) {
            if(o == this){
                return true;
            }
            if(!(o instanceof MktDataChange)){
                return false;
            }

            MktDataChange c = (MktDataChange)o;
            return
               equalObjects(fixTag, c.fixTag) &&
               equalObjects(columnId, c.columnId) &&
               label == c.label &&
               value == c.value;
        }
        /**
         * fixTag must not be null or this throws; e.g. fixTag 10 and columnId 2 with no label or
         * value give 3*10+2 = 32.
         */
        @Override public final int hashCode() {
            int result = fixTag.hashCode();
            if (columnId != null) result = 3 * result + columnId.hashCode();
            if (label != null) result = 5 * result + label.hashCode();
            if (value != null) result = 7 * result + value.hashCode();
            return result;
        }

        /**
         * @param fixTag initial fixTag for that value has been changed
         * @param columnId web app column id used when updating; may be null
         */
        public MktDataChange(Integer fixTag, Integer columnId, Object value, Object label){
            this.fixTag = fixTag;
            this.columnId = columnId;
            this.value = value;
            this.label = label;
        }
    }

    /**
     * Only the first column-less entry found for the tag is removed, and only when this call ends
     * up with a column id; a change whose id stays null is added beside any existing entries.
     */
    public void addChange(Integer fixTag, Integer columnId, Object value, Object label){
        Integer resultColumnId = columnId;
        // The descriptor is asked for the tag's mask id only when no id was given; a missing
        // descriptor leaves the id null.
        if((resultColumnId == null) && !silentFixTags.contains(fixTag)){
            WebAppColumnsDescriptorWrapper descriptor = WebAppColumnsDescriptorWrapper.getInstance();
            if(descriptor != null){
                resultColumnId = descriptor.getMaskId(fixTag);
            }
        }

        if(resultColumnId != null) {
            MktDataChange removed = null;
            for (MktDataChange mktDataChange : this) {
                if (equalObjects(MktDataChange.getFixTag(mktDataChange), fixTag) && MktDataChange.getColumnId(mktDataChange) == null) {
                    removed = mktDataChange;
                    break;
                }
            }
            if (removed != null) {
                this.remove(removed);
            }
        }
        // Unresolved tags are reported only when the logger logs everything.
        if(resultColumnId == null && logger.logAll() && !silentFixTags.contains(fixTag)){
            logger.log(" MktDataChangesSet.add Flag for fixTag: " +fixTag +" was not found. Probably it will be updated");
        }
        this.add(new MktDataChange(fixTag, resultColumnId, value, label));

    }

    /** A change of the field from the old value (value) to the new one (label). */
    public void add(Integer fixTag, Integer columnId, Object value, Object label){
        addChange(fixTag, columnId, value, label);
    }

    public void recordChange(Integer fixTag, Integer columnId, Object value, Object label){
        addChange(fixTag, columnId, value, label);
    }

    /**
     * Scans a copy of the set; an entry with no column id is compared as Integer.MIN_VALUE, and
     * when several entries share the column, which one is returned depends on set order. Returns
     * null when none matches.
     */
    public PairData<Object, Object> findPair(Integer columnId){
        Set<MktDataChange> data = new HashSet<>(this);
        for(MktDataChange change : data){
            if(intOrDefault(MktDataChange.getColumnId(change), Integer.MIN_VALUE)  == columnId){
               return new PairData<>(MktDataChange.getValue(change),
                       MktDataChange.getLabel(change));
            }
        }

        return null;
    }

    /**
     * Returns the distinct non-null column ids; entries still lacking one are skipped.
     */
    public Collection<Integer> getColumnIds(){
        Collection<MktDataChange> list = new HashSet<>(this);
        Set<Integer> ids = new HashSet<>();


        for(MktDataChange change : list){
            if(MktDataChange.getColumnId(change) != null) {
                ids.add(MktDataChange.getColumnId(change));
            }
        }
        return ids;
    }

    /**
     * True as soon as one change for the column has a value not equal to its label; e.g. value 1.5
     * with label 1.5 gives false.
     */
    public boolean hasDifferentValue(int columnId){
         Set<MktDataChange> data = new HashSet<>(this);
         for(MktDataChange change : data){
            if(intOrDefault(MktDataChange.getColumnId(change), Integer.MIN_VALUE)  == columnId){
                if(!equalObjects(MktDataChange.getValue(change), MktDataChange.getLabel(change))) return true;
            }
        }
        return false;
    }

}
