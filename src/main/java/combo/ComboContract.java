/*
 * Immutable holder for a combo contract, with its legs, description and conid set once by the
 * constructor.
 */
package combo;

import java.util.List;

public class ComboContract {
    public final List<ComboLeg> legs;
    public final String description;
    public final Long conid;

    public ComboContract(List<ComboLeg> legs, String description, Long conid) {
        // The list is stored as passed, not copied.
        this.legs = legs;
        this.description = description;
        this.conid = conid;
    }

    public Long getConid() {
        return conid;
    }

    public List<ComboLeg> getLegs() {
        return legs;
    }

    public String getDescription() {
        return description;
    }
}
