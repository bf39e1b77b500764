/*
 * Base for FYI list subscriptions that coordinates disclaimer and extended-HTML display between
 * the session's status provider, the table model's adapter and background load tasks. Work that
 * needs server data runs through nested callbacks: loadDisclaimer then fetchConfigs to mark a
 * disclaimer read, and fetchConfigs alone to decide whether a row may expand. Row lookups go
 * through the adapter returned by getTableModel().getCallbacks(), and the lookup entry points
 * return quietly when the adapter or row is missing. When the needed HTML is not cached on the
 * row, FyiDetailLoadTask or FyiHtmlLoadTask is started with this subscription; otherwise the
 * content goes straight to requestDisclaimer or an activity dialog.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.navigation.AppPlatformHolder;

import java.util.List;

import fyi.callback.FyiCallback;

import utils.CommonUtils2;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import feature.fyi.lib.model.TopicKey;

import utils.StringUtils;

public abstract class FyiSubscriptionBase<T extends Activity> extends StateDialogSubscription<T> {

    public FyiSubscriptionBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * After the disclaimer for the row's type loads, the configurations are fetched again and the
     * first one with the same type is marked trusted. The row is then flagged checked, persisted,
     * refreshed by notification id and scrolled into view. Errors are only logged.
     */
    public void markDisclaimerRead(final FyiTableRow row) {
        AppPlatformHolder.getSessionController().getStatusProvider().loadDisclaimer(row.getNotificationData().getType(), new FyiCallback() {
            @Override
            public void onError(String errorDescription) {
                CommonUtils2.logErrorMessage(errorDescription);
            }

            @Override
            public void onSuccess(int seq) {
                AppPlatformHolder.getSessionController().getStatusProvider().fetchConfigs(new FyiConfigurationListener() {
                    @Override
                    public void onError(String errorDescription) {
                        CommonUtils2.logErrorMessage(errorDescription);
                    }

                    @Override
                    public void onConfigurations(int count, List<FyiConfiguration> configs) {
                        // Config and row updates run only while still subscribed, since the reply
                        // can arrive after the screen has unsubscribed; otherwise only a log line
                        // is written.
                        if (isSubscribed()) {
                            TopicKey propertyType = row.getNotificationData().getType();
                            for (FyiConfiguration config : configs) {
                                if (propertyType.equals(config.getType())) {
                                    config.setTrusted(true);
                                    break;
                                }
                            }
                            row.getNotificationData().setDisclaimerChecked(true);
                            row.getNotificationData().persist();
                            AppPlatformHolder.getSessionController().getStatusProvider().refresh(row.getNotificationId());
                            // Scrolling needs the adapter's index lookup, so it is skipped when
                            // the callbacks are of another type.
                            if (getTableModel().getCallbacks() instanceof BaseFyiTableModelAdapter) {
                                int index = ((BaseFyiTableModelAdapter) getTableModel().getCallbacks()).indexOfFyiId(row.getNotificationData().getId());
                                getTableModel().getCallbacks().scrollToRow(index);
                            }
                        } else {
                            CommonUtils2.logMessage("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                        }
                    }

                    @Override
                    public void onSuccess(int requestId) {
                        // The configurations arrive in onConfigurations; nothing else to do.
                    }

                    @Override
                    public void onFailure(int errorCode) {

                    }
                });
            }
        });
    }

    /**
     * Decides whether a tapped row can expand at once or first needs its disclaimer details, based
     * on the current trust flag for the row's type.
     */
    public void processDisclaimer(final BaseFyiTableModelAdapter.Origin origin, final String id) {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getCallbacks();
        if (adapter == null) {
            return;
        }
        final FyiTableRow row = adapter.findRowById(id);
        if (row == null) {
            return;
        }

        AppPlatformHolder.getSessionController().getStatusProvider().fetchConfigs(new FyiConfigurationListener() {
            @Override
            public void onError(String errorDescription) {
                CommonUtils2.logErrorMessage(errorDescription);
            }

            @Override
            public void onConfigurations(int count, List<FyiConfiguration> configs) {
                // Starts true, so a type with no matching configuration is treated as trusted and
                // expands. A match replaces it with that configuration's trusted flag and copies
                // the flag to the row; only the first match counts.
                boolean foundForType = true;
                for (FyiConfiguration config : configs) {
                    if (row.getNotificationData().getType().equals(config.getType())) {
                        foundForType = config.getTrusted();
                        row.getNotificationData().setDisclaimerChecked(foundForType);
                        break;
                    }
                }
                // Expands when the row is already open, the type is trusted, or disclaimer HTML is
                // already loaded. Example: an untrusted type with no HTML and a closed row falls
                // through; the detail task starts only when getCurrentState() is null, and
                // otherwise nothing happens.
                if (row.getRowState().isOpened() || foundForType || !StringUtils.isEmpty(row.getNotificationData().getDisclaimerHtml())) {
                    adapter.handleExpandRequest(origin, id);
                } else if (getCurrentState() == null) {
                    new FyiDetailLoadTask(origin, id, FyiSubscriptionBase.this).execute();
                }
            }

            @Override
            public void onSuccess(int requestId) {
                // The configurations arrive in onConfigurations; nothing else to do.
            }

            @Override
            public void onFailure(int errorCode) {

            }
        });

    }

    /**
     * Highlights the row to match the checkbox state before deciding how to deliver the
     * disclaimer.
     */
    public void setDisclaimerChecked(String id, boolean checked) {

        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getCallbacks();
        if (adapter == null) {
            return;
        }
        FyiTableRow row = adapter.findRowById(id);
        if (row == null) {
            return;
        }

        // load the disclaimer html first when it is checked and not loaded yet
        row.setHighlighted(checked);
        if (checked && StringUtils.isEmpty(row.getNotificationData().getDisclaimerHtml())) {
            new FyiDetailLoadTask(BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, id, this).execute();
        } else {
            // Reached when unchecked or when HTML is already cached; the cached value, which may
            // be empty when unchecked, goes to the subclass as is.
            requestDisclaimer(adapter, row.getNotificationData().getDisclaimerHtml(), BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, id);
        }
    }

    public void showExtendedHtml(String id) {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getCallbacks();
        if (adapter == null) {
            return;
        }
        FyiTableRow row = adapter.findRowById(id);
        if (row == null) {
            return;
        }
        // Empty or null extended HTML triggers a load task instead of a dialog.
        if (StringUtils.isEmpty(row.getNotificationData().getExtendedHtml())) {
            // load the html asynchronously
            new FyiHtmlLoadTask(id, this).execute();
        } else {
            Bundle data = new Bundle();
            data.putString("extended_html", row.getNotificationData().getExtendedHtml());
            // The HTML travels in the bundle under "extended_html" with dialog id 99; if no
            // activity is attached, nothing is shown.
            T act = activity();
            if (act != null) {
                act.showDialog(99, data);
            }
        }
    }

    /**
     * Subclasses decide how to present the disclaimer HTML for a row, given the origin of the
     * request.
     */
    public abstract void requestDisclaimer(BaseFyiTableModelAdapter adapter, String html, BaseFyiTableModelAdapter.Origin origin, String id);

    /**
     * Supplies the model whose callbacks this class casts to BaseFyiTableModelAdapter for row
     * lookups.
     */
    public abstract FyiListTableModel getTableModel();
}
