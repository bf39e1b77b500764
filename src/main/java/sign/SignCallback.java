/*
 * Receives either an error text or the list of parsed responses to a sign request.
 */
package sign;

import utils.VectorList;

public interface SignCallback {
  void onError(String paramString);

  void onResult(VectorList paramVectorList);
}
