/*
 * Bridges a request callback to SignCallback: errors pass straight through, and a reply is parsed
 * by SignMessage.parseResponses into SignResponse objects before onResult.
 */
package sign;

import app.message.MessageProxy;

import request.RequestCallback;

import utils.VectorList;

public class SignCallbackAdapter extends RequestCallback {
  public final SignCallback callback;

  public SignCallbackAdapter(SignCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onError(String error) {
    callback.onError(error);
  }

  @Override
  public void onResponse(MessageProxy msgProxy) {
    VectorList objects = SignMessage.parseResponses(msgProxy);
    callback.onResult(objects);
  }
}
