package request;

/**
 * A request callback that names the request it answers.
 */
public interface AppBase {

  /** @return the name of the request, e.g. for logs. */
  String getName();
}
