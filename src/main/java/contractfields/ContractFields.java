/*
 * Shared message field descriptors for contract and expiry data. Each pairs a typed field with its
 * key string, so every user of a constant reads and writes the same name and type.
 */
package contractfields;

import messaging.MessageField;

public class ContractFields {

	public static final MessageField.ArrayField expiriesKey = new MessageField.ArrayField("expiries");
	public static final MessageField.LongField expiryKey = new MessageField.LongField("expiry");
	public static final MessageField.ArrayField backKey = new MessageField.ArrayField("back");
	/**
	 * Same key string and type as expiryKey, so both constants address the same field.
	 */
	public static final MessageField.LongField expiryAltKey = new MessageField.LongField("expiry");
	public static final MessageField.ArrayField contractsKey = new MessageField.ArrayField("contracts");
	public static final MessageField.StringField descKey = new MessageField.StringField("desc");
	public static final MessageField.StringField conidKey = new MessageField.StringField("conid");
	public static final MessageField.BooleanField regularKey = new MessageField.BooleanField("regular");
	public static final MessageField.StringField rdescKey = new MessageField.StringField("rdesc");
	public static final MessageField.StringField ldescKey = new MessageField.StringField("ldesc");
	public static final MessageField.StringField strategyKey = new MessageField.StringField("strategy");
}
