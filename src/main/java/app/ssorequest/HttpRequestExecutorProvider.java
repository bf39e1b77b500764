/*
 * Hands out one executor per request type. Each executor is created on the first request and
 * cached in a static map, so later calls reuse it.
 */
package app.ssorequest;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestExecutorProvider {

    public static HashMap<RequestType, ExecutorService> executorCache = new HashMap<>();

    /**
     * getExecutor builds a single-thread executor, so requests of one type run one at a time in
     * submission order, while different types can run in parallel.
     */
    public static ExecutorService executorFor(RequestType requestType) {
        ExecutorService e;
        if (executorCache.containsKey(requestType)) {
            e = executorCache.get(requestType);
        } else {
            e = requestType.getExecutor();
            executorCache.put(requestType, e);
        }
        return e;
    }

    public enum RequestType {
        COMPANY_LOGO,
        IA_PARTITION,
        CHARITY,
        CARBON,
        FRIENDS_REFERRAL,
        LOGIN,
        SEARCH,
        NEWS2_LANGUAGES,
        UAR,
        IBKR_COST_REPORT_PDF;

        public ExecutorService getExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }
}
