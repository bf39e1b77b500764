/*
 * One line of text to be signed, written as a TEXT tag plus a BOLD tag only when bold is set.
 */
package sign;

import app.text.tags.FixTags;

import utils.VectorList;

public class SignDisplayRow {
  public final String text;
  public final boolean bold;

  public SignDisplayRow(String text, boolean bold) {
    this.text = text;
    this.bold = bold;
  }

  /**
   * Each element must be a SignDisplayRow or the cast throws; rows are written in list order.
   */
  public static void appendAll(VectorList signDisplay, StringBuffer buffer) {
    int numRows = signDisplay.size();

    for (int i = 0; i < numRows; i++) {
      ((SignDisplayRow) signDisplay.get(i)).appendTo(buffer);
    }
  }

  public final void appendTo(StringBuffer buffer) {
    FixTags.TEXT.write(buffer, text);
    if (bold) {
      FixTags.BOLD.write(buffer, bold);
    }
  }
}
