package app.settings

/**
 * A row under a changelog group: a change entry or the link to earlier releases.
 */
abstract class CellBase
