/*
 * Fragment base that resolves the view with the subclass's listId into a ListView or RecyclerView
 * field on first need and binds the subclass's adapter to whichever exists, trying the list first.
 * Both fields are cleared when the fragment's view is destroyed, so a recreated view is looked up
 * afresh.
 */
package atws.ui.table;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.TableCallbacks;

public abstract class TableListFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {
  private ListView m_list = null;
  private RecyclerView m_recyclerView = null;

  public abstract TableCallbacks adapter();

  public abstract int listId();

  /**
   * getList runs the lookup. getRecyclerView is consulted only when no ListView was stored.
   */
  public void bindTable() {
    ListView list = getList();
    if (list != null) {
      bindTable(list, adapter());
    } else {
      RecyclerView recyclerView = getRecyclerView();
      if (recyclerView != null) {
        bindTable(recyclerView, adapter());
      }
    }
  }

  public void unbindTable() {
    // Clears the cached ListView so a later getList looks the view up again; the RecyclerView
    // field keeps its value.
    m_list = null;
    unbindTable(adapter());
  }

  public void unbindTable(TableCallbacks adapter) {
    adapter.hideProgress();
  }

  public void bindTable(ListView list, TableCallbacks adapter) {
    list.setAdapter((BaseTableAdapter) adapter);
    adapter.invalidateRows();
  }

  public void bindTable(RecyclerView recyclerView, TableCallbacks adapter) {
    recyclerView.setAdapter((FixedColumnTableModelAdapter) adapter);
    adapter.invalidateRows();
  }

  public ListView getList() {
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
    return m_list;
  }

  public RecyclerView getRecyclerView() {
    if (m_list == null && m_recyclerView == null) {
      initList();
    }
    return m_recyclerView;
  }

  /**
   * Returns whatever view was found, even one of neither type, in which case both fields stay as
   * they were.
   */
  public View initList() {
    View view = findViewById(listId());
    if (view instanceof ListView) {
      m_list = (ListView) view;
    } else if (view instanceof RecyclerView) {
      m_recyclerView = (RecyclerView) view;
    }

    return view;
  }

  @Override
  public void onDestroyViewGuarded() {
    // Clearing both fields before the superclass call keeps them from holding views of the
    // destroyed hierarchy.
    m_list = null;
    m_recyclerView = null;
    super.onDestroyViewGuarded();
  }
}
