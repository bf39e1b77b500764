/*
 * Concrete BaseRow with raw generic types and no added behavior.
 */
package app.model;

public class SimpleRow extends BaseRow {}
