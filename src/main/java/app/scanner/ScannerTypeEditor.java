/*
 * Second step of the add flow. It lists the scanner types of the instrument named by the
 * "INSTRUMENT_CODE" intent extra under a two-coloured header. When a type is tapped, it starts the
 * type picker activity for a result, with the instrument code, the type key and NEW_SCANNER set to
 * true. bind looks the instrument up in ScannerManager's columns and finishes the activity when it
 * is not found, so the instrument field is set, and the click listener can rely on it, only after
 * a successful bind.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.AttrIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.store.BaseItem;
import app.store.Instrument;
import app.store.PairListUtils;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerTypeEditor {
    public ActivityIntentHost fragment;
    public Instrument instrument;
    public View rootView;

    public Intent createIntent() {
        return new Intent(fragment.getActivity(), AppPlatformHolder.getActivityRouter().getTypePickerActivityClass());
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public final Intent getIntent() {
        return fragment.getIntent();
    }

    public void bind(ActivityIntentHost fragment1, View view) {
        this.fragment = fragment1;
        rootView = view;
        Intent intent = getIntent();
        String code = intent.getStringExtra("INSTRUMENT_CODE");
        List<Instrument> items = ScannerManager.getInstance().getColumns();
        // A null column list is treated like a missing code by setting index to -1.
        int index = items == null ? -1 : PairListUtils.indexOfKey(items, code);
        // The instrument code must be present in the loaded columns. If the columns are null or
        // the code is missing, the screen closes.
        if (index < 0) {
            fragment1.getActivity().finish();
            return;
        }
        instrument = (Instrument) items.get(index);
        final ListView listView = (ListView) findView(ViewIds.ai);
        listView.setAdapter(new ScannerTypeAdapter(instrument.getScannerTypes(), fragment1.getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read through the list's own adapter, which is the one that knows
                // about the header added below.
                BaseItem type = (BaseItem) listView.getAdapter().getItem(position);
                Intent intent = createIntent();
                // The instrument's code is sent on, while the type is identified by its key; the
                // list shows the item's value instead.
                intent.putExtra("INSTRUMENT_CODE", instrument.getCode());
                intent.putExtra("SCANNER_TYPE_CODE", type.getKey());
                intent.putExtra("NEW_SCANNER", true);
                launch(intent);
            }
        });
        LayoutInflater inflater = fragment1.getActivity().getLayoutInflater();

        View header = inflater.inflate(LayoutIds2.o2, null);
        TextView headerTV = (TextView) header.findViewById(ViewIds.t2);
        if (headerTV != null) {
            // The header is made of two spans, the instrument name followed by " / " and then a
            // fixed string. Each span covers its whole text and takes its colour from a theme
            // attribute read from the header's context. The header is not selectable, so it never
            // reaches the click listener.
            listView.addHeaderView(header, null, false);
            Spannable instrument = new SpannableString(this.instrument.getName() + " / ");
            instrument.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(headerTV.getContext(), AttrIds.O0)), 0, instrument.length(), 33);
            headerTV.setText(instrument);
            Spannable type = new SpannableString(AndroidResources.getString(StringIds.yk));
            type.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColor(headerTV.getContext(), AttrIds.M)), 0, type.length(), 33);
            headerTV.append(type);
        }
    }


    public void launch(Intent intent) {
        // The result returns to the host activity with request code RequestCodes.r.
        fragment.getActivity().startActivityForResult(intent, RequestCodes.r);
    }

    public static class ScannerTypeAdapter extends TypedListAdapter<List<BaseItem>> {
        public ScannerTypeAdapter(List<BaseItem> data, Context context) {
            // A null type list becomes an empty list, so an instrument without scanner types shows
            // only the header.
            super(data == null ? new CopyOnWriteArrayList<BaseItem>() : data, context);
        }

        @Override
        public String getItemLabel(List<BaseItem> data, int position) {
            return data.get(position).getValue();
        }
    }
}
