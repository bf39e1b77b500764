package messages;

/**
 * Thrown where data that the user entered or the server sent cannot be turned into a message;
 * the text tells what is wrong.
 */
public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
