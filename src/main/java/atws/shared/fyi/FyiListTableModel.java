/*
 * Keeps the rows of a notification table sorted newest first and updates them from the FYI service
 * through one listener. Listener callbacks hand their work to the model through post Runnables.
 * Each Runnable first removes the trailing placeholder row, then changes rows, re-adds the
 * placeholder while the service is still loading, and refreshes the table. A non-empty batch of
 * notifications first triggers fetchConfigs. The returned configurations decide each row's
 * selected and trusted flags, and whether an opened, untrusted notification needs a sendUpdate
 * round trip for disclaimer text before rows are added. subscribe clears rows and registers the
 * listener; unsubscribe does the reverse.
 */
package atws.shared.fyi;

import amc.table.ListState;

import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableCallbacks;

import common.BaseUtils;

import control.Control;

import feature.fyi.lib.model.ConfigListener;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.TopicKey;
import feature.fyi.lib.model.ClientConfig;

import fyi.FyiListener;
import fyi.FyiManager;
import fyi.NotificationItem;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;

import app.ids.StringIds;

import java.util.Date;
import java.util.List;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class FyiListTableModel extends RowSelection<FyiTableRow> {

    /**
     * rowState and selectedId record which notification should open. onConfigurations writes them
     * when it picks an id and then reads them to decide whether disclaimer text must be fetched.
     * Starting CLOSED means nothing opens until an id is chosen.
     */
    public FyiTableRow.FyiRowState rowState = FyiTableRow.FyiRowState.CLOSED;
    public String selectedId;

    public enum EmptyStatus {
        LOADING, NO_NOTIFICATIONS
    }

    /**
     * One shared placeholder instance is appended and removed again and again. Its no-arg
     * constructor marks it selected, and removeLastPlaceholderRow relies on that to recognise it.
     */
    public final FyiTableRow placeholderRow = new FyiTableRow();

    @Override
    public String emptyMessage() {
        return AndroidResources.getJoinedString(StringIds.emptyListMessage, "${companyName}");
    }

    /**
     * A single listener instance is built per model, so the same object reaches both addListener
     * and removeListener.
     */
    public final FyiListener listener = new Listener(this);

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String currentOpenedId) {
        this.selectedId = currentOpenedId;
    }

    public FyiTableRow.FyiRowState getRowState() {
        return rowState;
    }

    public void setRowState(FyiTableRow.FyiRowState rowState) {
        this.rowState = rowState;
    }

    private static class Listener implements FyiListener {
        private final FyiListTableModel model;

        Listener(FyiListTableModel model) {
            this.model = model;
        }

        public void onConfigsChanged(final List<FyiConfiguration> configs) {
            model.post(new UpdateActionsRunnable(configs));
        }

        /**
         * Scans configs in order and returns the enabled flag of the first one whose type equals
         * key. It returns false when the list is empty or nothing matches.
         */
        private boolean isActionEnabled(TopicKey key, List<FyiConfiguration> configs) {
            for (FyiConfiguration config : configs) {
                if (config.getType().equals(key)) {
                    return config.getEnabled();
                }
            }
            return false;
        }

        public void onNotificationChanged(final FYINotification notification, final List<FyiConfiguration> configs) {
            model.post(new UpdateRowRunnable(notification, configs));
        }

        @Override
        public void onStopped() {
            model.post(new ReloadRunnable());
        }

        /**
         * Rows for a non-empty batch are inserted only after fetchConfigs answers in
         * NotificationsCallback. A null or empty batch switches the table to its empty state
         * instead.
         */
        public void onNotificationsAdded(List<FYINotification> list) {
            if (list != null && !list.isEmpty()) {
                getFyiService().fetchConfigs(new NotificationsCallback(list));
            } else {
                model.post(new NoNotificationsRunnable());
            }
        }

        private class UpdateActionsRunnable implements Runnable {
            private final List<FyiConfiguration> actions;

            public UpdateActionsRunnable(List<FyiConfiguration> actions) {
                this.actions = actions;
            }

            /**
             * The placeholder is taken out first because its notification data is null and the
             * loop dereferences it. Each row takes the enabled flag of the first config with an
             * equal type, with nulls compared by equalObjects. Rows with no matching config keep
             * their previous selection.
             */
            public void run() {
                removePlaceholder(model);
                for (FyiTableRow row : model.rows()) {
                    TopicKey rowType = row.getNotificationData().getType();
                    for (FyiConfiguration config : actions) {
                        if (BaseUtils.equalObjects(rowType, config.getType())) {
                            row.getNotificationData().setSelected(config.getEnabled());
                            break;
                        }
                    }
                }
                addPlaceholder(model);
                model.refresh();
            }
        }

        private class UpdateRowRunnable implements Runnable {
            private final FYINotification notification;
            private final List<FyiConfiguration> actions;

            UpdateRowRunnable(FYINotification notification, List<FyiConfiguration> actions) {
                this.notification = notification;
                this.actions = actions;
            }

            /**
             * Only a row whose notification has the same category and is equal to the incoming one
             * is updated, with enabled looked up by category through isActionEnabled.
             */
            public void run() {
                removePlaceholder(model);
                for (FyiTableRow row : model.rows()) {
                    FYINotification currentNotification = row.getNotificationData().getNotification();
                    TopicKey type = currentNotification.getCategory();
                    if (type.equals(notification.getCategory())) {
                        boolean enabled = isActionEnabled(type, actions);
                        if (currentNotification.equals(notification)) {
                            row.updateNotification(notification, enabled);
                        }
                    }
                }
                addPlaceholder(model);
                model.refresh();
            }
        }

        private class ReloadRunnable implements Runnable {
            /**
             * Unlike the other Runnables this one does not re-add the placeholder, so after the
             * service stops the list ends without it.
             */
            public void run() {
                removePlaceholder(model);
                model.refresh();
            }
        }

        private class NoNotificationsRunnable implements Runnable {
            public void run() {
                // showEmptyStatus already refreshes an attached adapter; model.refresh then
                // refreshes the model itself.
                model.showEmptyStatus(EmptyStatus.NO_NOTIFICATIONS);
                model.refresh();
            }
        }

        private class NotificationsCallback implements FyiConfigurationListener {
            private final List<FYINotification> list;

            public NotificationsCallback(List<FYINotification> list) {
                this.list = list;
            }

            public void onError(String errorMessage) {
                CommonUtils2.logErrorMessage(errorMessage);
            }

            public void onSuccess(int configurationsId) {
                // No action needed
            }

            /**
             * A pending id from Control wins and is cleared at once, so it applies to one load
             * only. Without one, an adapter that has expansion suppressed gets the latest unread
             * notification selected, and its flag is reset. The callbacks are cast to
             * BaseFyiTableModelAdapter here. Any chosen id opens the model's row state.
             */
            public void onConfigurations(int configurationsId, final List<FyiConfiguration> actions) {
                String selectId = Control.getInstance().getPendingNotificationId();
                if (selectId != null) {
                    Control.getInstance().setPendingNotificationId(null);
                } else if (model.getCallbacks() != null) {
                    BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) model.getCallbacks();
                    if (adapter.isExpansionSuppressed()) {
                        selectId = findLatestUnread(list);
                        adapter.setExpansionSuppressed(false);
                    }
                }

                if (selectId != null) {
                    model.setSelectedId(selectId);
                    model.setRowState(FyiTableRow.FyiRowState.OPENED);
                }

                // The search runs from the end of the list. If the selected notification's
                // category is not the default type and has an untrusted config, the method returns
                // and leaves row insertion to OpenNotificationCallback. For example, a match at
                // index 2 sends index 2, so only that row later gets the disclaimer. The category
                // is compared to the default key by reference.
                if (model.getRowState().isOpened()) {
                    for (int index = list.size() - 1; index >= 0; index--) {
                        FYINotification notification = list.get(index);
                        if (notification.getNotificationId().equals(getSelectedIdOf(model))) {
                            TopicKey key = notification.getCategory();
                            FyiConfiguration action = FyiManager.findConfigByType(actions, key.getCode());
                            if (key != ClientConfig.defaultType.getKey() && action != null && !action.getTrusted()) {
                                getFyiService().sendUpdate(key, new OpenNotificationCallback(key, actions, index));
                                return;
                            }
                            break;
                        }
                    }
                }

                addLoadedRows(actions, list);
            }

            /**
             * Keeps the unread notification with a strictly later date, so on equal dates the
             * earlier one in the list wins. It returns null when the list is empty or everything
             * is read.
             */
            private String findLatestUnread(List<FYINotification> list) {
                if (list.isEmpty()) return null;

                FYINotification latestUnread = null;
                for (FYINotification notification : list) {
                    if (!notification.isRead()) {
                        if (latestUnread == null || notification.getDate().after(latestUnread.getDate())) {
                            latestUnread = notification;
                        }
                    }
                }
                return latestUnread != null ? latestUnread.getNotificationId() : null;
            }

            private class OpenNotificationCallback implements ConfigListener {
                private final TopicKey key;
                private final List<FyiConfiguration> actions;
                private final int index;

                public OpenNotificationCallback(TopicKey key, List<FyiConfiguration> actions, int index) {
                    this.key = key;
                    this.actions = actions;
                    this.index = index;
                }

                /**
                 * Rows are still added on error, without details, so a failed disclaimer request
                 * does not leave the list unfilled.
                 */
                public void onError(String errorMessage) {
                    CommonUtils2.logErrorMessage(errorMessage);
                    addLoadedRows(actions, list);
                }

                public void onSuccess(int configurationsId) {
                    // No action needed
                }

                public void onConfig(DisclaimerMessage disclaimerMessage) {
                    // The disclaimer text is attached only to the notification at the index
                    // recorded when the update was sent.
                    String details = FyiManager.getDisclaimerText(disclaimerMessage, key);
                    queueAddRows(actions, list, index, details);
                }
            }
        }

        /**
         * Compares each row's notification with equalObjects. Callers remove the placeholder
         * beforehand, because its null notification data would fail here.
         */
        private boolean containsNotification(FYINotification notification) {
            for (FyiTableRow row : model.rows()) {
                if (BaseUtils.equalObjects(row.getNotificationData().getNotification(), notification)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Flag derivation, traced: with no config, canDisable is false, selected true and trusted
         * true. A config that cannot be disabled still yields selected true whatever its enabled
         * flag. Only a disableable, disabled config yields selected false. removeExisting only
         * adds a refresh, and every caller passes false.
         */
        private void createRow(FYINotification notification, boolean removeExisting, List<FyiConfiguration> actions, String details) {
            FyiConfiguration config = FyiManager.findConfigByType(actions, notification.getCategory().getCode());
            boolean hasAction = config != null;
            boolean canDisable = hasAction && config.getCanDisable();
            boolean selected = !canDisable || config.getEnabled();
            boolean trusted = !hasAction || config.getTrusted();
            NotificationItem notificationData = new NotificationItem(notification, selected, trusted, canDisable);
            FyiTableRow row = new FyiTableRow(notificationData, hasAction);
            if (details != null) {
                row.getNotificationData().setDetails(details);
            }

            insertRow(model, row);

            if (removeExisting) {
                model.refresh();
            }
        }

        /**
         * Index -1 matches no position, so no row receives details.
         */
        private void addLoadedRows(List<FyiConfiguration> actions, List<FYINotification> notifications) {
            queueAddRows(actions, notifications, -1, null);
        }

        private void queueAddRows(List<FyiConfiguration> actions, List<FYINotification> notifications, int index, String details) {
            model.post(new RefreshRowsRunnable(notifications, details, index, actions));
        }

        /**
         * The selectId field receives the details string passed by queueAddRows, and it is applied
         * only at selectIndex. Notifications already present are skipped, so repeated batches do
         * not duplicate rows. The sync count is reset only when the callbacks are a
         * BaseFyiTableModelAdapter.
         */
        private class RefreshRowsRunnable implements Runnable {
            private final List<FyiConfiguration> actions;
            private final String selectId;
            private final List<FYINotification> notifications;
            private final int selectIndex;

            public RefreshRowsRunnable(List<FYINotification> notifications, String selectId, int selectIndex, List<FyiConfiguration> actions) {
                this.notifications = notifications;
                this.selectId = selectId;
                this.selectIndex = selectIndex;
                this.actions = actions;
            }

            public void run() {
                removePlaceholder(model);
                for (int i = 0; i < notifications.size(); i++) {
                    FYINotification notification = notifications.get(i);
                    if (!containsNotification(notification)) {
                        if (selectId != null && i == selectIndex) {
                            createRow(notification, false, actions, selectId);
                        } else {
                            createRow(notification, false, actions, null);
                        }
                    }
                }

                TableCallbacks<FyiTableRow> adapter = model.getCallbacks();
                if (adapter instanceof BaseFyiTableModelAdapter) {
                    ((BaseFyiTableModelAdapter) adapter).resetSyncCount();
                }

                addPlaceholder(model);
                model.refresh();
            }
        }

        public void onCountChanged(int count) {
            // No action needed
        }
    }

    /**
     * The clear is posted like every other row change rather than done directly. The listener is
     * then registered and loadMoreIfNeeded asks the service for data, which later arrives through
     * onNotificationsAdded.
     */
    public void subscribe() {
        post(new Runnable() {
            public void run() {
                getRows().clear();
            }
        });
        getFyiService().addListener(listener);
        getFyiService().loadMoreIfNeeded();
    }

    public void unsubscribe() {
        // The listener is removed before the clear is posted, so the service stops feeding the
        // model before its rows are emptied.
        getFyiService().removeListener(listener);
        post(new Runnable() {
            public void run() {
                getRows().clear();
            }
        });
    }

    public String loggerName() {
        return "FyiListTableModel";
    }

    /**
     * getRows is returned as a typed list, and the unchecked warning for that conversion is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    private List<FyiTableRow> rows() {
        return getRows();
    }

    public FyiListTableModel() {
        this(null);
    }

    public FyiListTableModel(TableAdapter2 adapter) {
        super(adapter);
    }

    public static void insertRow(FyiListTableModel model, FyiTableRow row) {
        model.insertRowByDate(row);
    }

    /**
     * Walks back from the end while the new date is not before the row's date, then inserts after
     * where it stopped, keeping rows newest first. Example: dates [10, 8, 5] with new 7 stops at 8
     * and gives [10, 8, 7, 5]. With new 8 it passes the existing 8 and lands ahead of it. An empty
     * list inserts at 0. Rows need non-null dates, which is why the placeholder is removed first.
     */
    public final void insertRowByDate(FyiTableRow row) {
        Date date = row.getDate();
        int index = rows().size() - 1;
        while (index >= 0 && !date.before(rows().get(index).getDate())) {
            index--;
        }
        rows().add(index + 1, row);
    }

    /**
     * The placeholder is appended only while the service reports loading. It always goes at the
     * end, which is the only position removeLastPlaceholderRow checks.
     */
    public final void addPlaceholderRow() {
        FyiManager fyiService = getFyiService();
        if (fyiService.isLoading()) {
            placeholderRow.colorId = StringIds.placeholderMessage;
            rows().add(placeholderRow);
        }
    }

    public static void addPlaceholder(FyiListTableModel model) {
        model.addPlaceholderRow();
    }

    public static void removePlaceholder(FyiListTableModel model) {
        model.removeLastPlaceholderRow();
    }

    public static FyiManager getFyiService() {
        return getFyiServiceInstance();
    }

    public static String getSelectedIdOf(FyiListTableModel model) {
        return model.selectedId;
    }

    /**
     * The service is the status provider of the current session controller, and it is looked up on
     * every call rather than cached.
     */
    public static FyiManager getFyiServiceInstance() {
        return AppPlatformHolder.getSessionController().getStatusProvider();
    }

    /**
     * Both cases set the list state and refresh an attached adapter; with no callbacks only the
     * state changes.
     */
    public void showEmptyStatus(EmptyStatus status) {
        switch (status) {
            case LOADING:
                setListState(ListState.LOADING, null);
                TableCallbacks<FyiTableRow> adapter = getCallbacks();
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
            case NO_NOTIFICATIONS:
                setListState(ListState.EMPTY, null);
                adapter = getCallbacks();
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
        }
    }

    /**
     * Only the last row is checked, and it is removed when selected, the mark that the placeholder
     * constructor sets.
     */
    public final void removeLastPlaceholderRow() {
        int lastIndex = rows().size() - 1;
        if (lastIndex >= 0 && rows().get(lastIndex).isSelected()) {
            rows().remove(lastIndex);
        }
    }

    /**
     * colorId is always updated. The row is added through the adapter, not rows(), and only when
     * the service is loading and an adapter is attached.
     */
    public void setPlaceholderState(int stringId) {
        placeholderRow.colorId = stringId;
        TableCallbacks<FyiTableRow> adapter = getCallbacks();
        FyiManager fyiService = getFyiService();
        if (fyiService.isLoading() && adapter != null) {
            adapter.addRow(placeholderRow);
        }
    }
}
