/*
 * Base activity that finds the view with the subclass's listId, which may be a ListView or a
 * RecyclerView, and attaches the subclass's table adapter to it. While neither field is set, the
 * lookup runs lazily from bindTable, from either getter and on resume, and the view is stored in
 * whichever field matches its type. Binding casts the adapter to the adapter type for that view
 * and asks it to invalidate its rows. Unbinding only hides the adapter's progress.
 */
package atws.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableCallbacks;

public abstract class TableListActivity<T extends BaseSubscription<?>, U extends BaseActivityDelegate> extends BaseSingleFragmentActivity<U> {
  private ListView m_list = null;
  private RecyclerView m_recyclerView = null;

  public abstract TableCallbacks adapter();

  public abstract int listId();

  /**
   * If the id resolves to neither type, both fields stay null and the next caller looks it up
   * again.
   */
  private void initList() {
    View view = findViewById(listId());
    if (view instanceof ListView) {
      m_list = (ListView) view;
    } else if (view instanceof RecyclerView) {
      m_recyclerView = (RecyclerView) view;
    }
  }

  public void bindTable() {
    // Looks up the view first if neither field is set yet; if no view has that id, this binds
    // nothing.
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
    if (m_list != null) {
      bindTable(m_list, adapter());
    } else if (m_recyclerView != null) {
      bindTable(m_recyclerView, adapter());
    }
  }

  public void unbindTable() {
    unbindTable(adapter());
  }

  public void unbindTable(TableCallbacks adapter) {
    adapter.hideProgress();
  }

  public void bindTable(ListView list, TableCallbacks adapter) {
    // For a list the adapter must be a BaseTableAdapter, or this cast throws ClassCastException.
    list.setAdapter((BaseTableAdapter) adapter);
    adapter.invalidateRows();
  }

  public void bindTable(RecyclerView recyclerView, TableCallbacks adapter) {
    // For a RecyclerView the adapter must be a FixedColumnTableModelAdapter, or this cast throws
    // ClassCastException.
    recyclerView.setAdapter((FixedColumnTableModelAdapter) adapter);
    adapter.invalidateRows();
  }

  public ListView getList() {
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
    // Null when the view found is a RecyclerView or of neither type.
    return m_list;
  }

  public RecyclerView getRecyclerView() {
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
    return m_recyclerView;
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Each resume retries the lookup until a view of either type has been stored.
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
  }
}
