package urllogic;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebRequestParams;

/**
 * URL logic of a web app that is loaded from the init data it is given, with the default parameters.
 */
public class BaseUrlLogic extends RestWebAppUrlLogic {

    public BaseUrlLogic(WebAppContainer webAppContainer, WebRequestParams webAppData) {
        super(webAppData, webAppContainer);
    }
}
