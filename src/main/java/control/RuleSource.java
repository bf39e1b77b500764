/*
 * Supplies a security type string and a combo contract.
 */
package control;

import app.contract3.ComboContract;

public interface RuleSource {
    String getSecType();
    ComboContract getComboContract();
}
