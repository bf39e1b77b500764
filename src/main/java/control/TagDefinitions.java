/*
 * Holds the tag definitions available for one security type, together with two flags, a separator
 * character and a selection mark. Tags are looked up by name, since one TagDefinition equals
 * another exactly when their names match, whatever their texts or aliases.
 */
package control;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

public class TagDefinitions{

    public final SecType secType;
    public final ArrayList<TagDefinition> tags;
    public final boolean numeric, required;
    public final char separator;
    public boolean selected;

    /**
     * The second argument is kept as numeric and the third as required.
     */
    public TagDefinitions(SecType secType, boolean supportsNumericDefaultAndFlag, boolean acceptsDefaultAndFlag, char separator){
        this.tags = new ArrayList<>();
        this.secType = secType;
        this.numeric = supportsNumericDefaultAndFlag;
        this.required = acceptsDefaultAndFlag;
        this.separator = separator;
    }

    /**
     * Builds a throwaway definition with the name and relies on name-only equality.
     */
    public boolean containsTag(String name){
       return this.tags.contains(new TagDefinition(name));
    }

    public final boolean isRequired() {
        return required;
    }

    public final ArrayList<TagDefinition> getTags() {
        return tags;
    }

    public final boolean isNumeric() {
        return numeric;
    }

    public final SecType getSecType() {
        return secType;
    }

    public final char getSeparator() {
        return separator;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The name must be present: otherwise indexOf returns -1 and ArrayList.get throws
     * IndexOutOfBoundsException, so call containsTag first.
     */
    public TagDefinition getTag(String name){
        TagDefinition definition = new TagDefinition(name);
       return tags.get(tags.indexOf(definition));
    }

    public static final class TagDefinition{
        public final String name;
        public String text;
        public String defaultText;
        /**
         * Keeps aliases in insertion order and drops duplicates.
         */
        public final LinkedHashSet<String> aliases;

        /**
         * A new definition starts with empty text, default text "Default" and no aliases.
         */
        public TagDefinition(String name){
            this.name = name;
            text = "";
            defaultText = "Default";
            aliases = new LinkedHashSet<>();
        }

        public final String getName() {
            return name;
        }

        public final String getText() {
            return text;
        }

        public final void setText(String text) {
            this.text = text;
        }

        public final LinkedHashSet<String> getAliases() {
            return aliases;
        }

        public final String getDefaultText() {
            return defaultText;
        }

        public final void setDefaultText(String defaultText) {
            this.defaultText = defaultText;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null || TagDefinition.class != obj.getClass()){
                return false;
            }
            TagDefinition def = (TagDefinition) obj;

            // Only the name counts; hashCode hashes the name alone to stay consistent with this.
            return name.equals(def.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }
}
