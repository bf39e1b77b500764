/*
 * A row that carries one fixed text, set at construction.
 */
package app.model;

public class TextRow extends SimpleRow {
    public final String text;

    public TextRow(String str) {
        this.text = str;
    }

    public String getText() {
        return this.text;
    }
}
