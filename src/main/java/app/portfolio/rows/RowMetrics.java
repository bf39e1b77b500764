package app.portfolio.rows;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One expand or collapse of a partitioned portfolio row, run as an animation of the list: the rows
 * that appear grow from no height to their full height, the rows that go shrink to none, and every
 * other row keeps its full height.
 */
public class RowMetrics extends Animation {
    public static final long DURATION_MS = 250;

    public final String m_rowId;
    public final RecyclerView m_recyclerView;
    /**
     * Rows changed by the toggle, by row id: true for a row that appears, false for one that goes.
     */
    public final Map<String, Boolean> m_changes = new HashMap<>();
    public final List<Runnable> m_onEndActions = new ArrayList<>();
    public float m_progress;
    public boolean m_finished;

    public RowMetrics(String rowId, RecyclerView recyclerView) {
        m_rowId = rowId;
        m_recyclerView = recyclerView;
        setDuration(DURATION_MS);
    }

    public String getRowId() {
        return m_rowId;
    }

    public void addChange(String rowId, boolean appearing) {
        m_changes.put(rowId, appearing);
    }

    public boolean hasChanges() {
        return !m_changes.isEmpty();
    }

    /**
     * The action runs once, when the change has been applied.
     */
    public void addOnEndAction(Runnable action) {
        if (action != null) {
            m_onEndActions.add(action);
        }
    }

    /**
     * Applies the change at once: appearing rows take their full height and going rows none.
     */
    public void applyWithoutAnimation() {
        m_progress = 1f;
        redraw();
        finish();
    }

    /**
     * The share of its full height the row has now: 1 for a row this change does not touch.
     */
    public float getHeightRatio(PartitionedPortfolioRow row) {
        Boolean appearing = m_changes.get(row.getRowId());
        if (appearing == null) {
            return 1f;
        }
        return appearing ? m_progress : 1f - m_progress;
    }

    /**
     * The smallest height share of the changed rows; 1 when no row changes.
     */
    public float getMinRatio() {
        float min = 1f;
        for (Boolean appearing : m_changes.values()) {
            min = Math.min(min, appearing ? m_progress : 1f - m_progress);
        }
        return min;
    }

    /**
     * True unless the toggled row itself is one of the rows that go.
     */
    public boolean isVisibleRow() {
        return !Boolean.FALSE.equals(m_changes.get(m_rowId));
    }

    /**
     * A cancelled change is applied at once, so the rows end as the change leaves them and the end
     * actions (a retry waiting for this change among them) run.
     */
    @Override
    public void cancel() {
        super.cancel();
        // taken off the list, so a change that had not started counts as gone, not as running
        m_recyclerView.clearAnimation();
        applyWithoutAnimation();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        m_progress = interpolatedTime;
        redraw();
        if (interpolatedTime >= 1f) {
            finish();
        }
    }

    public final void redraw() {
        RecyclerView.Adapter<?> adapter = m_recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void finish() {
        if (!m_finished) {
            m_finished = true;
            for (Runnable action : m_onEndActions) {
                action.run();
            }
        }
    }
}
