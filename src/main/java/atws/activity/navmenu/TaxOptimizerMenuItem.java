/*
 * Links-logic menu entry that adds TAX_OPTIMIZER to the names held by NavMenuLinksLogic.
 */
package atws.activity.navmenu;

public final class TaxOptimizerMenuItem extends NavMenuLinksLogic {
    public TaxOptimizerMenuItem() {
        super();
        getNames().add("TAX_OPTIMIZER");
    }
}
