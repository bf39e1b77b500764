/*
 * Answers every FYI counter update by doing nothing and reports false from checkFyi for every
 * activity.
 */
package app.noop;

import android.app.Activity;

import atws.shared.app.FyiCounterHandler;

import app.requests.NotificationHeader;

/**
 * No-op implementation of {@link FyiCounterHandler}.
 */
public class NoOpActivityHelper extends FyiCounterHandler {

    @Override
    public void onCounterUpdate(NotificationHeader header) {

    }

    @Override
    public boolean checkFyi(Activity activity) {
        return false;
    }
}
