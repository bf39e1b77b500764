package request;

import AlvoVik.AlvoVikClient;
import AlvoVik.KeyCallbackError;

import host.EncryptedString;

import lorvavia.core.CellHolder;
import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

/**
 * Computes the key's response to a challenge with the user's PIN on a background thread and hands
 * the response (or the error) to the callback on the main thread.
 */
public class IbKeyRequestResult extends LorvaViaModel.KeyAction {
  private final String m_pin;
  private final String m_challenge;
  private final boolean m_fallback;
  private final ResultCallback m_callback;
  private PinResponse m_response;

  public IbKeyRequestResult(AlvoVikClient api, String pin, String challenge, boolean fallback, ResultCallback callback) {
    super(callback.getModelId() + " key request", api);
    m_pin = pin;
    m_challenge = challenge;
    m_fallback = fallback;
    m_callback = callback;
  }

  @Override
  public NamedRunnable createNotifier() {
    return new NamedRunnable("IbKeyRequestResult notify") {
      @Override
      public void run() {
        m_callback.onResult(m_response);
      }
    };
  }

  @Override
  public void execute(AlvoVikClient api) {
    new CellHolder(api).generate2(LorvaViaModel.isDebugLogging(), m_fallback, m_pin, m_challenge, null,
        AlvoVikClient.getOrCreateLorvaViaUid(api.platformAccessor), api.platformAccessor, api.preferences, api.fileStorage,
        new lorvavia.core.ResultCallback() {
          @Override
          public void onResult(String akey, boolean fallbackGenerated) {
            m_response = new PinResponse(akey);
            postNotification();
          }

          @Override
          public void onError(KeyCallbackError error) {
            m_response = new PinResponse(error);
            postNotification();
          }
        });
  }

  /** The key's response to the challenge, or the error that stopped it. */
  public static class PinResponse extends LorvaViaModel.ActionResult {
    public final EncryptedString value;

    public PinResponse(String value) {
      this.value = new EncryptedString(value);
    }

    public PinResponse(KeyCallbackError error) {
      super(error);
      this.value = null;
    }

    public EncryptedString getValue() {
      return value;
    }
  }

  public interface ResultCallback {
    String getModelId();

    void onResult(PinResponse result);

    void onFailure(String messageKey);
  }
}
