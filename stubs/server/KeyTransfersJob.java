// A plain stand-in for the broker's server (not the real one): the money transfers that the key
// authorises (direct debit, check deposit).
package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the broker's server: the money transfers that the key authorises, answered
 * for {@link AuthServiceJob}. Direct debits: pulls that a bank asks from a broker's account
 * ({@link #requestPull}), listed to the key's user, approved or rejected with the key's signature
 * (approved, the account gets the cash). Check deposits: the images and amount sent with the
 * key's signature make a deposit, whose details the app polls by its key (a check over
 * {@link #CHECK_LIMIT} is not accepted: its details are the reason).
 */
public final class KeyTransfersJob {
    /** The most one check deposits (USD); a larger check is refused with the reason. */
    public static final double CHECK_LIMIT = 10000;
    private final State m_state;
    private final AtomicLong m_ids = new AtomicLong(5000);
    /** The direct debit requests by id: account, bank, amount, state. */
    private final Map<Long, JSONObject> m_pulls = new ConcurrentHashMap<>();
    /** The check deposits by their key. */
    private final Map<String, JSONObject> m_checks = new ConcurrentHashMap<>();
    private final List<String> m_decisions = new CopyOnWriteArrayList<>();

    KeyTransfersJob(State state) {
        m_state = state;
    }

    /** A bank asks to pull the amount (USD) into the account; the key's user is to approve it. */
    public long requestPull(String account, String bank, double amount) throws Exception {
        long id = m_ids.incrementAndGet();
        m_pulls.put(id, new JSONObject().put("request_id", id).put("acct_id", account).put("from_bank", bank)
                .put("amount", String.valueOf(amount)).put("currency", "USD").put("state", "PENDING")
                .put("request_date", System.currentTimeMillis() / 1000).put("allow_auth_action", true).put("allow_deny_action", true));
        return id;
    }

    /** The decisions made: request id and APPROVE or REJECT. */
    public List<String> decisions() {
        return m_decisions;
    }

    /** The answer to a transfer's action, or null for an action that is not a transfer's. */
    Object answer(AuthServiceJob job, AuthServiceJob.Key key, Map<String, String> request) throws Exception {
        switch (request.getOrDefault("ACTION", "")) {
            case "DD_GET_TRANSACTIONS":
            case "DDCS_GET_TRANSACTIONS":
                return key == null ? error("INVALID_IB_KEY") : transactions(key, "DDCS_GET_TRANSACTIONS".equals(request.get("ACTION")));
            case "DD_GET_TRANSACTION":
                JSONObject pull = m_pulls.get(Long.parseLong(request.getOrDefault("REQUEST_ID", "0")));
                return pull == null ? new JSONObject().put("code", 3) : new JSONObject().put("code", 0).put("result", pull.toString());
            case "DD_RECORD_DECISION":
                return decide(job, key, request);
            case "SEND_IMAGE_VERIFY":
                return deposit(job, key, request);
            case "GET_CHECK_DETAILS":
                JSONObject check = m_checks.get(request.getOrDefault("KEY", ""));
                return check == null ? error("NO_SUCH_CHECK") : check;
            default:
                return null;
        }
    }

    private JSONObject transactions(AuthServiceJob.Key key, boolean checks) throws Exception {
        JSONArray accounts = new JSONArray();
        for (Account account : m_state.getAccounts()) {
            JSONArray pulls = new JSONArray();
            for (JSONObject pull : m_pulls.values()) {
                if (account.getId().equals(pull.getString("acct_id"))) {
                    pulls.put(pull);
                }
            }
            JSONArray deposits = new JSONArray();
            for (JSONObject check : m_checks.values()) {
                if (account.getId().equals(check.getString("acct_id")) && !check.has("ERROR")) {
                    deposits.put(check);
                }
            }
            JSONObject entry = new JSONObject().put("acct_id", account.getId()).put("ib_acct_id", account.getId())
                    .put("dd_enrolled", true).put("dd_request_list", pulls);
            if (checks) {
                entry.put("cs_enabled", true).put("cs_request_list", deposits);
            }
            accounts.put(entry);
        }
        return new JSONObject().put("code", 0).put("result", accounts);
    }

    /** Approves or rejects a pending pull signed by the key (HMAC of the hashed id, tag and counter). */
    private JSONObject decide(AuthServiceJob job, AuthServiceJob.Key key, Map<String, String> request) throws Exception {
        if (key == null) {
            return error("INVALID_IB_KEY");
        }
        String id = request.getOrDefault("REQUEST_ID", "");
        JSONObject pull = m_pulls.get(Long.parseLong(id.isEmpty() ? "0" : id));
        if (pull == null) {
            return new JSONObject().put("code", 3);
        }
        boolean approve = "APPROVE".equals(request.get("METHOD"));
        if (!job.signed(key, id + (approve ? ":APR:" : ":REJ:"), request.get("H"))) {
            return error("INVALID_HMAC");
        }
        if (!"PENDING".equals(pull.getString("state"))) {
            return new JSONObject().put("code", 2);
        }
        pull.put("state", approve ? "AFFIRMED" : "REJECTED").put("allow_auth_action", false).put("allow_deny_action", false);
        if (approve) {
            m_state.account(pull.getString("acct_id")).addCash(pull.getDouble("amount"));
        }
        m_decisions.add(id + ":" + request.get("METHOD"));
        return new JSONObject().put("code", 0).put("csr_review_required", false);
    }

    /** A check deposit: the amount into the account, signed by the key (account, tag, counter). */
    private JSONObject deposit(AuthServiceJob job, AuthServiceJob.Key key, Map<String, String> request) throws Exception {
        String account = request.getOrDefault("ACCOUNT_ID", "");
        if (key == null || m_state.account(account) == null) {
            return error("INVALID_ACCOUNT");
        }
        if (!job.signed(key, account + ":CHSC:", request.get("H"))) {
            return error("INVALID_HMAC");
        }
        long id = m_ids.incrementAndGet();
        String checkKey = "CHK" + id;
        double amount = Double.parseDouble(request.get("AMOUNT"));
        if (amount > CHECK_LIMIT) {
            // the scan's result is the reasons the check was not accepted (nothing is credited)
            m_checks.put(checkKey, new JSONObject().put("acct_id", account).put("ERROR", new JSONArray().put(new JSONObject()
                    .put("code", "LIMIT").put("message", "The amount " + amount + " USD is over the check limit of " + CHECK_LIMIT + " USD"))));
            return new JSONObject().put("key", checkKey);
        }
        m_checks.put(checkKey, new JSONObject().put("request_id", id).put("acct_id", account).put("amount", request.get("AMOUNT"))
                .put("currency", "USD").put("state", "PROCESSED").put("request_date", System.currentTimeMillis() / 1000)
                .put("check_number", String.valueOf(id)));
        m_state.account(account).addCash(amount);
        return new JSONObject().put("key", checkKey);
    }

    private static JSONObject error(String error) throws Exception {
        return new JSONObject().put("ERROR", error);
    }
}
