/*
 * Builds lens URL logic for the FIN_LENS app type with the boolean flag off, handing the
 * superclass the request params after setValueForAllAccounts("unsupported") is applied.
 */
package app.solvalix;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensUrlLogic;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

public class SolvaLixUrlLogic extends LensUrlLogic {

    public SolvaLixUrlLogic(RestWebAppUrlLogic.WebAppContainer container, WebRequestParams params) {
        super(container, RestWebAppType.FIN_LENS, false, params.setValueForAllAccounts("unsupported"));
    }
}
