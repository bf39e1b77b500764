/*
 * Shows a single-choice list of phone numbers and lets the user send an SMS to the chosen one or
 * ask to add a new number. The list may arrive through init either before or after the view
 * exists. init always builds a new adapter, and whichever of init or onCreateViewGuarded runs
 * second attaches it to the ListView and enables the send button when the list is not empty. The
 * selected position is kept in m_selectedItem and copied into the adapter for drawing. It survives
 * recreation through the saved state bundle and is the position the send button uses.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.List;
import java.util.Locale;

public class LorvaViaEnableUserPhoneFragment extends LorvaViaBaseFragment {

    private static final String SELECTED_ITEM = "selected_item";
    /**
     * Position of the chosen number; 0 selects the first entry by default.
     */
    private int m_selectedItem = 0;
    private View m_content;
    private ListView m_phoneNumberList;
    private Button m_sendSmsButton;
    private Button m_addPhoneNumberButton;
    private PhoneNumberAdapter m_listAdapter;

    private PhoneListener m_listener;

    /**
     * Replaces any earlier adapter, so a second call swaps in the new list; the ListView is
     * updated here only when the view already exists.
     */
    public void init(List<PhoneNumber> numbers) {
        m_listAdapter = new PhoneNumberAdapter();
        m_listAdapter.setPhoneNumbers(numbers);
        if (m_phoneNumberList != null) {
            m_listAdapter.setSelectedItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.lorvavia_enable_user_phone_fragment, container, false);
        m_phoneNumberList = m_content.findViewById(R.id.number_selector_list);
        View emptyListView = m_content.findViewById(R.id.emptyListView);
        m_phoneNumberList.setEmptyView(emptyListView);
        m_sendSmsButton = m_content.findViewById(R.id.sms_btn);
        m_addPhoneNumberButton = m_content.findViewById(R.id.add_phone_btn);
        m_sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a stored position past the end of the current list; for example,
                // position 2 with a 2-entry list sends nothing.
                if (m_selectedItem < m_listAdapter.getCount()) {
                    PhoneNumber num = (PhoneNumber) m_listAdapter.getItem(m_selectedItem);
                    m_listener.onSendSms(num);
                }
            }
        });
        m_addPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_listener.onAddPhoneNumber();
            }
        });
        m_phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhoneNumberAdapter adapter = (PhoneNumberAdapter) parent.getAdapter();
                // The tap is stored in both the fragment and the adapter, then a redraw moves the
                // tick and highlight from the old row to the new one.
                m_selectedItem = position;
                adapter.setSelectedItem(position);
                adapter.notifyDataSetChanged();
            }
        });
        // A restored position replaces the default before the adapter is attached below, so the
        // right row is highlighted after recreation.
        if (savedInstanceState != null) {
            m_selectedItem = savedInstanceState.getInt(SELECTED_ITEM);
        }
        if (m_listAdapter != null) {
            m_listAdapter.setSelectedItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
        return m_content;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(SELECTED_ITEM, m_selectedItem);
    }

    public void setOnLorvaViaEnableUserPhoneFragmentListener(PhoneListener listener) {
        m_listener = listener;
    }

    public class PhoneNumberAdapter extends BaseAdapter {
        public List<PhoneNumber> m_phoneNumbers;
        /**
         * getView reads this directly. setSelectedItem does not redraw on its own, so callers
         * either call notifyDataSetChanged or attach the adapter afterwards.
         */
        public int m_selectedItem;

        public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
            m_phoneNumbers = phoneNumbers;
        }

        public void setSelectedItem(int item) {
            m_selectedItem = item;
        }

        @Override
        public int getCount() {
            return m_phoneNumbers.size();
        }

        @Override
        public Object getItem(int i) {
            return m_phoneNumbers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; positions, not ids, identify rows here.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup group) {
            PhoneNumberViewHolder holder;
            // Rows are recycled. A new row is inflated and tagged with its holder only when no
            // view is passed in; otherwise the holder stored in the tag is reused.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.lorvavia_phone_number_element, null);
                holder = new PhoneNumberViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (PhoneNumberViewHolder) view.getTag();
            }
            // Row i is drawn as selected only when i equals the adapter's selected position.
            holder.bind(m_phoneNumbers.get(i), m_selectedItem == i);
            return view;
        }
    }

    public class PhoneNumberViewHolder {
        public final View itemView;

        public final TextView numberView;
        public final TextView addInfoView;
        public final ImageView tickView;

        public PhoneNumberViewHolder(View v) {
            itemView = v;
            numberView = v.findViewById(R.id.number);
            addInfoView = v.findViewById(R.id.add_info);
            tickView = v.findViewById(R.id.tick);
        }

        public void bind(PhoneNumber number, boolean selected) {
            CharSequence num = BaseUIUtil.formatPhoneNumber(number.getNumber());
            numberView.setText(num);
            // A Locale with only a country part turns the country code into a display name in the
            // default locale; for example, "US" is shown as "United States" in English.
            Locale locale = new Locale("", number.getCountryCode());
            addInfoView.setText(locale.getDisplayCountry() + " - " + number.getAdditionalInfo());
            BaseUIUtil.setVisible(tickView, selected);
            // Unselected rows get colour 0, which is fully transparent, so recycled rows lose an
            // earlier highlight.
            itemView.setBackgroundColor(selected ? BaseUIUtil.getColorAttr(itemView, R.attr.accent_color_10) : 0);
        }

    }

    public interface PhoneListener {
        void onAddPhoneNumber();

        void onSendSms(PhoneNumber number);
    }
}
