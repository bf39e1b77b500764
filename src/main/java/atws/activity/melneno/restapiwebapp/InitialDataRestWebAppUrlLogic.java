/*
 * Extends the type-based web-app loader so that caller-supplied request parameters are copied over
 * the cached configuration before the URL is composed. The copy happens in decorateWebAppData,
 * which the parent calls on a clone of the cached parameters.
 */
package atws.activity.melneno.restapiwebapp;

import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

public class InitialDataRestWebAppUrlLogic extends TypedRestWebAppUrlLogic {

    public final WebRequestParams initialData;

    public InitialDataRestWebAppUrlLogic(WebAppContainer webAppContainer,
                                         RestWebAppType webAppType,
                                         WebRequestParams initialData) {
        super(webAppContainer, webAppType);
        this.initialData = initialData;
    }

    /**
     * The overlay runs first, so initialData wins over cached values. The skip-SSO flag is set
     * whenever shouldApplyInitialData returns true, even when initialData is null. The parent's
     * decoration then runs on the merged result.
     */
    @Override
    public WebRequestParams decorateWebAppData(WebRequestParams cachedData) {
        if (initialData != null) {
            cachedData.copyFrom(initialData);
        }
        if (shouldApplyInitialData()) {
            cachedData.setSkipSsoAuthentication(true);
        }
        return super.decorateWebAppData(cachedData);
    }

    // to override
    public boolean shouldApplyInitialData() {
        return false;
    }
}
