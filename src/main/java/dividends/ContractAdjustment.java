/*
 * Builds a contract adjustment from FIX tokens by matching each token's tag against five fields
 * and storing the value. Tokens with other tags are ignored, a later token with the same tag
 * overwrites an earlier one, and fields with no token stay null. The type value goes through an
 * exact string lookup that throws on unknown text, so a single bad type token aborts construction.
 */
package dividends;

import app.message.FixToken;
import app.text.tags.FixTags;

import java.util.List;

/**
 * Class represents a single contract adjustment.
 */
public class ContractAdjustment {
    public String recordDate;
    public String exDate;
    public String ratio;
    public String payDate;
    public AdjustmentType adjustmentType;

    public ContractAdjustment(List<FixToken> tokens) {
        for (final FixToken token : tokens) {
            final FixTags.FixTagDescription tag = FixTags.findTag(token.getTag());
            if (tag == FixTags.ADJUSTMENT_TYPE) {
                adjustmentType = AdjustmentType.fromKey(token.getValue());
            } else if (tag == FixTags.RATIO) {
                ratio = token.getValue();
            } else if (tag == FixTags.PAY_DATE) {
                payDate = token.getValue();
            } else if (tag == FixTags.RECORD_DATE) {
                recordDate = token.getValue();
            } else if (tag == FixTags.EX_DATE) {
                exDate = token.getValue();
            }
        }
    }

    public String getRecordDate() {
        return recordDate;
    }

    public String getExDate() {
        return exDate;
    }

    public String getRatio() {
        return ratio;
    }

    public String getPayDate() {
        return payDate;
    }

    public AdjustmentType getAdjustmentType() {
        return adjustmentType;
    }

    public enum AdjustmentType {
        CASH("CASH"),
        STOCK("STOCK"),
        SPLIT("SPLIT"),
        /**
         * The key differs from the constant name: it is RIGHTS_OFFER, with an S.
         */
        RIGHT_OFFER("RIGHTS_OFFER"),
        SPIN_OFFS("SPIN_OFFS");

        private final String m_typeKey;

        AdjustmentType(String typeKey) {
            m_typeKey = typeKey;
        }

        /**
         * Case-sensitive; a null key matches nothing, so it throws as well.
         */
        public static AdjustmentType fromKey(String key) {
            for (final AdjustmentType dataType : AdjustmentType.values()) {
                if (dataType.m_typeKey.equals(key)) {
                    return dataType;
                }
            }
            throw new IllegalArgumentException("No enum with adjustment type (" + key + ") can be found.");
        }
    }
}
