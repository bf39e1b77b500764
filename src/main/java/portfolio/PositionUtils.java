/*
 * Static checks of whether a record or position is held and in which direction. They work on the
 * identifier and alternate id as text: a value counts as non-zero unless it is empty or made only
 * of zeros and dots, and as negative or positive by a leading minus sign. The Record checks
 * combine these with the record's position flag, security type and feature switches. findPosition
 * finds a position in a portfolio by contract key, or finds a child leg through the account key.
 */
package portfolio;

import account.AllocationAccount;
import account.AllocationDetailsHolder;
import atws.shared.chart.ChartTraderModel;
import app.contract3.SecType;
import control.Control;
import control.Record;
import app.orders.Contract;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;
import utils.CommonUtils2;
import utils.FeaturesHelper;

public class PositionUtils {
    public static boolean hasContractId(PositionIdentity positionIdentity) {
        if (positionIdentity == null) {
            return false;
        }
        // Either id being non-empty is enough.
        if (CommonUtils2.isNotEmpty(positionIdentity.getIdentifier()) || CommonUtils2.isNotEmpty(positionIdentity.getAlternateId())) {
            return true;
        }
        return false;
    }

    public static boolean hasNegativeValue(PositionIdentity positionIdentity) {
        // Unlike hasContractId, this expects a non-null identity.
        if (isNegativeValue(positionIdentity.getIdentifier()) || isNegativeValue(positionIdentity.getAlternateId())) {
            return true;
        }
        return false;
    }

    public static Position findPosition(Contract contract, UPortfolioType uPortfolioType) {
        UPortfolio uPortfolio = Control.getInstance().getPortfolio(uPortfolioType);
        if (uPortfolio == null) {
            CommonUtils2.logErrorMessage("PositionUtils: cannot get position, Control.getInstance().uPortfolio() is null!");
            return null;
        }
        String accountKey = contract.getAccountKey();
        // With an account key, the parent position is found by that key and its child is returned
        // by the combo's conid, or null if either is missing. Without an account key, the
        // portfolio is searched by contract key.
        if (CommonUtils2.isNotEmpty(accountKey)) {
            Position findPosition = uPortfolio.findPosition(accountKey);
            if (findPosition != null) {
                return findPosition.getChildren().get(Integer.valueOf(contract.getComboContract().getConId()));
            }
            return null;
        }
        return uPortfolio.findPosition(contract.getContractKey());
    }

    public static boolean hasPositiveId(PositionIdentity positionIdentity) {
        if (positionIdentity == null) {
            return false;
        }
        if (isPositiveValue(positionIdentity.getIdentifier()) || isPositiveValue(positionIdentity.getAlternateId())) {
            return true;
        }
        return false;
    }

    public static boolean hasNonZero(PositionIdentity positionIdentity) {
        return isNonZero(positionIdentity.getIdentifier()) || isNonZero(positionIdentity.getAlternateId());
    }

    public static boolean isChartable(Record record) {
        return SecType.isFundRecord(record) && FeaturesHelper.getInstance().isMutualFundSwap() && isEligible(record) && hasPositiveId(record);
    }

    public static boolean isCombinable(Record record) {
        return SecType.isStock(SecType.fromCode(record.getSecType())) && isEligible(record);
    }

    public static boolean isExitAvailable(PositionIdentity positionIdentity) {
        if (positionIdentity == null) {
            return false;
        }
        SecType fromCode = SecType.fromCode(positionIdentity.getConid());
        // All of these must hold: the feature is on, the position is not flagged, its conid maps
        // to an option or futures option, and one of its ids is positive.
        if (Control.getInstance().getAllowedFeatures().isLorreVikEnabled() && !positionIdentity.isFlagged() && ((fromCode == SecType.OPTIONS || fromCode == SecType.FUTURES_OPTIONS) && hasPositiveId(positionIdentity))) {
            return true;
        }
        return false;
    }

    public static boolean isLorreVikAvailable(Record record) {
        boolean isLorreVikAllowed = Control.getInstance().getAllowedFeatures().isLorreVikAllowed();
        boolean isChartTraderSupported = ChartTraderModel.isChartTraderSupported(record);
        Boolean isRecordLorreVikAvailable = record.isLorreVikAvailable();
        AllocationAccount account = Control.getInstance().getAccount();
        boolean z = true;
        // Without an account, or with group allocation, the account type does not support it.
        if (account == null || account.getAllocationType() == AllocationDetailsHolder.AllocationType.GROUP) {
            z = false;
        }
        if (Control.isDebugEnabled()) {
            CommonUtils2.logMessageWithFlag("isLorreVikAvailable: allowLorreVik=" + isLorreVikAllowed + "; contractSupportsChart=" + isChartTraderSupported + "; record.isLorreVikAvailable=" + isRecordLorreVikAvailable + "; supportedAccountType=" + z, true);
        }
        // A null record flag counts as unavailable.
        if (isLorreVikAllowed && isChartTraderSupported && isRecordLorreVikAvailable != null && isRecordLorreVikAvailable.booleanValue() && z) {
            return true;
        }
        return false;
    }

    /** An option or futures option position held long, which may be exercised. */
    public static boolean isExercisable(Record record) {
        SecType secType = SecType.fromCode(record.getSecType());
        return (secType == SecType.OPTIONS || secType == SecType.FUTURES_OPTIONS) && isEligible(record) && hasPositiveId(record);
    }

    /** The record's contract is held: the position flag is set and its quantity is not zero. */
    public static boolean hasPosition(Record record) {
        return isEligible(record) && hasNonZero(record);
    }

    /** The record's contract is held long, so it can be sold. */
    public static boolean isBound(Record record) {
        return isEligible(record) && hasPositiveId(record);
    }

    /** The record's portfolio-linked flag (a plain field, no source yet). */
    public static boolean isLinked(Record record) {
        return record.portfolioLinked;
    }

    public static boolean isEligible(Record record) {
        // A missing position flag counts as false.
        return CommonUtils2.booleanOrDefault(record.getPositionFlag(), false) && hasContractId(record);
    }

    // a non-empty value that is not only zeros, e.g. "0", "00.0"
    public static boolean isNonZero(String str) {
        // The pattern is one or more zeros, then any dots, then any zeros. So "0.", "0..0" and
        // "000" count as zero, while "0.5", ".0" and "-0" do not.
        return CommonUtils2.isNotEmpty(str) && !str.matches("[0]+[.]*[0]*");
    }

    public static boolean isNegativeValue(String str) {
        return isNonZero(str) && str.startsWith("-");
    }

    /**
     * Only the sign is checked: "-0" counts as negative, and any other non-zero text, even
     * non-numeric, counts as positive.
     */
    public static boolean isPositiveValue(String str) {
        return isNonZero(str) && !str.startsWith("-");
    }

    /**
     * Lets Position and Record share the checks above.
     */
    public interface PositionIdentity {
        String getAlternateId();

        String getConid();

        String getIdentifier();

        boolean isFlagged();
    }
}
