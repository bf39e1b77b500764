/*
 * Receives a styled message list of options, or the failure reason.
 */
package app.contract3;

public interface OptionListener {

    public void onOption(StyledMessageList list);

    public void onError(String reason);
}
