/*
 * Lists the instruments held in ScannerManager's columns under a header, and when one is tapped,
 * opens the instrument picker activity for a result with that instrument's key in
 * "INSTRUMENT_CODE". bind must run before anything else, because createIntent, findView and launch
 * all read the host and root view it stores. The activity result comes back with request code
 * RequestCodes.q.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.store.BaseItem;
import app.store.Instrument;

import atws.shared.util.RequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerInstrumentPicker {
    public ActivityProvider fragment;
    public View rootView;

    public Intent createIntent() {
        return new Intent(fragment.getActivity(), AppPlatformHolder.getActivityRouter().getInstrumentPickerActivityClass());
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * The host and view are stored first because the click listener below calls createIntent and
     * launch, which read the fragment field. The header is added only when its layout holds the
     * title view, and it is added as not selectable so tapping it never reaches the click
     * listener.
     */
    public void bind(ActivityProvider fragment1, View view) {
        this.fragment = fragment1;
        rootView = view;
        final ListView listView = (ListView) findView(ViewIds.ai);
        listView.setAdapter(new InstrumentAdapter(ScannerManager.getInstance().getColumns(), fragment1.getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read through listView.getAdapter() rather than the adapter built
                // above, so the position is resolved by whatever adapter the list holds once the
                // header is attached.
                BaseItem instrument = (Instrument) listView.getAdapter().getItem(position);
                Intent intent = createIntent();
                intent.putExtra("INSTRUMENT_CODE", instrument.getKey());
                launch(intent);
            }
        });
        LayoutInflater inflater = fragment1.getActivity().getLayoutInflater();

        View header = inflater.inflate(LayoutIds2.o2, null);
        TextView headerTV = (TextView) header.findViewById(ViewIds.t2);
        if (headerTV != null) {
            headerTV.setText(AndroidResources.getString(StringIds.wk));
            listView.addHeaderView(header, null, false);
        }
    }

    public static class InstrumentAdapter extends TypedListAdapter<List<Instrument>> {
        public InstrumentAdapter(List<Instrument> data, Context context) {
            // A null column list is replaced by an empty list, so the adapter can be built before
            // the instruments are loaded and simply shows no rows.
            super(data == null ? new CopyOnWriteArrayList<Instrument>() : data, context);
        }

        @Override
        public String getItemLabel(List<Instrument> data, int position) {
            return data.get(position).getName();
        }
    }

    public void launch(Intent intent) {
        // The fragment field is set by bind, so launch only works after bind has run.
        fragment.getActivity().startActivityForResult(intent, RequestCodes.q);
    }
}
