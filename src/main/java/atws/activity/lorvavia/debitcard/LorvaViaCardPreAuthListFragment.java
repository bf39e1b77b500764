/*
 * Shows a list of card accounts in a RecyclerView, plus optional direct debit, deposit-check and
 * check-history buttons chosen by three boolean arguments fixed at creation. Cards and the bitmap
 * source may arrive through setCards or setBitmapFragment before or after onAttachGuarded. Until
 * the CardAdapter exists they are held in fields and passed to the adapter when it is built.
 * onAttachGuarded builds the adapter and onCreateViewGuarded later binds it to the RecyclerView,
 * so attach must come before view creation. Every click, on a card or a button, goes to whatever
 * Listener is set at click time and is dropped if none is set.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.BaseUIUtil;

import app.payment.CardAccount;

import java.util.Arrays;
import java.util.List;

/**
 * Lists card accounts and offers optional direct debit, check deposit and check history entries;
 * clicks go to the Listener set via setOnLorvaViaCardPreAuthListListener.
 */
public class LorvaViaCardPreAuthListFragment extends LorvaViaBaseFragment {
    /**
     * Bundle keys for the three feature flags, written in createFragment and read back in
     * onCreateViewGuarded.
     */
    private static final String HAS_DIRECTDEBIT = "LorvaViaCardPreAuthListFragment.isDirectDebit";
    private static final String HAS_CHECK_DEPOSIT = "LorvaViaCardPreAuthListFragment.isCheckDeposit";
    private static final String HAS_CHECK_HISTORY = "LorvaViaCardPreAuthListFragment.isCheckHistory";

    private Listener m_listener;
    /**
     * Holds cards given to setCards before the adapter exists; it is read only when
     * onAttachGuarded builds the adapter.
     */
    private List<CardAccount> m_cardList;
    private CardAdapter m_cardAdapter;
    private BitmapFragment m_bitmapFragment;

    /**
     * Puts the three flags into the bundle from createBundle so they come back with the fragment's
     * arguments when the fragment is re-created.
     */
    public static LorvaViaCardPreAuthListFragment createFragment(boolean hasDirectDebit, boolean hasCheckDeposit, boolean hasCheckHistory, int requestId) {
        LorvaViaCardPreAuthListFragment f = new LorvaViaCardPreAuthListFragment();
        Bundle args = createBundle(requestId);
        args.putBoolean(HAS_DIRECTDEBIT, hasDirectDebit);
        args.putBoolean(HAS_CHECK_DEPOSIT, hasCheckDeposit);
        args.putBoolean(HAS_CHECK_HISTORY, hasCheckHistory);
        f.setArguments(args);
        return f;
    }

    /**
     * Shows each button only when its flag is set and wires it to report its type constant through
     * onTransactionTypeClicked: 1 for direct debit, 2 for check history.
     */
    private void initTransactionTypeSelectionPanels(View directDebitButton, View checkDepositHistoryButton, boolean hasDirectDebit, boolean hasCheckHistory) {
        if (hasDirectDebit) {
            directDebitButton.setVisibility(View.VISIBLE);
            directDebitButton.setOnClickListener(new TransactionTypeClickListener(Listener.DIRECT_DEBIT_TRANSACTION_TYPE));
        } else {
            directDebitButton.setVisibility(View.GONE);
        }

        if (hasCheckHistory) {
            checkDepositHistoryButton.setVisibility(View.VISIBLE);
            checkDepositHistoryButton.setOnClickListener(new TransactionTypeClickListener(Listener.CHECK_DEPOSIT_HISTORY_TRANSACTION_TYPE));
        } else {
            checkDepositHistoryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws only the row of the given card. Nothing happens if the adapter does not exist yet or
     * if indexOfItem returns -1 because the card is not in the list.
     */
    public void notifyCardItemChange(CardAccount card) {
        if (m_cardAdapter != null) {
            int idx = m_cardAdapter.indexOfItem(card);
            if (idx != -1) {
                m_cardAdapter.notifyItemChanged(idx);
            }
        }
    }

    @Override
    public void onAttachGuarded(Context context) {
        super.onAttachGuarded(context);
        // Picks the adapter constructor by whether setCards was called before attach.
        if (m_cardList == null) {
            m_cardAdapter = new CardAdapter(context, m_bitmapFragment);
        } else {
            m_cardAdapter = new CardAdapter(context, m_cardList, m_bitmapFragment);
        }

        // The card click callback checks m_listener on every click, so a listener set after attach
        // still receives card clicks.
        m_cardAdapter.setItemClickListener(new SelectableAdapter.OnItemClickListener<CardAccount>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, CardAccount card, View itemView) {
                if (m_listener != null) {
                    m_listener.onCardClicked(card, itemView);
                }
            }
        });
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_card_preauth_list_fragment, container, false);

        View directDebitButton = v.findViewById(R.id.directDebitButton);
        View checkDepositHistoryButton = v.findViewById(R.id.depositHistoryButton);

        boolean hasDirectDebit = getArguments().getBoolean(HAS_DIRECTDEBIT);
        boolean hasCheckDeposit = getArguments().getBoolean(HAS_CHECK_DEPOSIT);
        boolean hasCheckHistory = getArguments().getBoolean(HAS_CHECK_HISTORY);

        // When the flag is set, the button keeps its layout visibility and only gains a click
        // handler; otherwise it is removed with GONE.
        View checkDepositButton = v.findViewById(R.id.depositCheckButton);
        if (hasCheckDeposit) {
            checkDepositButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null) {
                        m_listener.onDepositCheckClicked();
                    }
                }
            });
        } else {
            checkDepositButton.setVisibility(View.GONE);
        }

        initTransactionTypeSelectionPanels(directDebitButton, checkDepositHistoryButton, hasDirectDebit, hasCheckHistory);

        // Hide Cards header if no transaction support at all. Since no transaction type panes can be
        // visible in this case.
        boolean showCardsHeader = hasDirectDebit || hasCheckDeposit || hasCheckHistory;

        View cardHeaderView = v.findViewById(R.id.cardsHeader);
        View cardHeaderSepView = v.findViewById(R.id.cardsHeaderSeparator);
        BaseUIUtil.setVisible(cardHeaderView, showCardsHeader);
        BaseUIUtil.setVisible(cardHeaderSepView, showCardsHeader);

        // m_cardAdapter was created in onAttachGuarded, which runs before this method in the
        // fragment lifecycle.
        RecyclerView cardsRv = (RecyclerView) v.findViewById(R.id.cardsRecyclerView);
        cardsRv.setHasFixedSize(true);
        cardsRv.setAdapter(m_cardAdapter);

        return v;
    }

    /**
     * Stores the bitmap source for an adapter built later at attach time, and also pushes it to an
     * adapter that already exists.
     */
    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        if (m_cardAdapter != null) {
            m_cardAdapter.setBitmapFragment(bitmapFragment);
        }
    }

    /**
     * Replaces the adapter's items when the adapter exists; otherwise keeps the list for
     * onAttachGuarded to pass in.
     */
    public void setCards(List<CardAccount> cards) {
        if (m_cardAdapter != null) {
            m_cardAdapter.setItems(cards);
        } else {
            m_cardList = cards;
        }
    }

    public void setOnLorvaViaCardPreAuthListListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Callbacks for every click in this fragment; the two int constants are the values passed to
     * onTransactionTypeClicked.
     */
    public interface Listener {
        int DIRECT_DEBIT_TRANSACTION_TYPE = 1;
        int CHECK_DEPOSIT_HISTORY_TRANSACTION_TYPE = 2;

        void onTransactionTypeClicked(int type);

        void onDepositCheckClicked();

        void onCardClicked(CardAccount card, View view);

    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so later writes to the array show
     * through the list passed to setCards(List).
     */
    public void setCards(CardAccount[] cards) {
        setCards(Arrays.asList(cards));
    }

    /**
     * A non-static inner class, so it reads the fragment's m_listener at click time rather than
     * when the button is wired.
     */
    public class TransactionTypeClickListener implements View.OnClickListener {
        public final int type;

        public TransactionTypeClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View view) {
            if (m_listener != null) {
                m_listener.onTransactionTypeClicked(type);
            }
        }

    }
}
