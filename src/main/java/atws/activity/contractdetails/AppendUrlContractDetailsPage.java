/*
 * Picks the APPEND way of injecting the account into the web-app URL; the request parameters and
 * container go unchanged to ContractDetailsUrlLogic.
 */
package atws.activity.contractdetails;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebRequestParams;

public class AppendUrlContractDetailsPage extends ContractDetailsUrlLogic {
    
    public AppendUrlContractDetailsPage(final WebRequestParams requestParams,
            final RestWebAppUrlLogic.WebAppContainer container) {
        super(requestParams, container);
    }
    
    /**
     * The returned value is the only behaviour this subclass adds to its parent.
     */
    @Override
    public RestWebAppUrlLogic.UrlParamInjectMethod getAccountInjectMethod() {
        return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND;
    }
}
