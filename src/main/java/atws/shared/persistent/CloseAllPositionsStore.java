package atws.shared.persistent;

import app.requests.SpreadRequest;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import java.util.Map;

public abstract class CloseAllPositionsStore {
  public final DefaultPersistentStorage storage;

  public static void resetSession() {
    // The request is sent only when server message ids are present.
    if (CommonUtils2.isNotEmpty(BaseUIUtil.getServerMsgIds())) {
      SpreadRequest.send(" ");
    }
    SharedPersistentStorage.getInstance().resetDialogs();
    AppSettings settings = UserPersistentStorage.getInstance();
    if (settings != null) {
      settings.clearCaches();
      settings.setSessionActive(false);
      // Commit runs after both state changes so they are persisted together.
      settings.saveAll();
    }
  }

  public CloseAllPositionsStore() {
     storage = new DefaultPersistentStorage();
  }

  public abstract PreferenceWrapper getSettings();

  /**
   * Encode data into a storage-ready state and persist it.
   *
   * @param input data to encode and persist
   */
  public void saveCloseAllPositions(Map<String, String> input) {
    storage.fromMap(input);
    // Replaces the entire stored map under this key; existing entries not in the input are lost.
    getSettings().setString("close_all_positions_data", storage.encode());
  }

  /**
   * Retrieve persisted data and return it in decoded form.
   *
   * @return The decoded data extracted from the persistent store.
   */
  public Map<String,String> loadCloseAllPositions() {
    // A missing key loads the empty string, giving an empty map.
    storage.load(getSettings().getStringOrDefault("close_all_positions_data", ""));
    return storage.toMap();
  }
}
