package tradedata;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import trades.TradeSortMethod;

/**
 * The sort order of the trades list, shared by the trades screen and its sort sheet. Choosing a
 * method saves it and asks the sheet to close.
 */
public class TradesSortViewModel extends ViewModel {

    private final MutableLiveData<SortState> m_state = new MutableLiveData<>(new SortState(TradeSortMethod.Companion.loadSaved(), null));

    public void observe(LifecycleOwner owner, Observer<SortState> observer) {
        m_state.observe(owner, observer);
    }

    public SortState getSortState() {
        return m_state.getValue();
    }

    public void selectSortMethod(TradeSortMethod sortMethod) {
        TradeSortMethod.Companion.saveSelected(sortMethod.getId());
        m_state.setValue(new SortState(sortMethod, Boolean.TRUE));
    }

    public void onDismissHandled() {
        SortState state = m_state.getValue();
        if (state != null) {
            m_state.setValue(new SortState(state.getSortMethod(), null));
        }
    }

    /** Reads the saved method again, e.g. after another screen changed it. */
    public void refresh() {
        m_state.setValue(new SortState(TradeSortMethod.Companion.loadSaved(), null));
    }

    public static class SortState {
        private final TradeSortMethod m_sortMethod;
        // non-null while the sort sheet should close
        private final Boolean m_dismissEvent;

        public SortState(TradeSortMethod sortMethod, Boolean dismissEvent) {
            m_sortMethod = sortMethod;
            m_dismissEvent = dismissEvent;
        }

        public TradeSortMethod getSortMethod() {
            return m_sortMethod;
        }

        public Boolean getDismissEvent() {
            return m_dismissEvent;
        }
    }
}
