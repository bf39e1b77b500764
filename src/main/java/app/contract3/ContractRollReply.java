/*
 * Holds the contract roll reply of one server message. The constructor reads every value from the
 * parsed field map into final fields, so the object does not change afterwards and the getters
 * only return them. The reply pairs the old conidex with the new one and carries the company name,
 * description and two expiry types.
 */
package app.contract3;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class ContractRollReply {
    public final String subType, conidexOld, conidex, companyName, description;
    public final Integer expiryType, expiryTypeNext;

    public ContractRollReply(MessageProxy mp) {
        // The parsed map is fetched once and shared by all seven reads.
        FixFieldMap map = mp.getParsedMessage();
        this.subType = FixTags.SUB_TYPE.readValue(map);
        this.conidexOld = FixTags.CONIDEX_OLD.readValue(map);
        this.conidex = FixTags.EXCHANGE_CONIDEX.readFrom2(map);
        this.companyName = FixTags.NAME_TAG.readFrom2(map);
        this.description = FixTags.DESCRIPTION.readFrom2(map);
        this.expiryType = FixTags.EXPIRY_TYPE.readValue(map);
        this.expiryTypeNext = FixTags.EXPIRY_TYPE_NEXT.readValue(map);
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getConidex() {
        return conidex;
    }

    public String getConidexOld() {
        return conidexOld;
    }

    public String getDescription() {
        return description;
    }

    public Integer getExpiryType() {
        return expiryType;
    }

    public Integer getExpiryTypeNext() {
        return expiryTypeNext;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Lists every field in declaration order; string concatenation prints an absent value as null.
     */
    @Override public String toString() {
        return "ContractRollReply [" +
                "m_subType=" + subType +
            ", m_conidexOld=" + conidexOld +
            ", m_conidex=" + conidex +
            ", m_companyName=" + companyName +
            ", m_description=" + description +
            ", m_expiryType=" + expiryType +
            ", m_expiryTypeNext=" + expiryTypeNext +
            "]"
           ;
    }
}
