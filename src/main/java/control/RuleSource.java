package control;

import app.contract3.ComboContract;
import app.contract3.SecType;

/**
 * Supplies the security type and combo contract a rule applies to.
 */
public interface RuleSource {
    /**
     * Security type of the instrument.
     */
    SecType getSecType();
    ComboContract getComboContract();
}
