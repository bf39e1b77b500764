/*
 * A set of string tags that can be merged, cleared, serialized to ":"-prefixed text and compared
 * by content. The shared EMPTY instance ignores add and addAll2, and addAll skips null or EMPTY
 * sources.
 */
package portfolio;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TagSet {
    public Set<String> tags;
    /**
     * Overrides only the two adding methods, so add and addAll2 leave it empty.
     */
    public static final TagSet EMPTY = new TagSet() {
        @Override // portfolio.TagSet
        public void addAll2(Collection<String> collection) {
        }

        @Override // portfolio.TagSet
        public void add(String str) {
        }
    };

    public void add(String str) {
        this.tags.add(str);
    }

    public void addAll(TagSet tagSet) {
        // Compares by identity, so a separate empty TagSet still goes through addAll2.
        if (tagSet == null || tagSet == EMPTY) {
            return;
        }
        addAll2(tagSet.tags);
    }

    public void addAll2(Collection<String> collection) {
        this.tags.addAll(collection);
    }

    public void clear() {
        this.tags.clear();
    }

    public String serialize() {
        // Each tag is prefixed with ":" in HashSet order, so {"a","b"} may give ":a:b" or ":b:a",
        // and an empty set gives "".
        StringBuilder sb = new StringBuilder();
        for (String str : this.tags) {
            sb.append(":");
            sb.append(str);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TagSet) {
            return this.tags.equals(((TagSet) obj).tags);
        }
        // Against an object that is not a TagSet, the inner set is compared with it directly, so a
        // plain Set of the same strings counts as equal to this TagSet.
        return this.tags.equals(obj);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    public TagSet(TagSet tagSet) {
        this.tags = new HashSet();
        // The copy gets its own HashSet, so later changes to either do not affect the other; a
        // null source gives an empty set.
        this.tags = tagSet != null ? new HashSet(tagSet.tags) : new HashSet();
    }

    public TagSet() {
        this.tags = new HashSet();
    }

    public TagSet(String... strArr) {
        this.tags = new HashSet();
        // Duplicate strings collapse into one tag.
        this.tags.addAll(Arrays.asList(strArr));
    }
}
