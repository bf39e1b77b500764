/*
 * Container that wraps CalendarFragment with an account selector. On first creation it shows the
 * selector only when a calendar REST web app descriptor exists and the arguments carry no relative
 * URL, and it keeps that decision through saved state. Account changes are handled by the
 * container rather than inside the web app, and search is delegated to the child fragment.
 */
package atws.activity.calendar;

import android.app.Activity;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

import app.text.CommonUtils2;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

public class CalendarContainerFragment extends ContainerForWebAppWithAccountSelector<CalendarFragment> {
    private boolean m_showAccountSelector;
    /**
     * Saved-state key for the selector decision.
     */
    private final String REST_WEBAPP_PRESENT = "Calendar.Show.Account.Selector";


    @Override
    public boolean accountChooserEnabled() {
        // Decided once at start and kept across saved state
        return m_showAccountSelector;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A recreation restores the earlier decision instead of re-evaluating the descriptor and
        // URL.
        if (savedInstanceState != null) {
            m_showAccountSelector = savedInstanceState.getBoolean(REST_WEBAPP_PRESENT, false);
        } else {
            String initialRelUrl = null;
            Bundle args = getArguments();
            if (args != null) {
                initialRelUrl = args.getString("atws.impact.web.relativeurl", null);
            }
            // show account chooser only if rel url is empty and calendar descriptor exists
            m_showAccountSelector = RestWebAppDescriptor.getDescriptor(RestWebAppType.CALENDAR) != null && CommonUtils2.isEmptyText(initialRelUrl);

        }
        // The flag is settled before super.onCreateGuarded so it is already valid for anything the
        // base class does during creation.
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean changeAccountInApp() {
        return false;
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(REST_WEBAPP_PRESENT, m_showAccountSelector);
    }

    @Override
    public long accountChooserAllocations() {
        return 2L;
    }

    @Override
    public boolean startSearch(Activity activity) {
        // Returns false while no child fragment exists yet.
        if (m_childFragment != null) {
            return m_childFragment.startSearch(activity);
        }
        return false;
    }

    @Override
    public CalendarFragment createChildWebAppFragment() {
        return CalendarFragment.getCalendarFragmentInstance(getArguments());
    }
}
