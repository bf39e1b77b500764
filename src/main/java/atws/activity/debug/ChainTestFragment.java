/*
 * Debug screen that loads an option chain for a typed conidex and shows it in two lists.
 * Requesting expirations builds a new OptionChain and loads it; when it is done, the expiration
 * list is swapped in on the UI thread. Tapping an expiration row picks the strikes page at the
 * same index, shows whatever contracts it already holds and enables the contracts button, which
 * loads that page and shows its contracts if it is still selected. Both adapters read
 * m_expirations and m_contracts directly, and those fields are only replaced on the UI thread
 * before the matching adapter is notified.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.contract3.SecType;

import java.util.ArrayList;
import java.util.List;

import app.options.ChainCallback;
import app.options.ExpirationData;
import app.options.ExpirationStrikes;
import app.options.OptionChain;
import app.options.StrikeContracts;


import utils.CommonUtils2;

public class ChainTestFragment extends BaseFragment {
    /**
     * Backing list for the expirations adapter, replaced as a whole by the loaded chain's list.
     */
    private List<ExpirationData> m_expirations = new ArrayList<>();
    private RecyclerView m_expirationsList;
    private RecyclerView m_contractsList;
    private TextView m_loadedContractsTv;
    private View m_requestContractsBtn;

    /**
     * Selection state set by onExpirationSelected: the chosen expiration and the strikes page at
     * the same index, which requestContracts loads and compares against to drop stale results.
     */
    private ExpirationData m_selectedExpiration;
    private ExpirationStrikes m_selectedPage;
    private OptionChain m_optionChainDataModel;
    /**
     * Rows of the contracts list; starts empty and is replaced by a page's contract list on
     * selection or after a load.
     */
    private List<StrikeContracts> m_contracts = new ArrayList<>();

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... objects) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.chain_test, container, false);
        result.findViewById(R.id.request_expirations).setOnClickListener(v -> requestExpirations());

        m_requestContractsBtn = result.findViewById(R.id.request_contracts);
        m_requestContractsBtn.setOnClickListener(v -> requestContracts());
        // Disabled until an expiration is selected, since requestContracts needs m_selectedPage.
        m_requestContractsBtn.setEnabled(false);

        m_loadedContractsTv = result.findViewById(R.id.loaded_contracts);

        m_expirationsList = result.findViewById(R.id.expirations);
        m_expirationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_expirationsList.setAdapter(new ExpirationsAdapter());

        m_contractsList = result.findViewById(R.id.contracts);
        m_contractsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_contractsList.setAdapter(new ContractsAdapter());
        return result;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public String toString() {
        return "Chain";
    }

    /**
     * Called on the UI thread after m_contracts was replaced; refreshes the list and shows the row
     * count.
     */
    private void onContractsLoaded() {
        m_contractsList.getAdapter().notifyDataSetChanged();
        m_loadedContractsTv.setText("loaded " + m_contracts.size() + " contracts");
    }

    /**
     * Handles a row tap. The page is taken from getStrikes() by the same position as the
     * expiration, so the code relies on both lists having the same order and length.
     */
    private void onExpirationSelected(int position) {
        m_selectedExpiration = m_expirations.get(position);
        final String expId = m_selectedExpiration.getId();
        final TextView selectedTv = rootView().findViewById(R.id.selected);
        selectedTv.setText(expId);

        m_selectedPage = m_optionChainDataModel.getStrikes().get(position);

        List<StrikeContracts> contracts = m_selectedPage.getContracts();

        // A page not loaded yet may hold no contract list; an empty list keeps the adapter's size
        // and get calls working.
        if (contracts == null) {
            contracts = new ArrayList<>();
        }

        m_contracts = contracts;
        m_contractsList.getAdapter().notifyDataSetChanged();
        // Clears the previous count, since the rows shown now belong to a different page.
        m_loadedContractsTv.setText("");
        m_requestContractsBtn.setEnabled(true);
    }

    private void onExpirationsLoaded() {
        final TextView loadedExpTv = rootView().findViewById(R.id.loaded_expirations);
        loadedExpTv.setText("loaded " + m_expirations.size() + " expirations");

        m_expirationsList.getAdapter().notifyDataSetChanged();
    }

    private void requestContracts() {
        if (m_selectedPage != null) {
            // Captured so the callback can tell whether this page is still selected when the load
            // ends.
            final ExpirationStrikes page = m_selectedPage;
            m_loadedContractsTv.setText("loading contracts...");
            m_selectedPage.load(new ChainCallback() {
                @Override
                public void onError(final String msg) {
                    CommonUtils2.logErrorMessage("fail: " + msg);
                }

                @Override
                public void onDone() {
                    // This callback can arrive off the UI thread. The field is replaced and the
                    // adapter notified together, after the post to the UI thread.
                    final List<StrikeContracts> contracts = page.getContracts();
                    CommonUtils2.logErrorMessage("loaded " + contracts.size() + " contracts: " + String.valueOf(contracts));
                    runOnUiThread(() -> notifyLoaded(contracts));
                }

                private void notifyLoaded(List<StrikeContracts> contracts) {
                    // Reference comparison: if another expiration was tapped while loading,
                    // m_selectedPage points to a different page and this result is dropped.
                    if (page == m_selectedPage) {
                        m_contracts = contracts;
                        onContractsLoaded();
                    }
                }
            });
        }
    }

    private void requestExpirations() {
        // Trimmed before the emptiness check, so leading and trailing spaces are neither checked
        // nor sent.
        final String conidex = ((EditText) rootView().findViewById(R.id.conidex)).getText().toString().trim();
        if (!CommonUtils2.isEmptyText(conidex)) {
            final TextView loadedExpTv = rootView().findViewById(R.id.loaded_expirations);
            loadedExpTv.setText("loading expirations...");

            // A new chain model replaces the previous one on every request; row taps then take
            // their strikes pages from this model.
            m_optionChainDataModel = new OptionChain(conidex, null, SecType.OPTIONS.getCode(), null);
            m_optionChainDataModel.load(false, new ChainCallback() {
                @Override
                public void onError(final String msg) {
                    CommonUtils2.logErrorMessage("fail: " + msg);
                }

                @Override
                public void onDone() {
                    final List<ExpirationData> expirations = m_optionChainDataModel.getExpirations();
                    CommonUtils2.logErrorMessage("loaded " + expirations.size() + " expirations: " + String.valueOf(expirations));
                    // Expirations are read on the callback thread, but the field is replaced and
                    // the adapter notified only inside the posted runnable.
                    runOnUiThread(() -> notifyLoaded(expirations));
                }

                private void notifyLoaded(List<ExpirationData> expirations) {
                    m_expirations = expirations;
                    onExpirationsLoaded();

                }
            });
        }
    }

    /**
     * Renders m_expirations rows; each holder remembers its bound position so a tap selects the
     * matching expiration.
     */
    public class ExpirationsAdapter extends RecyclerView.Adapter<ExpirationsAdapter.ExpirationViewHolder> {
        @NonNull
        @Override
        public ExpirationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_expiration_row, parent, false);

            return new ExpirationViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(@NonNull ExpirationViewHolder holder, int position) {
            ExpirationViewHolder.bind(holder, position);
        }

        @Override
        public int getItemCount() {
            return m_expirations.size();
        }

        public class ExpirationViewHolder extends RecyclerView.ViewHolder {
            public final TextView idTv;
            public final TextView dateTv;
            public final TextView regularTv;
            public final TextView tradingClassTv;

            /**
             * Updated on every bind, since RecyclerView reuses holders for different rows; the
             * click listener set once in the constructor reads it at tap time.
             */
            public int position;

            public static void bind(ExpirationViewHolder holder, int position) {
                holder.bindExpiration(position);
            }

            public ExpirationViewHolder(@NonNull View itemView) {
                super(itemView);
                idTv = itemView.findViewById(R.id.id);
                dateTv = itemView.findViewById(R.id.date);
                regularTv = itemView.findViewById(R.id.regular);
                tradingClassTv = itemView.findViewById(R.id.tradingClass);

                itemView.setOnClickListener(view -> onItemClick(view));
            }

            private void onItemClick(View view) {
                onExpirationSelected(position);
            }

            /**
             * Reads the row from m_expirations at the given position and shows its id, date,
             * regular flag as "regular=true" or "regular=false", and trading class.
             */
            public final void bindExpiration(int position) {
                this.position = position;
                final ExpirationData data = m_expirations.get(position);
                idTv.setText(data.getId());
                dateTv.setText(data.getDate());
                regularTv.setText("regular=" + data.isRegular());
                tradingClassTv.setText(data.getTradingClass());
            }
        }
    }

    /**
     * Renders m_contracts, one row per strike, with no click handling.
     */
    public class ContractsAdapter extends RecyclerView.Adapter<ContractsAdapter.ContractViewHolder> {
        @NonNull
        @Override
        public ContractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_test_contract_row, parent, false);

            return new ContractViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(@NonNull ContractViewHolder holder, int position) {
            ContractViewHolder.bind(holder, position);
        }

        @Override
        public int getItemCount() {
            return m_contracts.size();
        }

        public class ContractViewHolder extends RecyclerView.ViewHolder {
            public final TextView strikeTv;
            public final TextView callTv;
            public final TextView putTv;

            public static void bind(ContractViewHolder holder, int position) {
                holder.bindContract(position);
            }

            public ContractViewHolder(@NonNull View itemView) {
                super(itemView);
                strikeTv = itemView.findViewById(R.id.strike);
                callTv = itemView.findViewById(R.id.call);
                putTv = itemView.findViewById(R.id.put);
            }

            /**
             * Shows the strike and its call and put values exactly as the StrikeContracts getters
             * return them.
             */
            public final void bindContract(int position) {
                final StrikeContracts data = m_contracts.get(position);
                strikeTv.setText(data.getStrike());
                callTv.setText(data.getCall());
                putTv.setText(data.getPut());
            }
        }
    }
}
