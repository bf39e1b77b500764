/*
 * Shows an account chooser in a Material bottom sheet and hands layout, listener, state saving and
 * teardown to an Oe2AccountChooser that is built lazily from the fragment's arguments. Callers
 * describe the chooser with BundleBuilder, a Parcelable carried in the arguments Bundle. They open
 * it through showIfNeeded, which reuses a sheet already registered under the fragment tag instead
 * of adding a second one. The listener is held both here and on the chooser, so each path that
 * replaces it sets both fields.
 */
package atws.shared.account.oe2

import account.AllocationAccount
import account.AllocationDataHolder
import account.sheet.Oe2AccountChooser
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ids.LayoutIds2
import app.ids.StyleRes
import app.ids.ViewIds
import app.navigation.AppPlatformHolder
import atws.shared.account.AllocationListener
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import control.Control
import utils.Optional2

class Oe2AccountBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
  var m_accountChooserLogic: Oe2AccountChooser? = null
  var m_accountChangeListener: AllocationListener? = null

  /**
   * Builds the chooser on first use from requireArguments(), so calling it before arguments are
   * set throws IllegalStateException. Later calls return the same instance, since onDestroyView
   * detaches the chooser but keeps the field.
   */
  fun getOrCreateLogic(): Oe2AccountChooser {
    return m_accountChooserLogic ?: Oe2AccountChooser(requireArguments()).also {
      m_accountChooserLogic = it
    }
  }

  private fun show(manager: FragmentManager) {
    // showNow commits the transaction at once, so a repeated showIfNeeded call finds this fragment
    // by tag right away and does not add a second sheet.
    super.showNow(manager, "AccountBottomSheetDialogFragment")
  }

  override fun getTheme(): Int {
    return if (AllowedFeatures.isImpact()) StyleRes.impactBottomSheetTheme else super.getTheme()
  }

  override fun onCancel(dialog: DialogInterface) {
    // A cancel (back press or tap outside) gives the chooser an onResume call before the dialog's
    // own cancel handling runs.
    getOrCreateLogic().onResume()
    super.onCancel(dialog)
  }

  override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceaState: Bundle?): View? {
    // Hands the inflated root and the current listener to the chooser before onViewCreated passes
    // it the view and saved state.
    val view = inflater.inflate(LayoutIds2.oe2AccountBottomSheet, parent)
    getOrCreateLogic().apply {
      rootView = view
      allocation = m_accountChangeListener
    }
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Uses a safe call rather than getOrCreateLogic, so no chooser is built only to be detached.
    m_accountChooserLogic?.detach()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // The chooser writes its own state into the same Bundle the fragment saves.
    getOrCreateLogic().onSaveInstanceState(outState)
  }

  override fun onStop() {
    super.onStop()
    // onStop may run after state has been saved, when dismiss() would throw, so the state-loss
    // variant is used. The sheet therefore never outlives a stop.
    dismissAllowingStateLoss()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    getOrCreateLogic().onViewCreated(view, savedInstanceState, parentFragmentManager)
    // Opens the sheet half expanded when its content nearly fills the screen
    dialog?.setOnShowListener { dialog ->
      if (dialog != null) {
        val behavior: BottomSheetBehavior<FrameLayout> = (dialog as BottomSheetDialog).behavior
        val contentHeight = this@Oe2AccountBottomSheetDialogFragment.view?.findViewById<View>(ViewIds.bottomSheetContent)?.measuredHeight
        val screenHeight = BaseUIUtil.getDisplayMetrics().heightPixels
        // Example: screen 2000 px, content 1900 px gives 1.05 < 1.1, so the sheet opens half
        // expanded at 40% (800 px). Content 1500 px gives 1.33 and keeps the default state. A
        // measured height of 0 gives Infinity, which also keeps the default.
        if (contentHeight != null && screenHeight.toDouble() / contentHeight < 1.1) {
          behavior.apply {
            halfExpandedRatio = 0.4f
            state = BottomSheetBehavior.STATE_HALF_EXPANDED
          }
        }
      }
    }
  }

  /**
   * Fluent argument holder: each set* call changes this instance and returns it, so calls chain
   * before toBundle().
   */
  class BundleBuilder() : Parcelable {
    // The setters are private: Java sees only the chaining set* functions below.

    var displayMode: ExpandableAllocationDisplayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER
      private set
    var showAccountNames = false
      private set
    var showCheckmarks = false
      private set
    var primaryAccount: Optional2<AllocationAccount> = Optional2.empty()
      private set
    var secondaryAccount: Optional2<AllocationAccount> = Optional2.empty()
      private set
    var includeAll = false
      private set
    var includeSelf = false
      private set
    var multiSelect = false
      private set
    var dismissOnSelect = false
      private set

    fun setDisplayMode(v: ExpandableAllocationDisplayMode) = apply {
      displayMode = v
    }

    fun setShowAccountNames(o: Boolean) = apply {
      showAccountNames = o
    }

    fun setShowCheckmarks(n: Boolean) = apply {
      showCheckmarks = n
    }

    fun setPrimaryAccount(v: Optional2<AllocationAccount>) = apply {
      primaryAccount = v
    }

    fun setIncludeAll(a: Boolean) = apply {
      includeAll = a
    }

    fun setIncludeSelf(b: Boolean) = apply {
      includeSelf = b
    }

    fun setSecondaryAccount(v: Optional2<AllocationAccount>) = apply {
      secondaryAccount = v
    }

    fun setMultiSelect(m: Boolean) = apply {
      multiSelect = m
    }

    fun setDismissOnSelect(d: Boolean) = apply {
      dismissOnSelect = d
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: six flags, then the mode
     * name, then the two account ids. Both sides pick boolean or int encoding by the same SDK
     * check.
     */
    constructor(parcel: Parcel) : this() {
      if (Build.VERSION.SDK_INT >= 29) {
        includeAll = parcel.readBoolean()
        includeSelf = parcel.readBoolean()
        dismissOnSelect = parcel.readBoolean()
        multiSelect = parcel.readBoolean()
        showAccountNames = parcel.readBoolean()
        showCheckmarks = parcel.readBoolean()
      } else {
        includeAll = parcel.readInt() != 0
        includeSelf = parcel.readInt() != 0
        dismissOnSelect = parcel.readInt() != 0
        multiSelect = parcel.readInt() != 0
        showAccountNames = parcel.readInt() != 0
        showCheckmarks = parcel.readInt() != 0
      }
      displayMode = ExpandableAllocationDisplayMode.modeByName(parcel.readString())
      // Accounts travel as display ids and are looked up again here. A null id or an unknown
      // account becomes an empty Optional2.
      primaryAccount = Optional2.ofNullable(AllocationDataHolder.findAccountByIdOrName(parcel.readString()))
      secondaryAccount = Optional2.ofNullable(AllocationDataHolder.findAccountByIdOrName(parcel.readString()))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      if (Build.VERSION.SDK_INT >= 29) {
        parcel.writeBoolean(includeAll)
        parcel.writeBoolean(includeSelf)
        parcel.writeBoolean(dismissOnSelect)
        parcel.writeBoolean(multiSelect)
        parcel.writeBoolean(showAccountNames)
        parcel.writeBoolean(showCheckmarks)
      } else {
        parcel.writeInt(if (includeAll) 1 else 0)
        parcel.writeInt(if (includeSelf) 1 else 0)
        parcel.writeInt(if (dismissOnSelect) 1 else 0)
        parcel.writeInt(if (multiSelect) 1 else 0)
        parcel.writeInt(if (showAccountNames) 1 else 0)
        parcel.writeInt(if (showCheckmarks) 1 else 0)
      }
      parcel.writeString(displayMode.name)
      // An empty Optional2 is written as a null string.
      parcel.writeString(primaryAccount.map { it.getDisplayId() }.orElse(null))
      parcel.writeString(secondaryAccount.map { it.getDisplayId() }.orElse(null))
    }

    override fun describeContents(): Int = 0

    /**
     * Stores this whole builder as a single Parcelable under one key, which becomes the fragment's
     * arguments.
     */
    fun toBundle() = Bundle().apply {
      putParcelable("impact.account.dialog.data", this@BundleBuilder)
    }

    companion object {
      @JvmField
      val CREATOR = BundleBuilderCreator()
    }

    class BundleBuilderCreator : Parcelable.Creator<BundleBuilder> {
      override fun createFromParcel(parcel: Parcel) = BundleBuilder(parcel)
      override fun newArray(size: Int): Array<BundleBuilder?> = arrayOfNulls(size)
    }
  }

  companion object {
    /**
     * The listener is kept only in memory, not in the Bundle. A fragment recreated by the system
     * has a null listener until one of the update paths sets it again.
     */
    fun newInstance(args: Bundle?, listener: AllocationListener?) =
      Oe2AccountBottomSheetDialogFragment().also {
        it.arguments = args
        it.m_accountChangeListener = listener
      }

    /**
     * Does nothing when no sheet with the tag is registered in this manager.
     */
    fun updateAccountChangeListener(manager: FragmentManager, listener: AllocationListener?) {
      (manager.findFragmentByTag("AccountBottomSheetDialogFragment") as Oe2AccountBottomSheetDialogFragment?)?.let {
        it.m_accountChangeListener = listener
        it.m_accountChooserLogic?.allocation = listener
      }
    }

    @JvmStatic
    fun showIfNeeded(manager: FragmentManager, bundleBuilder: BundleBuilder, listener: AllocationListener?): Oe2AccountBottomSheetDialogFragment? {
      // If the given manager is destroyed, falls back to the current activity's manager. The
      // method returns null if that manager is also destroyed.
      val currentManager = if (manager.isDestroyed && AppPlatformHolder.getCurrentActivity() is FragmentActivity) {
        (AppPlatformHolder.getCurrentActivity() as FragmentActivity).supportFragmentManager
      } else {
        manager
      }
      if (currentManager.isDestroyed) return null
      val bottomSheetDialog = currentManager.findFragmentByTag("AccountBottomSheetDialogFragment")
      return if (bottomSheetDialog == null) {
        newInstance(bundleBuilder.toBundle(), listener).apply { show(currentManager) }
      } else {
        (bottomSheetDialog as Oe2AccountBottomSheetDialogFragment).apply {
          m_accountChangeListener = listener
          m_accountChooserLogic?.allocation = listener
          // A chooser that is already built keeps the arguments it was created from; only a
          // chooser built after this assignment reads the new Bundle.
          arguments = bundleBuilder.toBundle()
        }
      }
    }

    @JvmStatic
    @JvmOverloads
    fun showSystemAccountChooser(manager: FragmentManager, dismissOnSelect: Boolean = false, listener: AllocationListener? = null) {
      // Preselects the account from Control, when there is one, and lists it with the "all" and
      // "self" entries in primary-chooser mode.
      showIfNeeded(
        manager, BundleBuilder()
          .setPrimaryAccount(Optional2.ofNullable(Control.getInstance().account))
          .setIncludeAll(true)
          .setIncludeSelf(true)
          .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER)
          .setDismissOnSelect(dismissOnSelect), listener
      )
    }
  }
}
