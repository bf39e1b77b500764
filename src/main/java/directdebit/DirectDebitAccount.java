package directdebit;

import AlvoVik.CheckRequest;
import AlvoVik.CheckRequestSummary;
import AlvoVik.CheckScanAccount;

import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.ui.TreeAdapter;

import lorvavia.check.LorvaViaCheckResult;

/**
 * An account of the direct debit list with its direct debit requests and deposited checks; a list
 * the server did not send stays null.
 */
public class DirectDebitAccount extends TreeAdapter.DefaultTreeNode implements DirectDebitListItem, Parcelable {

    public final CheckScanAccount m_account;
    public final DirectDebitRequest[] m_requests;
    public final LorvaViaCheckResult[] m_checks;

    public DirectDebitAccount(CheckScanAccount account) {
        m_account = account;
        if (account.ddList != null) {
            m_requests = new DirectDebitRequest[account.ddList.length];
            for (int i = 0; i < m_requests.length; i++) {
                m_requests[i] = new DirectDebitRequest(account.ddList[i], this);
            }
        } else {
            m_requests = null;
        }
        if (account.csList != null) {
            m_checks = new LorvaViaCheckResult[account.csList.length];
            for (int i = 0; i < m_checks.length; i++) {
                m_checks[i] = new LorvaViaCheckResult(account.csList[i], this);
            }
        } else {
            m_checks = null;
        }
    }

    public DirectDebitAccount(Parcel in) {
        this(readAccount(in));
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public DirectDebitRequest[] getRequests() {
        return m_requests;
    }

    public LorvaViaCheckResult[] getChecks() {
        return m_checks;
    }

    public boolean hasRequests() {
        return m_requests != null && m_requests.length > 0;
    }

    public boolean isDirectDebitEnabled() {
        return m_account.ddEnrolled;
    }

    public boolean isDepositCheckEligible() {
        return m_account.csEnrolled;
    }

    public String getAccountId() {
        return m_account.accountId;
    }

    public String getDisplayName() {
        return m_account.ibAccountId;
    }

    /**
     * The deposit limit text of the account, null when it has none.
     */
    public String m_accountName;

    public String getAccountName() {
        return m_accountName;
    }

    public static CheckScanAccount readAccount(Parcel in) {
        String accountId = in.readString();
        String ibAccountId = in.readString();
        String routingNum = in.readString();
        boolean ddEnrolled = in.readByte() != 0;
        boolean csEnrolled = in.readByte() != 0;
        boolean reviewed = in.readByte() != 0;
        String memo = in.readString();
        int days = in.readInt();
        int ddSize = in.readInt();
        CheckRequestSummary[] ddList = null;
        if (ddSize >= 0) {
            ddList = new CheckRequestSummary[ddSize];
            for (int i = 0; i < ddSize; i++) {
                ddList[i] = DirectDebitRequest.readSummary(in);
            }
        }
        int csSize = in.readInt();
        CheckRequest[] csList = null;
        if (csSize >= 0) {
            csList = new CheckRequest[csSize];
            for (int i = 0; i < csSize; i++) {
                csList[i] = LorvaViaCheckResult.readCheck(in);
            }
        }
        return new CheckScanAccount(accountId, ibAccountId, routingNum, ddEnrolled, csEnrolled, reviewed, memo, days, ddList, csList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the latest data of each request and check, so updates by id survive a restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_account.accountId);
        dest.writeString(m_account.ibAccountId);
        dest.writeString(m_account.routingNum);
        dest.writeByte((byte) (m_account.ddEnrolled ? 1 : 0));
        dest.writeByte((byte) (m_account.csEnrolled ? 1 : 0));
        dest.writeByte((byte) (m_account.reviewed ? 1 : 0));
        dest.writeString(m_account.memo);
        dest.writeInt(m_account.days);
        dest.writeInt(m_requests != null ? m_requests.length : -1);
        if (m_requests != null) {
            for (DirectDebitRequest request : m_requests) {
                DirectDebitRequest.writeSummary(dest, request.getData());
            }
        }
        dest.writeInt(m_checks != null ? m_checks.length : -1);
        if (m_checks != null) {
            for (LorvaViaCheckResult check : m_checks) {
                LorvaViaCheckResult.writeCheck(dest, check.getData());
            }
        }
    }

    public static final Creator<DirectDebitAccount> CREATOR = new Creator<DirectDebitAccount>() {
        @Override
        public DirectDebitAccount createFromParcel(Parcel in) {
            return new DirectDebitAccount(in);
        }

        @Override
        public DirectDebitAccount[] newArray(int size) {
            return new DirectDebitAccount[size];
        }
    };
}
