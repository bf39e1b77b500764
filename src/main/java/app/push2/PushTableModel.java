/*
 * Table model for the push message list: it mirrors the handler's messages as PushMessageRow
 * objects sorted newest first and restores the selection after reloads. While subscribed it
 * listens to PushMessageHandler, adding one row per new message and rebuilding all rows when
 * messages are cleared. Row changes run inside post, and fireDataChanged then tells the view.
 * setPendingSelect asks the next reload to open the latest unread message when nothing is
 * selected.
 */
package app.push2;

import amc.table.ListState;

import app.ids.StringIds;
import app.resources.AndroidResources;

import atws.shared.ui.table.Filter2;
import atws.shared.ui.table.RowSelection;

import com.raltara.service.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushTableModel extends RowSelection {
    /**
     * Dates are compared in reverse, so a message dated 200 sorts before one dated 100; the
     * identity check returns early when a row is compared with itself.
     */
    private static final Comparator<PushMessageRow> newestFirst = new Comparator<PushMessageRow>() {
        @Override
        public int compare(PushMessageRow lhs, PushMessageRow rhs) {
            if (lhs == rhs) return 0;
            return rhs.getMessage().getDate().compareTo(lhs.getMessage().getDate());
        }
    };

    /**
     * If true, select the latest unread message if one exists.
     */
    private boolean pendingSelect;

    /**
     * Built once when the class loads and used as the empty-list text set in the constructor.
     */
    private static final String companyTitle = AndroidResources.getJoinedString(StringIds.push_no_messages, "${companyName}");

    private final PushMessageHandler.Listener messageListener = new PushMessageHandler.Listener() {
        @Override
        public void onMessageAdded(final PushMessage message) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A new row is added and the whole list is sorted again, so the newest-first
                    // order holds without a reload.
                    final PushMessageRow row = new PushMessageRow(message);
                    getRows().add(row);
                    Collections.sort(getRows(), getComparator());
                    fireDataChanged();
                }
            });
        }

        @Override
        public void onMessagesCleared() {
            // Clearing rebuilds the rows from the handler's current list instead of emptying them
            // directly.
            reloadMessages();
        }
    };

    public PushTableModel() {
        super(null);
        // The list starts in the EMPTY state with the no-messages text until a reload fills it.
        setListState(ListState.EMPTY, companyTitle);
    }

    public static Comparator<PushMessageRow> getComparator() {
        return newestFirst;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The listener is registered first, then the rows are loaded from the handler's current
        // messages.
        PushMessageHandler.getInstance().addListener(messageListener);
        reloadMessages();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // After this, handler events no longer reach this model.
        PushMessageHandler.getInstance().removeListener(messageListener);
    }

    @Override
    public String getName() {
        return "TwsPushTableModel";
    }

    public void setPendingSelect(boolean pending) {
        pendingSelect = pending;
    }

    private void selectPendingMessage() {
        // The callbacks object is cast to PushTableAdapter, so the cast fails for any other kind
        // of callbacks.
        PushTableAdapter adapter = (PushTableAdapter) getCallbacks();
        PushMessageRow current = adapter != null ? adapter.getSelectedRow() : null;
        PushMessage message = null;
        // An existing selection takes priority: its message is selected again in the rebuilt rows,
        // and pendingSelect stays set for a later reload.
        if (current != null) {
            message = current.getMessage();
        } else if (pendingSelect) {
            // The flag is consumed here even when no adapter is attached or no unread message
            // exists, so it acts once.
            pendingSelect = false;
            message = PushMessageHandler.getInstance().getLatestMessage();
        }
        if (message != null && adapter != null) {
            final PushMessage target = message;
            int row = adapter.indexOfRow(new Filter2<PushMessageRow>() {
                @Override
                public boolean accept(PushMessageRow viewData) {
                    // Matching uses PushMessage equality because every reload creates new row
                    // objects.
                    return viewData.getMessage().equals(target);
                }
            });
            if (row >= 0) {
                // Clearing first leaves only the matched row open; toggling it flags the row,
                // which also marks its message read.
                adapter.clearSelection();
                adapter.toggleRow(row);
            }
        }
    }

    private void reloadMessages() {
        post(new Runnable() {
            @Override
            public void run() {
                List<PushMessageRow> viewDataList = new ArrayList<PushMessageRow>();
                for (PushMessage message : PushMessageHandler.getInstance().getMessageList()) {
                    viewDataList.add(new PushMessageRow(message));
                }

                // Old rows are dropped and replaced with a fresh row for each handled message,
                // then sorted and announced before the selection is restored.
                clearRows();

                getRows().addAll(viewDataList);
                Collections.sort(getRows(), getComparator());

                fireDataChanged();
                selectPendingMessage();
            }
        });
    }
}
