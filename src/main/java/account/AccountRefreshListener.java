package account;

/** Told when the data of the current account was refreshed. */
public interface AccountRefreshListener {
    void onRefresh();
}
