/*
 * Shows LorvaVia errors in a RecyclerView backed by LorvaViaErrorAdapter and passes a tapped item
 * to the registered ErrorSelectionListener. The listener is a plain field that is not saved with
 * instance state, so after recreation the owner must set it again, as LorvaViaErrorsController
 * does.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.branezo.LorvaViaErrorInfo;
import app.lanrinix.LorvaViaErrorAdapter;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;

/**
 * Lists LorvaVia errors and reports a tapped error to the listener set through
 * setOnLorvaViaErrorsFragmentListener.
 */
public class LorvaViaErrorsFragment extends LorvaViaBaseFragment {

    /**
     * Null until setOnLorvaViaErrorsFragmentListener is called. Taps made before then are dropped.
     */
    private ErrorSelectionListener m_listener;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.lorvavia_errors_fragment, container, false);

        final RecyclerView errorsRecyclerView = view.findViewById(R.id.errorsRecyclerView);
        // Tells the RecyclerView that changes to the adapter's content do not change its own size,
        // so it can skip a full layout pass on updates.
        errorsRecyclerView.setHasFixedSize(true);
        SelectableAdapter<LorvaViaErrorAdapter.ErrorViewHolder, LorvaViaErrorInfo> adapter = new LorvaViaErrorAdapter(getActivity());
        errorsRecyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<LorvaViaErrorInfo>() {
            @Override
            public void onItemClick(SelectableAdapter selectableAdapter, LorvaViaErrorInfo item, View view) {
                // Guards against taps that arrive before the owner has registered.
                if (m_listener != null) {
                    m_listener.onErrorSelected(item);
                }
            }
        });
        return view;
    }

    public interface ErrorSelectionListener {
        void onErrorSelected(LorvaViaErrorInfo lorvaViaErrorInfo);
    }

    public void setOnLorvaViaErrorsFragmentListener(ErrorSelectionListener listener) {
        m_listener = listener;
    }
}
