/*
 * Turns a color identifier into the color value to paint with.
 */
package app.events;

public interface ColorResolver {
    int resolveColor(int colorId);
}
