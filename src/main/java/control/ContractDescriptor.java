/*
 * Describes a contract entry by its name, key and ComboContract.
 */
package control;

import app.contract3.ComboContract;

public interface ContractDescriptor {
    
    String getName();
    
    ComboContract getContract();
    
    String getKey();

}
