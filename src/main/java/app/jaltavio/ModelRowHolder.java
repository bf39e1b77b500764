/*
 * Row selection that owns an orders logic object. onStart subscribes it; onStop runs the base stop
 * and then unsubscribes it. Runnables the logic hands to postToUi go through post. setModel must
 * run before onStart or onStop, since both use the model without a null check.
 */
package app.jaltavio;

import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

import logic.AbstractOrdersLogic;
import logic.LogicCallbacks;

public abstract class ModelRowHolder<T extends AbstractOrdersLogic> extends RowSelection implements LogicCallbacks {
    public T m_model;

    public ModelRowHolder() {
        this(null);
    }

    public ModelRowHolder(TableAdapter2 table) {
        super(table);
    }

    @Override
    public void onStart() {
        m_model.subscribe();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_model.unsubscribe();
    }

    @Override
    public void postToUi(Runnable runnable) {
        post(runnable);
    }

    public T getModel() {
        return m_model;
    }

    /** The title of the list; none unless a subclass names one. */
    public String getTitle() {
        return null;
    }

    public void setModel(T model) {
        m_model = model;
    }
}
