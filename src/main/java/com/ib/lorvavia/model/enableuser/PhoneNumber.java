package com.ib.lorvavia.model.enableuser;

/**
 * A phone number the server knows for the user: country code, number and the kind of phone.
 */
public class PhoneNumber {
    public final String countryCode;
    public final String number;
    public final PhoneType phoneType;

    public PhoneNumber(String countryCode, String number, PhoneType phoneType) {
        this.countryCode = countryCode;
        this.number = number;
        this.phoneType = phoneType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }

    public PhoneType getPhoneType() {
        return phoneType;
    }

    /** The kind of phone, shown beside the country. */
    public String getAdditionalInfo() {
        return phoneType != null ? phoneType.name() : null;
    }

    @Override
    public String toString() {
        return "PhoneNumber[" + countryCode + " " + number + ", " + phoneType + "]";
    }

    /**
     * The kind of phone as the server names it; each maps to the kind the key API takes.
     */
    public enum PhoneType {
        MOBILE(AlvoVik.PhoneType.MOBILE),
        LANDLINE(AlvoVik.PhoneType.LANDLINE),
        OTHER(AlvoVik.PhoneType.OTHER);

        private final AlvoVik.PhoneType m_lorvaViaPhoneType;

        PhoneType(AlvoVik.PhoneType lorvaViaPhoneType) {
            m_lorvaViaPhoneType = lorvaViaPhoneType;
        }

        public AlvoVik.PhoneType lorvaViaPhoneType() {
            return m_lorvaViaPhoneType;
        }

        /** The kind the server names; OTHER for a name it does not know. */
        public static PhoneType get(String name) {
            return valueOf(AlvoVik.PhoneType.fromString(name).name());
        }
    }
}
