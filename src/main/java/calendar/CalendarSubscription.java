package calendar;

import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import utils.CommonUtils2;

import melneno.RestWebAppType;

/**
 * Event calendar web app subscription: it keeps the request parameters the calendar was opened
 * with, which the screen changes for an inline contract search.
 */
public class CalendarSubscription extends RestWebAppSubscription {

    private boolean m_filtersInvoked;

    public CalendarSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new InitialDataRestWebAppUrlLogic(this, RestWebAppType.CALENDAR, getRawUrlBuilder());
    }

    public WebRequestParams getWebRequestParams() {
        return getUrlBuilder();
    }

    /**
     * The title the calendar was opened with, null when none was given.
     */
    public String getSubscriptionTitle() {
        return getUrlBuilder().getTitle();
    }

    /**
     * The calendar shows the events of one searched contract while its conidex is set.
     */
    public boolean isSearchResultShown() {
        return CommonUtils2.isNotEmpty(getUrlBuilder().getConidExStr());
    }

    public boolean isFiltersInvoked() {
        return m_filtersInvoked;
    }

    @Override
    public String loggerName() {
        return "CalendarSubscription";
    }
}
