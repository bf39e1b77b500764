/*
 * Shows a direct debit account list in which each shown account is followed by its requests and
 * checks, merged by timestamp, and then a closing item. The list is filtered by a bit mask: 1
 * shows requests, 2 shows checks and 3 shows both. The mask comes in through setAllData or
 * setFilteredTypes, or from the optional type selector adapter, whose changes are passed up
 * through the listener. setFilteredTypesInt maps the mask to a TransactionTypeFilter, and
 * createRootData uses that filter to decide which accounts and items appear. The last accounts
 * given are kept so that a later filter change can rebuild the list, and a config button owned by
 * the activity is shown only while the fragment is started and requests are included.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import app.resources.AndroidResources;

import directdebit.DirectDebitAccount;
import directdebit.DirectDebitCountItem;
import directdebit.DirectDebitFlagItem;
import directdebit.DirectDebitHeaderItem;
import directdebit.DirectDebitListItem;
import directdebit.DirectDebitRequest;
import directdebit.TransactionItem;

import lorvavia.check.LorvaViaCheckResult;

import utils.CommonUtils2;

public class LorvaViaDdAllRequestsFragment extends LorvaViaDdRequestsFragment<LorvaViaDdAllRequestsFragment.AllRequestsListener, DirectDebitAccount>
{
    /**
     * Argument keys: the activity view id of the config button, and whether the info line under
     * the list is shown.
     */
    private final static String CONFIG_ID = "configId";
    private final static String SHOW_INFO = "showInfo";
    /**
     * Global switch read in onAttachGuarded and setFilteredTypesInt; it must be set before the
     * fragment attaches, or the type selector adapter is never created and the selector stays
     * hidden.
     */
    public static boolean SHOW_TYPE_SELECTOR;

    private RecyclerView m_requestRV;
    private TypeSelectorAdapter m_typeAdapter;
    private View m_configBtn;
    /**
     * Last bit mask applied; while it is 0, a newly created type adapter keeps its own default
     * selection.
     */
    private int m_selectedTypes = 0;
    private TextView m_infoTV;
    /**
     * Starts as the filter for mask 3, so a first call with 3, or with any unsupported mask,
     * reports no change.
     */
    private TransactionTypeFilter m_filter = TransactionTypeFilter.ALLPATH_FILTER;
    /**
     * Accounts from the latest setDataItems call, reused by setFilteredTypes to rebuild the list
     * under a new filter.
     */
    private DirectDebitAccount[] m_accounts;
    /**
     * True between onStart and onStop; setFilteredTypesInt only touches the config button while
     * this holds, so a stopped fragment keeps it hidden.
     */
    private boolean m_isStarted;

    public static Bundle createBundle(int containerId, int configId, boolean showInfo)
    {
        Bundle b = LorvaViaBaseFragment.createBundle(containerId);
        b.putInt(CONFIG_ID, configId);
        b.putBoolean(SHOW_INFO, showInfo);
        return b;
    }

    public static LorvaViaDdAllRequestsFragment createFragment(int containerId, int configId, boolean showInfo)
    {
        LorvaViaDdAllRequestsFragment f = new LorvaViaDdAllRequestsFragment();
        f.setArguments(createBundle(containerId, configId, showInfo));
        return f;
    }

    /**
     * A single instance, so setFilteredTypesInt can remove and reattach the same object around
     * programmatic selection changes.
     */
    private final SelectableAdapter.OnSelectionChangedListener m_typeSelectionListener = new TypeSelectionListener();

    public interface AllRequestsListener extends LorvaViaDdRequestsFragment.ItemClickListener
    {
        void onConfigClick();

        void onFilteredTypesChanged(int types);
    }

    public class TypeSelectionListener implements SelectableAdapter.OnSelectionChangedListener
    {
        public TypeSelectionListener()
        {
        }

        @Override
        public void onSelectionChanged(SelectableAdapter adapter, int[] newSelection, int[] oldSelection)
        {
            // Only forwards the adapter's new mask; the fragment's own filter is not changed here,
            // and the list is refiltered only when a mask comes back in through setFilteredTypes
            // or setAllData.
            if (getListener() != null)
            {
                TypeSelectorAdapter typeAdapter = (TypeSelectorAdapter) adapter;
                getListener().onFilteredTypesChanged(typeAdapter.getSelectedTypes());
            }
        }

    }

    /**
     * @param transactionTypeFlags which type(s) of transactions to display.
     *                             Flags defined in TypeSelectorAdapter. Available 3 options:
     *                             1- display requests
     *                             2- display checks
     *                             3- display requests and checks
     * @param accounts             array with accounts
     * @param accountIndexes       positions of accounts in array. For UI sorting.
     */
    public void setAllData(final int transactionTypeFlags, final DirectDebitAccount[] accounts, final int... accountIndexes)
    {
        // The filter is applied first, so the accounts that follow are handled with the new filter
        // already in place.
        setFilteredTypesInt(transactionTypeFlags);
        setDataItems(accounts, accountIndexes);
    }


    /**
     * Changes which type(s) of transactions (request, check or all) will be displayed.
     *
     * @param transactionTypeFlags types to display
     */
    public void setFilteredTypes(final int transactionTypeFlags)
    {
        // Rebuilds only when the mapped filter actually changed and accounts were already given.
        // For example, going from 3 to 0 maps both masks to the same filter, returns false and
        // leaves the list as is. The empty index array drops any earlier account positions.
        if (setFilteredTypesInt(transactionTypeFlags) && m_accounts != null)
        {
            setDataItems(m_accounts, new int[0]); // reset indexes
        }
    }

    /**
     * Applies transaction type filter in UI.
     * Also its update visibility of DD icon and "type selector".
     *
     * @param transactionTypeFlags bit-map flags defined in TypeSelectorAdapter
     * @return true if filtered types were actually changed. False - otherwise.
     */
    private boolean setFilteredTypesInt(int transactionTypeFlags)
    {
        // Stored even when the filter does not change, because onStart and onAttachGuarded read
        // the raw mask.
        m_selectedTypes = transactionTypeFlags;
        if (SHOW_TYPE_SELECTOR)
        {
            // display DD icon only when requests are displayed.
            if (m_configBtn != null && m_isStarted)
            {
                // Bit 1 means requests are included: mask 1 or 3 shows the button, mask 2 hides
                // it.
                m_configBtn.setVisibility((transactionTypeFlags & 1) != 0 ? View.VISIBLE : View.GONE);
            }

            // Runs only when the adapter disagrees with the mask. The listener is removed during
            // the update so the adapter's change callback does not fire, the selection is cleared
            // before the mask is applied, and the owner is then told of the new mask directly.
            if (m_typeAdapter != null && m_typeAdapter.getSelectedTypes() != transactionTypeFlags)
            {
                m_typeAdapter.setSelectionListener(null);
                m_typeAdapter.setSelectedTypes(0);
                m_typeAdapter.setSelectedTypes(transactionTypeFlags);
                m_typeAdapter.setSelectionListener(m_typeSelectionListener);
                CommonUtils2.logMessageWithFlag("Set filtered types are different than types selected in Adapter at Transaction List fragment. Technically it's possible, but based on current business logic it should not happen.", true);
                if (getListener() != null)
                {
                    getListener().onFilteredTypesChanged(transactionTypeFlags);
                }
            }
        }

        // Unsupported masks, including 0, map to ALLPATH_FILTER, so equal filters can come from
        // different masks.
        TransactionTypeFilter tempFilter = TransactionTypeFilter.getFilter(transactionTypeFlags);
        if (tempFilter.equals(m_filter))
        {
            return false;
        }
        m_filter = tempFilter;

        // m_infoTV is set only when the info line is enabled and the view exists.
        if (m_infoTV != null)
        {
            m_infoTV.setText(tempFilter.getInfoText());
        }
        return true;
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        return m_requestRV;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The button is looked up in the activity's layout, not the fragment's, using the id
        // passed in the arguments; onDetach removes its click listener and drops the reference.
        m_configBtn = getActivity().findViewById(getArguments().getInt(CONFIG_ID));
        m_configBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getListener() != null)
                {
                    getListener().onConfigClick();
                }
            }
        });
    }

    @Override
    public void onAttachGuarded(Context context)
    {
        super.onAttachGuarded(context);

        if (SHOW_TYPE_SELECTOR)
        {
            // Built at attach, before the view exists, so onCreateViewGuarded can bind it; a mask
            // applied before attach is carried over.
            m_typeAdapter = new TypeSelectorAdapter(context);
            if (m_selectedTypes != 0)
            {
                m_typeAdapter.setSelectedTypes(m_selectedTypes);
            }
            m_typeAdapter.setSelectionListener(m_typeSelectionListener);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.lorvavia_directdebit_requests_fragment, container, false);
        m_requestRV = (RecyclerView) root.findViewById(R.id.requestRecyclerView);

        final RecyclerView typeRecyclerView = (RecyclerView) root.findViewById(R.id.typeRecyclerView);
        if (m_typeAdapter != null)
        {
            typeRecyclerView.setAdapter(m_typeAdapter);
        }
        else
        {
            typeRecyclerView.setVisibility(View.GONE); // hide type selector when it is disabled.
        }

        TextView infoTV = (TextView) root.findViewById(R.id.listInfoTextView);
        // When the info line is hidden, m_infoTV stays null and filter changes leave the text
        // alone.
        if (getArguments().getBoolean(SHOW_INFO))
        {
            infoTV.setVisibility(View.VISIBLE);
            infoTV.setText(m_filter.getInfoText());
            m_infoTV = infoTV;
        }
        else
        {
            infoTV.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onDestroyViewGuarded()
    {
        super.onDestroyViewGuarded();
        // Only view references are released here; the type adapter and config button are kept
        // until onDetach.
        m_requestRV = null;
        m_infoTV = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        m_typeAdapter = null;
        if (m_configBtn != null)
        {
            m_configBtn.setOnClickListener(null);
            m_configBtn = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        m_isStarted = true;

        if (m_configBtn != null)
        {
            // Applies the mask rule that setFilteredTypesInt skips while the fragment is stopped.
            m_configBtn.setVisibility((m_selectedTypes & 1) != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        m_isStarted = false;

        if (m_configBtn != null)
        {
            m_configBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isItemClickable()
    {
        return true;
    }

    @Override
    public DirectDebitListItem[] createRootData(DirectDebitAccount[] data, boolean enableAll)
    {
        int numberEnrolledAccounts = 0;
        int itemSize = 0;
        for (DirectDebitAccount account : data)
        {
            if (m_filter.isHeld(account))
            {
                numberEnrolledAccounts += m_filter.isDirectDebitEnrollable(account) ? 1 : 0;
                itemSize += 2; // account item and the closing item
                itemSize += m_filter.getRequestsLength(account);
                itemSize += m_filter.getChecksLength(account);
            }
        }
        // The leading flag item is added only when enableAll is false and at least one account
        // counts as enrollable; its argument is true when exactly one does.
        boolean addFlagItem = !enableAll && numberEnrolledAccounts > 0;
        if (addFlagItem)
        {
            itemSize += 1;
        }

        DirectDebitListItem[] res = new DirectDebitListItem[itemSize];
        int resIndex = 0;
        if (addFlagItem)
        {
            res[resIndex++] = new DirectDebitFlagItem(numberEnrolledAccounts == 1);
        }
        for (DirectDebitAccount account : data)
        {
            if (m_filter.isHeld(account))
            {
                int reqIndex = 0;
                int trnIndex = 0;
                res[resIndex++] = account;
                DirectDebitRequest[] requests = m_filter.getRequests(account);
                LorvaViaCheckResult[] transactions = m_filter.getChecks(account);

                // merge requests and checks by timestamp
                while (reqIndex < requests.length && trnIndex < transactions.length)
                {

                    TransactionItem item;
                    // A zero or positive comparison takes the request, so ties go to the request;
                    // the result stays ordered only if each array is already ordered the same way
                    // as this comparison.
                    if (requests[reqIndex].compareByTimestamp(transactions[trnIndex]) >= 0)
                    {
                        item = requests[reqIndex++];
                    }
                    else
                    {
                        item = transactions[trnIndex++];
                    }
                    res[resIndex++] = item;
                }
                // Whatever remains after the merge is copied as one block; at most one of the two
                // arrays still has items here.
                if (reqIndex < requests.length)
                {
                    System.arraycopy(requests, reqIndex, res, resIndex, requests.length - reqIndex);
                    resIndex += requests.length - reqIndex;
                }
                if (trnIndex < transactions.length)
                {
                    System.arraycopy(transactions, trnIndex, res, resIndex, transactions.length - trnIndex);
                    resIndex += transactions.length - trnIndex;
                }

                // Only 1 Item displayed for account (it does not matter how many request or checks it has)
                res[resIndex++] = (requests.length > 0 || transactions.length > 0) ? new DirectDebitHeaderItem() : new DirectDebitCountItem(m_filter.getNoTransactionText());

            }
        }
        // resIndex now equals itemSize, provided each length method matches the array its getter
        // returns.
        return res;
    }

    @Override
    public void setDataItems(DirectDebitAccount[] data, int... positions)
    {
        super.setDataItems(data, positions);
        // Stored after super so setFilteredTypes can rebuild from the same accounts.
        m_accounts = data;
    }

    /**
     * Each filter describes which accounts and what data are displayed.
     * We are interested only in filtering IB Key transactions here.
     */
    public enum TransactionTypeFilter
    {
        // Only requests will be displayed as flat list. No IB Key Checks will be displayed.
        REQUEST_FILTER(R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_DD_EMPTY, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_DD_INFO)
                {
                    @Override
                    public DirectDebitRequest[] getRequests(DirectDebitAccount account)
                    {
                        return account.getRequests();
                    }

                    @Override
                    public int getRequestsLength(DirectDebitAccount account)
                    {
                        return account.getRequests().length;
                    }

                    @Override
                    public LorvaViaCheckResult[] getChecks(DirectDebitAccount account)
                    {
                        return m_emptyChecks;
                    }

                    @Override
                    public int getChecksLength(DirectDebitAccount account)
                    {
                        return 0;
                    }

                    @Override
                    public boolean isHeld(DirectDebitAccount account)
                    {
                        // Accounts without requests are skipped entirely, so they get no account,
                        // header or count item.
                        return account.hasRequests();
                    }

                    @Override
                    public boolean isDirectDebitEnrollable(DirectDebitAccount account)
                    {
                        // Counts toward the flag item only when the account has requests and
                        // direct debit is not enabled.
                        return account.hasRequests() && !account.isDirectDebitEnabled();
                    }

                },
        // Only checks will be displayed as flat list. No IB Key requests will be displayed.
        CHECK_FILTER(R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_CD_EMPTY, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_CD_INFO)
                {
                    @Override
                    public DirectDebitRequest[] getRequests(DirectDebitAccount account)
                    {
                        // A shared empty array, so the merge loop needs no null checks.
                        return m_emptyRequests;
                    }

                    @Override
                    public int getRequestsLength(DirectDebitAccount account)
                    {
                        return 0;
                    }

                    @Override
                    public LorvaViaCheckResult[] getChecks(DirectDebitAccount account)
                    {
                        return account.getChecks();
                    }

                    @Override
                    public int getChecksLength(DirectDebitAccount account)
                    {
                        return account.getChecks().length;
                    }

                    @Override
                    public boolean isHeld(DirectDebitAccount account)
                    {
                        // Only accounts eligible for deposit checks are listed under this filter.
                        return account.isDepositCheckEligible();
                    }

                    @Override
                    public boolean isDirectDebitEnrollable(DirectDebitAccount account)
                    {
                        // Never enrollable, so this filter never adds the flag item.
                        return false;
                    }

                },
        // All IB Key transactions will be displayed.
        ALLPATH_FILTER(R.string.IMPACT_NO_RESULTS_FOUND, R.string.LORVAVIA_DIRECTDEBIT_REQUEST_LIST_ALL_INFO)
                {
                    @Override
                    public DirectDebitRequest[] getRequests(DirectDebitAccount account)
                    {
                        // A null request array is replaced by the shared empty array, so any
                        // account can be held and still merge.
                        return account.getRequests() != null
                                ? account.getRequests()
                                : m_emptyRequests;
                    }

                    @Override
                    public int getRequestsLength(DirectDebitAccount account)
                    {
                        return account.getRequests() != null ? account.getRequests().length : 0;
                    }

                    @Override
                    public LorvaViaCheckResult[] getChecks(DirectDebitAccount account)
                    {
                        return account.getChecks() != null ? account.getChecks() : m_emptyChecks;
                    }

                    @Override
                    public int getChecksLength(DirectDebitAccount account)
                    {
                        return account.getChecks() != null ? account.getChecks().length : 0;
                    }

                    @Override
                    public boolean isHeld(DirectDebitAccount account)
                    {
                        // Every account is listed even with no items; such accounts end with a
                        // count item.
                        return true;
                    }

                    @Override
                    public boolean isDirectDebitEnrollable(DirectDebitAccount account)
                    {
                        return account.hasRequests() && !account.isDirectDebitEnabled();
                    }

                };

        /**
         * A zero-length array has no elements to change, so one instance per type is shared by all
         * filters.
         */
        private final static LorvaViaCheckResult[] m_emptyChecks = new LorvaViaCheckResult[]{};
        private final static DirectDebitRequest[] m_emptyRequests = new DirectDebitRequest[]{};

        public static TransactionTypeFilter getFilter(int transactionTypes)
        {
            // Maps the two-bit mask: 1 is requests, 2 is checks, 3 is both; anything else is
            // logged and falls back to showing both.
            switch (transactionTypes)
            {
                case 1:
                    return REQUEST_FILTER;
                case 2:
                    return CHECK_FILTER;
                case 3:
                    return ALLPATH_FILTER;

                default:
                    CommonUtils2.logErrorMessage("TransactionTypeFilter does not support incoming transactionTypeFlags = " + transactionTypes + "; ALLPATH_FILTER returned");
                    return ALLPATH_FILTER;
            }
        }

        public CharSequence getInfoText()
        {
            return m_infoText;
        }

        public int getNoTransactionText()
        {
            return m_noTransactionTextId;
        }

        private final int m_noTransactionTextId;

        private final String m_infoText;

        TransactionTypeFilter(int noTransactionResId, int infoResId)
        {
            m_noTransactionTextId = noTransactionResId;
            // The info text is resolved once, when the enum constants are created, and kept for
            // the life of the process; the no-results text stays a resource id for the caller to
            // resolve.
            m_infoText = AndroidResources.getJoinedString(infoResId, "${keyApp}");
        }

        /** determine whether to process this account at all */
        public abstract boolean isHeld(DirectDebitAccount account);

        public abstract DirectDebitRequest[] getRequests(DirectDebitAccount request);

        /**
         * Must equal the length returned by getRequests for the same account, because
         * createRootData sizes its array with it.
         */
        public abstract int getRequestsLength(DirectDebitAccount account);

        public abstract LorvaViaCheckResult[] getChecks(DirectDebitAccount check);

        /**
         * Must equal the length returned by getChecks for the same account, for the same sizing
         * reason.
         */
        public abstract int getChecksLength(DirectDebitAccount account);

        public abstract boolean isDirectDebitEnrollable(DirectDebitAccount account);
    }
}
