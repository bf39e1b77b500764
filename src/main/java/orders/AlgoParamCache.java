/*
 * Caches algo parameter configurations that come back from Control.requestOrderParams, using two
 * synchronized maps: one keyed by contract that holds each contract's whole collection, and one
 * keyed by an algo/exchange string that holds single configs. A request first looks in the
 * matching map, and a hit calls the callback straight away without asking the server. On a miss
 * the request goes out, and the response is posted through BaseTwsPlatform.post, where the result
 * is stored and the callback called. Errors go straight to the callback without being posted and
 * leave the caches unchanged. clearAsync also empties both maps through post, the same path the
 * cache writes take.
 */
package orders;

import app.contract3.ComboContract;
import utils.CommonUtils2;
import atws.shared.app.BaseTwsPlatform;
import control.Control;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlgoParamCache {

  /**
   * Keyed by strings of the form "IBALGO_<algo>_<exchange or contract key>", each holding one
   * config; the synchronized wrapper covers single get and put calls only.
   */
  public final Map<String, AlgoConfigs.AlgoConfig> algoParams = Collections.synchronizedMap(new HashMap<String, AlgoConfigs.AlgoConfig>());
  /**
   * Keyed by contract, holding the whole collection returned by a request sent without an algo
   * list.
   */
  public final Map<ComboContract, Collection<AlgoConfigs.AlgoConfig>> contractParams = Collections.synchronizedMap(new HashMap<ComboContract, Collection<AlgoConfigs.AlgoConfig>>());
  /**
   * Shared instance handed out by getInstance.
   */
  public static AlgoParamCache INSTANCE = new AlgoParamCache();

  public static AlgoParamCache getInstance() {
    return INSTANCE;
  }

  private void clearCaches() {
    algoParams.clear();
    contractParams.clear();
  }

  /**
   * The clear is posted to the platform rather than run on the caller's thread; _this only names
   * the outer instance inside the anonymous Runnable.
   */
  public void clearAsync() {
    final AlgoParamCache _this = this;
    BaseTwsPlatform.post(new Runnable() {
      @Override
      public void run() {
        _this.clearCaches();
      }
    });
  }

  /**
   * Returns null on a cache hit, after calling onParams synchronously; otherwise it returns
   * whatever requestOrderParams returns. A cached collection that is empty counts as a miss, so
   * that contract is requested again.
   */
  public String requestParams(final ComboContract contract, final ParamCallback callback) {
    Collection<AlgoConfigs.AlgoConfig> cachedParam = contractParams.get(contract);
    if (!CommonUtils2.isEmptyCollection(cachedParam)) {
      callback.onParams(cachedParam);
      return null;
    }

    // Sends no algo list here, unlike requestAlgoParams, which passes a one-element list.
    return Control.getInstance().requestOrderParams(contract, null, false, false,
        new OrderQueryListener() {
          @Override
          public void onOrderResponse(final AlgoConfigs paramAlertData) {
            // The cache write and the callback run in the posted Runnable, so onParams can come on
            // another thread after requestParams has returned.
            BaseTwsPlatform.post(new Runnable() {
              @Override
              public void run() {
                cacheResult(contract, paramAlertData, callback);
              }
            });
          }

          // Stores the getParams() collection as it is, replacing any earlier entry for the
          // contract, and passes the same collection to the callback.
          private void cacheResult(ComboContract contract, AlgoConfigs paramAlertData, ParamCallback callback) {
            contractParams.put(contract, paramAlertData.getParams());
            callback.onParams(paramAlertData.getParams());
          }

          // Not posted: onError runs on the thread that delivers the error, and nothing is cached,
          // so the next call asks again.
          @Override
          public void onError(String errorMsg) {
            callback.onError(errorMsg);
          }
        });
  }


  /**
   * Parameters are cached per algo and exchange; without an exchange the contract key is used.
   */
  public void requestAlgoParams(final ComboContract contract, String exchange, final String algo, final ParamCallback callback) {
    // The key uses the contract key when exchange is empty and the exchange value otherwise,
    // e.g. algo "X" on "SMART" gives "IBALGO_X_SMART".
    final String key = String.format("IBALGO_%s_%s", algo, !CommonUtils2.isNotEmpty(exchange) ? contract.getUniqueKey() : exchange);
    // Only a non-null value counts as a hit; a key stored with a null config reads the same as a
    // missing key.
    AlgoConfigs.AlgoConfig cachedParam = algoParams.get(key);
    if (cachedParam != null) {
      callback.onParam(cachedParam);
      return;
    }

    CommonUtils2.logMessage("AlgoConfigMgr.requestIbAlgoParameters for " + key);
    // The single algo is wrapped in a mutable one-element list; the last flag is true here and
    // false in requestParams.
    Control.getInstance().requestOrderParams(contract, new ArrayList<String>(Collections.singletonList(algo)), false, true,
        new OrderQueryListener() {
          @Override
          public void onOrderResponse(final AlgoConfigs paramAlertData) {
            BaseTwsPlatform.post(new Runnable() {
              @Override
              public void run() {
                cacheResult(paramAlertData, algo, key, callback);
              }
            });
          }

          // Whatever getParam(algo) returns is stored and passed on; if it is null, the next
          // lookup at the get above misses and the request is sent again.
          private void cacheResult(AlgoConfigs paramAlertData, String algo, String key, ParamCallback callback) {
            AlgoConfigs.AlgoConfig param = paramAlertData.getParam(algo);
            algoParams.put(key, param);
            callback.onParam(param);
          }

          @Override
          public void onError(String errorMsg) {
            callback.onError(errorMsg);
          }
        });
  }

  /**
   * requestParams answers through onParams, requestAlgoParams through onParam, and either one
   * through onError.
   */
  public interface ParamCallback {
    void onParams(Collection<AlgoConfigs.AlgoConfig> paramData);

    void onParam(AlgoConfigs.AlgoConfig paramData);

    void onError(String message);
  }
}
