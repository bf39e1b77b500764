/*
 * Immutable description of one combo leg: its conid, two descriptions, a regular flag and a
 * strategy.
 */
package combo;

public class ComboLeg {
    public final String conid;
    public final String rDesc;
    public final String lDesc;
    public final boolean regular;
    public final String strategy;
    public final String description;

    public ComboLeg(String conid, String rDesc, String lDesc, boolean regular, String strategy) {
        this.conid = conid;
        this.rDesc = rDesc;
        this.lDesc = lDesc;
        this.regular = regular;
        this.strategy = strategy;
        // The display text is built once here and returned by toString; conid "1", lDesc "L",
        // rDesc "R", regular true and strategy "S" give " lDesc : L rDesc : R regular : true conid
        // : 1 strategy : S".
        description = " lDesc : " + lDesc + " rDesc : " + rDesc + " regular : " + regular + " conid : " + conid + " strategy : " + strategy;
    }

    public String getConid() {
        return conid;
    }

    public boolean isRegular() {
        return regular;
    }

    public String getLDesc() {
        return lDesc;
    }

    public String getRDesc() {
        return rDesc;
    }

    public String getStrategy() {
        return strategy;
    }

    @Override
    public String toString() {
        return description;
    }
}
