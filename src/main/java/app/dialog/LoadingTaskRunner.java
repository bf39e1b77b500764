package app.dialog;

import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;
import app.remote.CqeServiceResponse;

/**
 * Shows the loading view of a dialog's content until its task arrives, then the task's text in
 * the label.
 */
public class LoadingTaskRunner {
    public final View contentView;
    public CqeServiceResponse task;

    public LoadingTaskRunner(View contentView) {
        this.contentView = contentView;
    }

    /**
     * A null task means still loading.
     */
    public void setTask(CqeServiceResponse task) {
        this.task = task;
        if (task == null) {
            setLoadingVisible(true);
        } else {
            stop();
            TextView label = (TextView) contentView.findViewById(ViewIds.label);
            if (label != null) {
                label.setText(task.m_text);
            }
        }
    }

    public void stop() {
        setLoadingVisible(false);
    }

    public void setLoadingVisible(boolean visible) {
        View loading = contentView.findViewById(ViewIds.loading_view);
        if (loading != null) {
            loading.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
