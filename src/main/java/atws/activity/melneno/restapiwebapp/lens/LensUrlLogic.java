package atws.activity.melneno.restapiwebapp.lens;

import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

/**
 * URL logic of a lens web app: starts from the request parameters the screen was opened with and
 * adds the lens user state to the URL when asked to.
 */
public class LensUrlLogic extends TypedRestWebAppUrlLogic {

    public final boolean injectsUserState;

    public LensUrlLogic(WebAppContainer container, RestWebAppType type, boolean injectsUserState, WebRequestParams params) {
        super(container, type);
        this.injectsUserState = injectsUserState;
        webAppData = params;
    }

    /** The lens's page of the relative URL the screen was opened with (e.g. its settings page). */
    @Override
    public WebRequestParams decorateWebAppData(WebRequestParams cachedParams) {
        return cachedParams.setRelUrl(webAppData.getRelUrl());
    }

    @Override
    public boolean injectsUserState() {
        return injectsUserState;
    }
}
