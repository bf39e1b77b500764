/*
 * Shows one direct debit request with its amount, field text, status, date, description, authorize
 * and deny buttons, and a list of its child requests fed to the base list. Data arrives only
 * through setRequest, which may run before or after the view exists. setRequest fills the child
 * list and, if a view is present, shows it and calls initUI; otherwise onCreateViewGuarded calls
 * initUI once the views are bound. A dirty request hides the description, buttons and child list
 * title and shows a progress indicator instead. Button presses report the current request's data
 * id to the listener, and the activity title switches between singular and plural with the child
 * count.
 */
package atws.activity.lorvavia.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import directdebit.DirectDebitRequest;

import utils.DateFormats;

public class LorvaViaDdAuthFragment extends LorvaViaDdRequestsFragment<LorvaViaDdAuthFragment.AuthListener, DirectDebitRequest>
{
    private final static String ACCOUNT_ID = "accountId";

    private RecyclerView m_requestRV;
    private TextView m_amountTV;
    private TextView m_bankTV;
    private TextView m_dateTV;
    private TextView m_infoTV;
    private TextView m_descTV;
    private View m_denyBtn;
    private View m_authBtn;
    private View m_requestsSeparator;
    private View m_requestsTitle;
    private DirectDebitRequest m_request;
    private View m_updatingPB;

    public static LorvaViaDdAuthFragment createFragment(String accountId)
    {
        LorvaViaDdAuthFragment f = new LorvaViaDdAuthFragment();
        Bundle b = new Bundle();
        b.putString(ACCOUNT_ID, accountId);
        f.setArguments(b);
        return f;
    }

    public interface AuthListener extends LorvaViaDdRequestsFragment.ItemClickListener
    {
        void onAuthorizeClick(long id);

        void onDenyClick(long id);

        void onHelpClick();
    }

    /**
     * Needs every view field bound and m_request non-null, and both callers check this first.
     * Theme colors are read from a view's context and passed into the request's text builders.
     */
    private void initUI()
    {
        int cNeg = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.negative);
        int cPos = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.positive);
        int cSec = BaseUIUtil.getThemeColor(m_infoTV.getContext(), R.attr.secondary_text);

        m_amountTV.setText(m_request.getAmountText(cPos, cSec));
        m_bankTV.setText(m_request.getFieldText(cSec));
        m_infoTV.setText(m_request.getStatusText(cNeg, cSec));
        m_dateTV.setText(m_request.getDateText());

        // While dirty, the request is shown without actions; setRequest also gives the base list
        // no children in this state.
        if( m_request.isDirty())
        {
            m_descTV.setVisibility(View.GONE);
            m_denyBtn.setVisibility(View.GONE);
            m_authBtn.setVisibility(View.GONE);
            // The separator may be missing from the layout, so it is null-checked each time,
            // unlike the title.
            if(m_requestsSeparator != null)
            {
                m_requestsSeparator.setVisibility(View.GONE);
            }
            m_requestsTitle.setVisibility(View.GONE);
            m_updatingPB.setVisibility(View.VISIBLE);
        }
        else
        {
            m_descTV.setVisibility(View.VISIBLE);
            // Payable requests get the fixed update-required text; other requests get a formatted
            // text holding the second timestamp and bold tags, turned into styled text by
            // Html.fromHtml.
            if (m_request.isPayable())
            {
                m_descTV.setText(R.string.LORVAVIA_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
            }
            else
            {
                Spanned descSS = Html.fromHtml(AndroidResources.getFormattedString(R.string.LORVAVIA_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2, DateFormats.formatDateTime(m_request.getTimestamp2()), "<b>", "</b>"));
                m_descTV.setText(descSS);
            }
            // Deny appears only for revocable requests, and authorize only for payable ones.
            BaseUIUtil.setVisible(m_denyBtn, m_request.isRevocable());
            BaseUIUtil.setVisible(m_authBtn, m_request.isPayable());
            m_updatingPB.setVisibility(View.GONE);
            // The title and separator appear only when there are child requests to list.
            if (m_request.getChildren2().length > 0)
            {
                if(m_requestsSeparator != null)
                {
                    m_requestsSeparator.setVisibility(View.VISIBLE);
                }
                m_requestsTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                if(m_requestsSeparator != null)
                {
                    m_requestsSeparator.setVisibility(View.GONE);
                }
                m_requestsTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        return m_requestRV;
    }

    @Override
    public int getTitleTextResId()
    {
        // Plural title when the request has children; singular otherwise, including while no
        // request is set.
        return (m_request != null && m_request.getChildren2().length > 0) ? R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_P : R.string.LORVAVIA_DIRECTDEBIT_AUTH_TITLE_S;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.lorvavia_directdebit_auth_fragment, container, false);

        m_requestsSeparator = root.findViewById(R.id.requestsSeparator);
        m_requestsTitle = root.findViewById(R.id.requestsTitleTextView);
        m_requestRV = (RecyclerView) root.findViewById(R.id.requestRecyclerView);
        m_updatingPB = root.findViewById(R.id.updatingProgressBar);
        m_amountTV = (TextView) root.findViewById(R.id.amountTextView);
        m_bankTV = (TextView) root.findViewById(R.id.bankTextView);
        m_dateTV = (TextView) root.findViewById(R.id.dateTextView);
        m_infoTV = (TextView) root.findViewById(R.id.infoTextView);
        m_descTV = (TextView) root.findViewById(R.id.descriptionTextView);

        String accountId = getArguments().getString(ACCOUNT_ID);
        ((TextView) root.findViewById(R.id.accountTextView)).setText(accountId);

        root.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getListener() != null)
                {
                    getListener().onHelpClick();
                }
            }
        });
        m_denyBtn = root.findViewById(R.id.denyButton);
        m_denyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // m_request is read at click time, so after setRequest the button reports the new
                // request's id.
                if (getListener() != null && m_request != null)
                {
                    getListener().onDenyClick(m_request.getDataId());
                }
            }
        });
        m_authBtn = root.findViewById(R.id.authorizeButton);
        m_authBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getListener() != null && m_request != null)
                {
                    getListener().onAuthorizeClick(m_request.getDataId());
                }
            }
        });

        // setRequest may have run before the view existed. If no request is set yet, the view
        // stays hidden until setRequest shows it.
        if (m_request != null)
        {
            initUI();
        }
        else
        {
            root.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public boolean isItemClickable()
    {
        // Child rows are for display only.
        return false;
    }

    /**
     * Throws UnsupportedOperationException. Use {@link #setRequest(DirectDebitRequest)} instead.
     */
    @Override
    public void setDataItems(DirectDebitRequest[] data, int... positions)
    {
        throw new UnsupportedOperationException("LorvaViaDdAllRequestsFragment does not support setDataItems(LorvaViaDdRequest[]).");
    }

    /**
     * The only way to supply data: it feeds the base list through super.setDataItems, going past
     * this class's own override, which throws.
     */
    public void setRequest(DirectDebitRequest request)
    {
        m_request = request;

        // getView is null before the view is created or after it is destroyed; then only the
        // request is stored, and onCreateViewGuarded applies it later.
        View root = getView();
        if (m_request == null)
        {
            if (root != null)
            {
                root.setVisibility(View.GONE);
            }
        }
        else
        {
            if( m_request.isDirty())
            {
                super.setDataItems(new DirectDebitRequest[] {});
            }
            else
            {
                super.setDataItems(m_request.getChildren2());
            }
            if (root != null)
            {
                root.setVisibility(View.VISIBLE);
                initUI();
            }
        }

        // The title is refreshed even without a view, since the child count can switch it between
        // singular and plural.
        Activity act = getActivity();
        if (act != null)
        {
            act.setTitle(getTitleTextResId());
        }
    }
}
