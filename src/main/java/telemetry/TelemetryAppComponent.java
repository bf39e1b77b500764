package telemetry;

/**
 * The part of the app that a screen belongs to, for telemetry; Empty when it is not told.
 */
public enum TelemetryAppComponent {
    Empty,
    TradeWorldwide
}
