/*
 * Adds nothing to BaseCommand; it is a final, concrete form of it.
 */
package app.impact.columns;

import quotes.BaseCommand;

public final class DefaultCommand extends BaseCommand {
}
