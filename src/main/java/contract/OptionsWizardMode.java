/*
 * Three ways an options wizard can treat the option chain.
 */
package contract;

public enum OptionsWizardMode {
	ADD_WITH_OPTION_CHAIN,
	REPLACE_OPTION_CHAIN,
	DO_NOT_ADD
}
