/*
 * Static helpers for FYI intros and for user feedback. A reset calls resetToBeShownAfter on the
 * descriptor, then removes that intro's notification from the FyiIntroManager. The ratings helpers
 * take the ratings intro as passed in, or else find it in the manager, and reset it to a later
 * time. The feedback helpers gate on features, launch the feedback SSO action and log the launch.
 */
package app.fyi;

import android.content.Context;

import atws.shared.intro.FyiIntroManager;
import control.Control;

import functions.Mapper;

import notify.LoggingMessage;

import app.navigation.AppPlatformHolder;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

public class FyiIntroActions {

    public static void resetIntroAt(FyiIntroDescriptor intro, long date, FyiIntroManager manager) {
        resetAndRecord(intro, date, manager);
    }

    /**
     * All three must hold: the feature set allows feedback, the session is not a demo, and the
     * platform has feedback enabled.
     */
    public static boolean canAskForFeedback() {
        return Control.getInstance().getAllowedFeatures().allowsFeedback() &&
                !utils.AppSession.isDemo() &&
                AppPlatformHolder.platform.isFeedbackEnabled();
    }

    /**
     * For example ("USER_FEEDBACK", "FEEDBACK") gives "USER_FEEDBACK: action - FEEDBACK".
     */
    public static String buildLogMessage(String feedbackAll, String action) {
        return feedbackAll + ": action - " + action;
    }

    /**
     * Resets the ratings solicitation intro to be shown again after the given time.
     */
    public static void solicitRatingsAt(final long date, FyiIntroDescriptor descriptor) {
        final FyiIntroManager manager = FyiIntroManager.instance();
        // The id "Mobile_Ratings_Solicitation" becomes "Mobile_Ratings_Solicitation_andr_fi",
        // which is the id matched in the scan below.
        final String id = FyiIntroDescriptor.appendAndroidSuffix("Mobile_Ratings_Solicitation");
        if (descriptor != null) {
            resetAndRecord(descriptor, date, manager);
        } else {
            // With no descriptor given, the mapper resets the intro whose id matches and returns
            // true for it, and returns false for the others.
            manager.findDescriptor(new Mapper<FyiIntroDescriptor, Boolean>() {
                @Override public Boolean map(FyiIntroDescriptor param) {
                    if (param.getIntroId().equals(id)) {
                        resetIntroAt(param, date, manager);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public static void postponeRatings(FyiIntroDescriptor descriptor) {
        // The 180l literal keeps the arithmetic in long: 180*24*60*60*1000 is 15,552,000,000 ms,
        // which is past int range.
        solicitRatingsAt(System.currentTimeMillis() + /*180 days*/180l * 24 * 60 * 60 * 1000, descriptor);
    }

    public static void logUserFeedback(String action) {
        Control.getInstance().logMessageSent(buildLogMessage("USER_FEEDBACK", action), LoggingMessage.Severity.INFO);
    }

    public static void resetAndRecord(FyiIntroDescriptor intro, long date, FyiIntroManager manager) {
        intro.resetToBeShownAfter(date);
        manager.removeNotification(intro.getIntroId());
    }

    public static void sendFeedback(Context c) {
        sendFeedbackTo(c, null);
    }

    public static void sendFeedbackTo(Context context, String urlPath) {
        SsoAction.feedback.initParams(urlPath);
        SsoActionBrowserType browserType = SsoActionBrowserType.INTERNAL;
        // The feedback message is logged only when launchSso returns true.
        if (SsoAuthenticator.launchSso(context, SsoAction.feedback, browserType)) {
            FyiIntroActions.logUserFeedback("FEEDBACK");
        }
    }
}
