package app.portfolio2

import android.content.Context
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.manageitems.ManageableListModel
import app.manageitems.PortfolioRibbonSettings
import atws.app.TwsApp
import utils.TwsLocalBroadcastObserver

/**
 * This ViewModel reads the required storage key from its [SavedStateHandle].
 *
 * The ViewModel holds an instance of a concrete [ManageableListModel] subclass (depending on the storage key).
 *
 * When the ViewModel is cleared, the list model saves its state.
 * It also sends out a local broadcast with information that the model was saved.
 */
class ManageItemsViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
  /**
   * Reading the key in the property initializer makes construction fail at once when the argument
   * is missing, before any model is created.
   */
  val storageKey = savedStateHandle.get<String>("STORAGE_KEY_ARGUMENT") ?:
      throw IllegalArgumentException("Storage key must be provided.")

  /**
   * Only one storage key is mapped; any other key throws during construction, so a new key needs a
   * branch here.
   */
  val model: ManageableListModel = when (storageKey) {
    "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY" ->
      PortfolioRibbonSettings("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY")
    else -> throw IllegalArgumentException("Storage key not mapped to model class")
  }

  override fun onCleared() {
    super.onCleared()
    // Saving happens before the broadcast so that receivers reacting to it can read the stored
    // state.
    model.saveToStorage()
    val application: Context = TwsApp.getInstance().applicationContext
    // Receivers can tell which list was saved from the storage key extra.
    TwsLocalBroadcastObserver.sendWithExtras(
        application,
        "atws.MANAGE_ITEMS_SAVED",
        bundleOf("MANAGE_ITEMS_SAVED_STORAGE_KEY" to storageKey)
    )
  }
}
