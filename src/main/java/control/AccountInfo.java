/*
 * Interface that exposes an account's host, port and token as strings, plus close.
 */
package control;

public interface AccountInfo {

    String getHost();

    String close();

    String getPort();

    String getToken();
}
