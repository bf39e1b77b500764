/*
 * Lets login code toggle and query a loading state and reach the AuthProcessor.
 */
package atws.shared.activity.login;

import com.connection.auth2.AuthProcessor;

public interface LoginProgressView {
    
    void setLoading(boolean loading);
    
    boolean isLoading();
    
    AuthProcessor authProcessor();

}
