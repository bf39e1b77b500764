package contract;

import utils.CommonUtils2;

/**
 * Codes used by trading platform. They are 3 letters by ISO 4217 standard.
 */

public enum Currency {
	/**
	 * BASE is not an ISO code. It stands for the total value.
	 */
	BASE,  /* Total value / NLV */
	USD,   // US Dollar
	EUR,   // Euro
	AUD,   // Australian Dollar
	CAD,   // Canadian Dollar
	CHF,   // Swiss franc
	CNH,   // Chinese Yuan (offshore)
	CZK,   // Czech Koruna
	DKK,   // Denmark Krone
	GBP,   // Pound sterling
	ILS,   // New Israeli Sheqel
	INR,   // Indian Rupee
	JPY,   // Japanese Yen
	HKD,   // Hongkong Dollar
	HUF,   // Hungarian Forint
	MXN,   // Mexican Peso
	NOK,   // Norwegian Krone
	NZD,   // New Zealand Dollar
	RUB,   // Russian Ruble
	SEK,   // Swedish Krona
	SGD,   // Singapore Dollar
	BRL,   // Brazilian Real
	CNY,   // Chinese Yuan (OnShore)
	KRW,   // Korean Won (Republic of Korea)
	PLN,   // Polish Zloty
	ZAR,   // South African Rand
	TRY;   // Turkish Lira

	/**
	 * Compares without regard to case and accepts a null code.
	 */
	public static boolean isTotalValue(String code) {
		return CommonUtils2.equalsIgnoreCaseNullable(Currency.BASE.name(), code);
	}

	@Override
	public String toString() {
		return this.name();
	}
}
