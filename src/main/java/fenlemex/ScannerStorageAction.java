/*
 * Maps each scanner storage operation to the one-letter code written into a message's storage
 * action field, and finds the action for a received code.
 */
package fenlemex;

import app.text.CommonUtils2;

public enum ScannerStorageAction {
  CLOSE {
    public String action() {
      return "U";
    }
  }, GET {
    public String action() {
      return "G";
    }
  }, SAVE {
    public String action() {
      return "S";
    }
  }, LIST {
    public String action() {
      return "L";
    }
  };

  public abstract String action();

  /**
   * Returns null when no action's code matches, so callers must handle an unrecognised id.
   */
  public static ScannerStorageAction findActionById(String messageActionId) {
    for (ScannerStorageAction action : values()) {
      if (CommonUtils2.equalStrings(action.action(), messageActionId)) {
        return action;
      }
    }

    return null;
  }
}
