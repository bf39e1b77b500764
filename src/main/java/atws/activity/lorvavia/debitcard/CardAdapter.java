package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.ViewHolderAdapter;

import app.payment.CardAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Card accounts, one row each: the card image and the masked card number.
 */
public class CardAdapter extends ViewHolderAdapter<CardAdapter.CardViewHolder<CardAccount>, CardAccount> {
    private final LayoutInflater m_inflater;
    private List<CardAccount> m_items;
    private BitmapFragment m_bitmapFragment;

    public CardAdapter(Context context, BitmapFragment bitmapFragment) {
        this(context, new ArrayList<CardAccount>(), bitmapFragment);
    }

    public CardAdapter(Context context, List<CardAccount> items, BitmapFragment bitmapFragment) {
        m_inflater = LayoutInflater.from(context);
        m_items = new ArrayList<>(items);
        m_bitmapFragment = bitmapFragment;
    }

    public void setItems(List<CardAccount> items) {
        m_items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Rows bound before the fragment arrived are redrawn with the card images.
     */
    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder<CardAccount> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder<>(m_inflater, parent, this, m_bitmapFragment);
    }

    @Override
    public void onBindViewHolder(CardViewHolder<CardAccount> holder, int position) {
        holder.m_bitmapFragment = m_bitmapFragment;
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public CardAccount getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public int indexOfItem(CardAccount item) {
        return m_items.indexOf(item);
    }

    public static class CardViewHolder<T extends CardAccount> extends ViewHolderAdapter.ViewHolder<T> {
        private final ImageView m_cardImage;
        private final TextView m_numberText;
        private BitmapFragment m_bitmapFragment;

        public CardViewHolder(LayoutInflater inflater, ViewGroup parent, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            this(inflater.inflate(R.layout.lorvavia_card_item, parent, false), adapter, bitmapFragment);
        }

        /** The card's image is the view a click hands on (the card screen's image moves from it). */
        private CardViewHolder(View item, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            super(item, item.findViewById(R.id.cardImageView), adapter);
            m_cardImage = itemView.findViewById(R.id.cardImageView);
            m_numberText = itemView.findViewById(R.id.prnTextView);
            m_bitmapFragment = bitmapFragment;
        }

        @Override
        public void bindItem(T card) {
            m_numberText.setText(card.getMaskedNumber());
            // Same image choice as the card screen: the flag selects the grey image.
            if (m_bitmapFragment != null) {
                m_cardImage.setImageBitmap(card.isEnabled() ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
            }
        }
    }
}
