package control;

/** The outside services that know this application under a name of their own. */
public enum AppServiceType {
	TELEMETRY,
	AB_FEATURE_REST
}
