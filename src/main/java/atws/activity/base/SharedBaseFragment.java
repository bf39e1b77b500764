/*
 * Serves as the abstract base for the app's fragments: lifecycle callbacks log the state and call
 * subclass hooks (the *Guarded methods) inside catch-all blocks that log any Throwable instead of
 * letting it escape. Attach, create and view creation do their work only while the host activity's
 * state mask reports it created and not finished. onCreate builds the FragmentLogic that pause,
 * resume, stop, save, detach and destroy then forward to, so those forwards are skipped when
 * creation was skipped. The subscription is found or built on demand in getOrCreateSubscription
 * from a key made of the class name, the activity's key and an intent counter. onCreateView wraps
 * the subclass view in a root container that findViewById, the watermark and the wide-screen
 * holder all rely on.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentStateMask;
import atws.shared.activity.base.RoRwSwitchContext;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.lifecycle.LoggerNameProvider;

import utils.Logger;

import app.navigation.AppPlatformHolder;

import org.json.JSONException;

import utils.CommonUtils2;

/**
 * Base Fragment: guards the lifecycle callbacks, manages the subscription of the Fragment,
 * the toolbar icons and the wide screen layout.
 * <p>
 * Subclasses implement the *Guarded() methods instead of the final lifecycle callbacks.
 */
public abstract class SharedBaseFragment<T extends BaseSubscription> extends Fragment implements BaseActivityDelegate, CreatorActivityHost, RoRwSwitchContext, LoggerNameProvider {

  /**
   * Process-wide counter behind getNextFragmentCounter; being atomic, concurrent callers each get
   * a distinct value, and the first value handed out is 1 because incrementAndGet increments
   * before returning.
   */
  private static final AtomicInteger s_uniqCounter = new AtomicInteger();

  private final Logger m_logger;
  // The Activity from where this Fragment was created. Cleared in onResume().
  private WeakReference<Activity> m_creatorActivity = new WeakReference<>(null);
  /**
   * Built lazily by createSubscriptionKey and then reused for every later lookup, so the key stays
   * fixed for the life of the fragment.
   */
  public BaseSubscription.SubscriptionKey m_subscriptionKey;
  /**
   * Set by getOrCreateSubscription or setSubscription; getSubscription returns it without creating
   * one, so it may still be null.
   */
  private T m_subscription;
  /**
   * Container built in onCreateView around the subclass view; findViewById searches only inside
   * it, and onDestroyViewGuarded clears it.
   */
  private ViewGroup m_rootView;
  /**
   * Bundle passed to onCreate, kept so savedInstanceState() can hand it out later; null on a fresh
   * start.
   */
  private Bundle m_savedInstanceState;
  /**
   * Set in onAttach only when the context implements ToolbarHost and cleared in onDetach; the
   * toolbar icon methods do nothing while it is null.
   */
  private ToolbarHost m_toolbarAccessor;
  /**
   * Created in onCreate only when the activity is alive; while null, the pause, resume, stop, save
   * and destroy forwards are skipped and getActivityIfSafe returns null.
   */
  private FragmentLogic m_logic;
  /**
   * Makes onDestroyLogic run its cleanup at most once; reset to false by each onCreate that builds
   * the logic.
   */
  private boolean m_logicDestroyed;
  private TextView m_watermark;
  private final FragmentStateMask m_states;
  /**
   * Set true in onStop and false when the active fragment resumes; on leaving picture-in-picture
   * it tells a dismissed window (stopped first) from an expanded one.
   */
  private boolean m_PiPmodeClosed;
  private AccountChooserController m_accountChooserLogic;
  /**
   * True from the end of resumeActiveFragment until onPauseGuarded.
   */
  private boolean m_activated;
  /**
   * Created in onAttach and released and nulled in onDetach; roRwSwitchLogic() throws while it is
   * null.
   */
  private RoRwSwitchLogic m_roRwSwitchLogic;

  public SharedBaseFragment() {
    // The identity hash in hex is appended so log lines from separate instances of the same class
    // can be told apart.
    m_logger = new Logger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
    m_states = new FragmentStateMask(this);
  }

  /**
   * Returns the next unique fragment counter.
   */
  public static int getNextFragmentCounter() {
    return s_uniqCounter.incrementAndGet();
  }

  /**
   * A null mask counts as not created, so callers skip their guarded work when the activity state
   * is unknown.
   */
  private boolean isActivityCreatedNotFinished() {
    ActivityStateMask stateMask = activityStateMask();
    return stateMask != null && stateMask.isCreated() && !stateMask.isFinished();
  }

  public abstract ActivityStateMask activityStateMask();

  public ToolbarHost accessor() {
    return m_toolbarAccessor;
  }

  public int accountSelectorLayout() {
    return LayoutIds2.account_selector;
  }

  /**
   * Checks if Fragment is allowed to show.
   */
  public boolean allowedToShow() {
    return BaseUIUtil.isSessionActive();
  }

  public BaseSubscription.SubscriptionKey createActivitySubscriptionKey() {
    Activity act = getActivityEarly();
    // Null when the activity is missing or is not an AsyncActivityHost, which leaves the fragment
    // key without a parent activity key.
    return act instanceof AsyncActivityHost ? ((AsyncActivityHost) act).createSubscriptionKey() : null;
  }

  public FragmentLogic createFragmentLogic() {
    return new FragmentLogic(this);
  }

  public RoRwSwitchLogic createRoRwSwitchLogic() {
    return new RoRwSwitchLogic( this);
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    // Built only once; the counter is read first from the fragment arguments, then from the
    // activity intent extra under the same name, with -1 meaning absent in both.
    if (m_subscriptionKey == null) {
      int counter = -1;
      Bundle args = getArguments();
      if (args != null) {
        counter = args.getInt("atws.intent.counter", -1);
      }
      Activity activity = getActivityEarly();
      // A missing activity is logged with a stack trace but is not fatal: the counter then keeps
      // the argument value or -1, and the activity part of the key resolves to null.
      if (activity == null) {
        Exception e = new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this);
        logger().err(e);
      }

      if (counter == -1 && activity != null) {
        counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
      }

      m_subscriptionKey = createSubscriptionKeyImpl(getClass().getName(), createActivitySubscriptionKey(), counter);
    }
    return m_subscriptionKey;
  }

  public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String className, BaseSubscription.SubscriptionKey act, int cc) {
    // -1 means no counter was found, so Integer.MAX_VALUE is used instead; for example, arguments
    // and intent without the extra give MAX_VALUE, while a counter of 3 is used as is.
    if (cc == -1) {
      return new BaseSubscription.SubscriptionKey(className, act, Integer.MAX_VALUE, subscriptionProcessPriority());
    }
    return new BaseSubscription.SubscriptionKey(className, act, cc, subscriptionProcessPriority());
  }

  public abstract T createSubscription(BaseSubscription.SubscriptionKey key, Object... params);

  public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
    return BaseSubscription.ProcessPriority.NORMAL;
  }

  @Override
  public void creatorActivity(Activity creatorActivity) {
    m_creatorActivity = new WeakReference<>(creatorActivity);
  }

  public Activity creatorActivity() {
    return m_creatorActivity.get();
  }

  /**
   * Asks the bottom sheet fragments of the list for the dialog with the given id.
   *
   * @param fragments fragments to process
   * @param id        identifier of the dialog to be displayed
   * @return {@link Dialog} or null, if dialog is not found.
   */
  public Dialog findDialogInBottomSheetFragments(List<Fragment> fragments, int id, Bundle args, Activity activity) {
    // Returns the first non-null dialog in list order; only fragments that are both a
    // TwsBottomSheetDialogFragment and a BaseActivityDelegate are asked, and an empty list yields
    // null.
    if (!CommonUtils2.isEmptyCollection(fragments)) {
      for (Fragment f : fragments) {
        if (f instanceof TwsBottomSheetDialogFragment && f instanceof BaseActivityDelegate) {
          BaseActivityDelegate bottomSheetDialogFragment = (BaseActivityDelegate) f;
          Dialog dialog = bottomSheetDialogFragment.onCreateDialog(id, args, activity);
          if (dialog != null) {
            return dialog;
          }
        }
      }
    }
    return null;
  }

  @Override
  public View findViewById(int id) {
    // Only the wrapped root is searched, so views are found only between onCreateView and
    // onDestroyView; outside that window it logs with a trace and returns null.
    if (m_rootView != null) {
      return m_rootView.findViewById(id);
    }

    logger().err(".findViewById Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
    return null;
  }

  public Activity getActivityEarly() {
    // Falls back to the creator activity while not yet attached, so key creation and the feedback
    // icon can work before onAttach; onResume clears that fallback.
    Activity activity = getActivity();
    if (activity == null) {
      return m_creatorActivity.get();
    } else {
      return activity;
    }
  }

  public final T getOrCreateSubscription(Object... params) {
    T subscription;

    // Lookup order: the cached subscription, then the one the subscription manager holds for this
    // key (dropped if isSubscriptionValid returns false), then a new one from createSubscription;
    // the result is cached for later calls.
    if ((subscription = m_subscription) != null) {
      return subscription;
    }

    m_subscription = locateSubscription();
    if (m_subscription != null && !isSubscriptionValid()) { // not valid, do not use
      m_subscription = null;
    }
    if (m_subscription == null) {
      m_subscription = createSubscription(createSubscriptionKey(), params);
    }

    return m_subscription;
  }

  @Override
  public final T getSubscription() {
    return m_subscription;
  }

  public void initAccountChooser(View accountChooserView, boolean canNavigateToAccountSummary) {
    m_accountChooserLogic = new AccountChooserController(this, canNavigateToAccountSummary);
    m_accountChooserLogic.attachView(accountChooserView);
  }

  public boolean isActivated() {
    return m_activated;
  }

  /**
   * way to check that this Fragment is destroyed or not
   */
  public boolean isDestroyed() {
    return m_logicDestroyed;
  }

  public boolean isSubscriptionValid() {
    return true;
  }

  /**
   * Locates the subscription for this Fragment by its key.
   *
   * @see #createSubscriptionKey()
   */
  public final T locateSubscription() {
    // The unchecked cast relies on whatever the manager stores under this fragment's key being of
    // type T.
    return (T) AppPlatformHolder.getSubscriptionManager().createSubscription(createSubscriptionKey());
  }

  public void logState(String methodName) {
    FragmentLogic.logFragmentState(this, methodName);
  }

  public final Logger logger() {
    return m_logger;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    logState("onActivityCreated()");
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Context context) {
    logState("onAttach()");
    super.onAttach(context);

    // Attach work runs only while the activity is alive; any failure is logged so the attach
    // itself still completes.
    if (isActivityCreatedNotFinished()) {
      try {
        m_states.attach();
        // Created before onAttachGuarded so subclass hooks can already call roRwSwitchLogic().
        m_roRwSwitchLogic = createRoRwSwitchLogic();
        if (context instanceof ToolbarHost) {
          m_toolbarAccessor = (ToolbarHost) context;
        }
        onAttachGuarded(context);

        logState("onAttachGuarded()");
      } catch (Throwable e) {
        logger().err(".onAttach Error in onAttachGuarded() on " + this + " : " + e, e);
      }
    }
  }

  public void onAttachGuarded(Context context) {}

  /**
   * Override {@link #onCreateGuarded(Bundle)} for initialization.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    logState("onCreate()");

    try {
      // Stored before any hook runs so preOnCreateGuarded and onCreateGuarded can read
      // savedInstanceState().
      m_savedInstanceState = savedInstanceState;
      // Runs before super.onCreate, ahead of the framework's own restoring of child fragments.
      preOnCreateGuarded(savedInstanceState);
      super.onCreate(savedInstanceState);

      if (isActivityCreatedNotFinished()) {
        // Logic is built only for a live activity; otherwise the fragment carries on without it
        // and every later forward to it is skipped.
        m_logic = createFragmentLogic();
        m_logicDestroyed = false;
        m_states.onCreate();

        onCreateGuarded(savedInstanceState);
        logState("onCreateGuarded()");
      }
    } catch (Throwable e) {
      Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
    }
  }

  public void preOnCreateGuarded(Bundle savedState) {
    // Called before super.onCreate(); does nothing by default.
  }

  public abstract void onCreateGuarded(Bundle savedInstanceState);

  @Override
  public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
    // Only an added fragment has a parent FragmentManager; its sibling fragments are then searched
    // for the dialog.
    if (isAdded()) {
      return findDialogInBottomSheetFragments(getParentFragmentManager().getFragments(), id, args, activity);
    }
    return null;
  }

  /**
   * Setting up importance for auto-fill by framework.
   */
  private void setupImportanceForAutofill(View view) {
    // Autofill stays disabled unless a subclass overrides supportsAutofill to return true.
    if (!supportsAutofill()) {
      BaseUIUtil.disableAutofill(view);
    }
  }

  public boolean supportsAutofill() {
    return false;
  }

  /**
   * Override {@link #onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)} to create view.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    logState("onCreateView()");

    try {
      Activity activity = getActivity();
      // A bare View is returned instead of null when the activity is gone, so the framework still
      // gets a view while no subclass inflation runs.
      if (activity.isDestroyed() || !isActivityCreatedNotFinished()) {
        logger().warning(".onCreateView activityDestroyed for " + this + "; Returning empty view!");
        return new View(activity);
      }

      View view = onCreateViewGuarded(inflater, container, savedInstanceState);

      // Wrapping happens only on a large tablet where the activity supports wide screen and this
      // fragment does not; the holder's layout params are reused so the subclass view takes the
      // holder's place and size.
      if (BaseUIUtil.isLargeTablet(getContext()) && !supportsWideScreen() && activitySupportsWideScreen()) {
        // the Activity supports wide screen but this Fragment doesn't: put its view into a holder layout
        ViewGroup defFragment = (ViewGroup) inflater.inflate(LayoutIds2.wide_screen_fragment, container, false);
        ViewGroup placeHolder = defFragment.findViewById(ViewIds.wide_screen_placeholder);
        View holderFragment = defFragment.findViewById(ViewIds.wide_screen_holder);
        ViewGroup.LayoutParams params = holderFragment.getLayoutParams();
        placeHolder.removeView(holderFragment);
        placeHolder.addView(view, params);
        m_rootView = defFragment;
      } else {
        // Otherwise a full-size FrameLayout becomes the root; the view is first removed from any
        // previous parent because addView throws for a child that already has one.
        ViewGroup viewGroup = new FrameLayout(getContext());
        viewGroup.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewParent parent = view.getParent();
        if (parent != null) {
          ((ViewGroup) parent).removeView(view);
        }
        m_rootView = viewGroup;
        m_rootView.addView(view);
      }
      // Looked up inside the new root; if it is absent, setWatermark only logs a warning.
      m_watermark = m_rootView.findViewById(ViewIds.watermark);
      setWatermark();
      return m_rootView;

    } catch (Throwable e) {
      logger().err(".onCreateView Error in onCreateView() on " + this + " : " + e, e);
      // Returning null on failure leaves the fragment without a view.
      return null;
    }
  }

  /**
   * Does actual inflating of a view in onCreateView
   */
  public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws ParseException, JSONException;

  /**
   * Checks if Activity supports wide screen.
   */
  public abstract boolean activitySupportsWideScreen();

  /**
   * Checks if Fragment supports wide screen
   */
  public boolean supportsWideScreen() {
    // Returning false makes onCreateView put this fragment's view into the wide-screen holder on
    // large tablets.
    return true;
  }

  @Override
  public void onDestroy() {
    logState("onDestroy()");

    // Cleanup runs before super.onDestroy and before the state mask records the destruction.
    onDestroyLogic();
    super.onDestroy();
    m_states.onDestroy();
  }

  public void onDestroyGuarded() {}

  private void onDestroyLogic() {
    if (m_logicDestroyed) {
      return;
    }
    m_logicDestroyed = true;

    // Some cleanup
    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.detachView();
    }

    // onDestroyGuarded is called only when onCreate built the logic, matching the guarded create.
    if (m_logic != null) {
      onDestroyGuarded();
      m_logic.onFragmentDestroy();
    }
  }

  @Override
  public void onDestroyView() {
    logState("onDestroyView()");
    super.onDestroyView();
    try {
      onDestroyViewGuarded();
    } catch (Throwable e) {
      logger().err("Error in onDestroyView() on " + this + " : " + e, e);
    }
  }

  public void onDestroyViewGuarded() {
    // Overrides must call super, or findViewById keeps searching the old view tree after the view
    // is destroyed.
    m_rootView = null;
  }

  @Override
  public void onDetach() {
    logState("onDetach()");
    onDetachLogic();
    // Cleared here so the toolbar icon methods do nothing after detach.
    m_toolbarAccessor = null;

    super.onDetach();
    m_states.detach();
  }

  private void onDetachLogic() {
    if (m_logic != null) {
      m_logic.onFragmentDetach();
    }
    if (m_roRwSwitchLogic != null) {
      m_roRwSwitchLogic.release();
    }
    // Nulled after release, so roRwSwitchLogic() throws until the next attach creates a new one.
    m_roRwSwitchLogic = null;
  }

  @Override
  public boolean onPrepareDialog(int dialogId, Dialog dlg, Bundle args) {
    return false;
  }

  @Override
  public final void onPause() {
    logState("onPause()");

    super.onPause();
    try {
      onPauseGuarded();
    } catch (Throwable e) {
      logger().err(".onPause Error in onPauseGuarded() on " + this + " : " + e, e);
    }
  }

  public void onPauseGuarded() {
    m_states.onPause();

    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.onPause();
    }

    if (m_logic != null) {
      m_logic.onFragmentPause();
    }

    // Marked inactive only after the state mask, account chooser and logic have all been paused.
    m_activated = false;
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // Leaving picture-in-picture after onStop set the flag counts as a dismiss; leaving it without
    // a stop counts as an expand, and entering it calls neither hook.
    if (m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithDismiss();
    }

    if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithExpand();
    }
  }

  public void onPipModeCloseWithDismiss() {
    // for descendants
  }

  public void onPipModeCloseWithExpand() {
    // for descendants
  }

  @Override
  public final void onResume() {
    logState("onResume()");

    try {
      super.onResume();

      // Without an active session nothing is resumed; the warning is skipped while the host
      // activity is collapsing.
      if (allowedToShow()) {
        // Only the active fragment resumes its logic and icons, but every fragment allowed to show
        // notifies the root container.
        if (isActiveFragment()) {
          resumeActiveFragment();
        }
        notifyRootContainerIfNeeded();
      } else {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AsyncActivityHost) || !((AsyncActivityHost) activity).isCollapsing()) {
          logger().warning(".onResume: not allowed to show: " + this);
        }
      }
    } catch (Throwable e) {
      logger().err(".onResume Error in onResume() on " + this + " : " + e, e);
    }

    // Runs even after a failure, ending the creator-activity fallback of getActivityEarly.
    m_creatorActivity.clear();
  }

  public void onResumeGuarded() {}

  /**
   * Whether this is the active Fragment; only the active Fragment runs the resume logic in {@link #onResume()}.
   */
  public boolean isActiveFragment() {
    return true;
  }

  /**
   * Resumes the logic and the toolbar icons, then calls {@link #onPostResumeGuarded()}.
   */
  private void resumeActiveFragment() {
    onResumeGuarded();
    // Resets the stop flag so a later exit from picture-in-picture without a stop counts as an
    // expand.
    m_PiPmodeClosed = false;

    if (m_logic != null) {
      m_logic.onFragmentResume();
    }
    m_states.onResume();

    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.onResume();
    }

    showHidePageConfigurationIcon();
    showHideFeedbackIcon();
    onPostResumeGuarded();

    m_activated = true;
  }

  /**
   * Some extra to do if you  have for {@link #onResume()}
   */
  public void onPostResumeGuarded() {
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    logState("onSaveInstanceState()");

    try {
      // Subclass state is written first, then the logic and state mask are told, all before the
      // framework saves its own state into outState.
      saveInstanceStateInt(outState);
      super.onSaveInstanceState(outState);
    } catch (Throwable e) {
      logger().err("Error in onSaveInstanceState() on " + this + " : " + e, e);
    }
  }

  public void onSaveInstanceGuarded(Bundle outState) {}

  public void saveInstanceStateInt(Bundle outState) {
    onSaveInstanceGuarded(outState);

    if (m_logic != null) {
      m_logic.onSaveState();
    }
    m_states.onSaveInstanceState();
  }

  @Override
  public void onStart() {
    logState("onStart()");
    super.onStart();
  }

  @Override
  public void onStop() {
    logState("onStop()");

    super.onStop();

    if (m_logic != null) {
      m_logic.onFragmentStop();
    }
    m_PiPmodeClosed = true;
  }

  /**
   * Pay attention on <code>onViewCreated()</code> being called after <code>onCreateView()</code>:
   * view hierarchy creation is completed and we can instantiate our view references here.
   *
   * @see #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    logState("onViewCreated()");

    try {
      super.onViewCreated(view, savedInstanceState);
      // Autofill setup and the subclass hook are skipped when the activity is already destroyed.
      if (getActivity().isDestroyed()) {
        logger().warning(".onViewCreated: activityDestroyed for " + this);
        return;
      }

      setupImportanceForAutofill(view);

      onViewCreatedGuarded(view, savedInstanceState);
    } catch (Throwable e) {
      logger().err(".onViewCreated Error in onViewCreated() on " + this + " : " + e, e);
    }
  }

  public void onViewCreatedGuarded(View view, Bundle state) throws JSONException {}

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    logState("onViewStateRestored()");
    try {
      super.onViewStateRestored(savedInstanceState);
      if (getActivity().isDestroyed()) {
        logger().warning(".onViewStateRestored: activityDestroyed for " + this);
        return;
      }

      onViewStateRestoredGuarded(savedInstanceState);
    } catch (Throwable e) {
      logger().err(".onViewStateRestored Error in onViewStateRestored() on " + this + " : " + e, e);
    }
  }

  public void onViewStateRestoredGuarded(Bundle savedInstanceState) throws ParseException {}

  /**
   * @return Root view of this Fragment.
   */
  public ViewGroup rootView() {
    return m_rootView;
  }

  public final boolean runOnUiThread(final Runnable runnable) {
    // Posts only when the logic has a host activity; false tells the caller the runnable was
    // dropped.
    Activity activity = getActivityIfSafe();
    if (activity != null) {
      activity.runOnUiThread(runnable);
      return true;
    }
    return false;
  }

  @Override
  public Bundle savedInstanceState() {
    return m_savedInstanceState;
  }

  public final void setSubscription(T subscription) {
    m_subscription = subscription;
  }

  public void setWatermark() {
    if (m_watermark == null) {
      logger().warning(".setWatermark Watermark view is not found");
      return;
    }
    BaseUIUtil.updateVisibilityText(m_watermark);
  }

  public void showDialog(int dialogId) {
    Activity parent = getActivity();
    if (parent != null) {
      parent.showDialog(dialogId);
    }
  }

  public void showDialog(int dialogId, Bundle args) {
    Activity parent = getActivity();
    if (parent != null) {
      parent.showDialog(dialogId, args);
    }
  }

  public void showHideFeedbackIcon() {
    // With the Impact feature on the feedback icons are left untouched; otherwise they show only
    // when the fragment allows feedback and an AsyncActivityHost activity wants the button, and
    // listeners are set up only then.
    if (!AllowedFeatures.isImpact()) {
      Activity activity = getActivityEarly();

      boolean showFeedbackIcon = allowFeedback() &&
        activity instanceof AsyncActivityHost &&
        ((AsyncActivityHost) activity).showFeedbackButton();
      ToolbarHost accessor = m_toolbarAccessor;
      if (accessor != null) {
        for (View feedbackView : accessor.findViewInToolbar("feedback")) {
          BaseUIUtil.setVisible(feedbackView, showFeedbackIcon);
        }
        if (showFeedbackIcon) {
          ((AsyncActivityHost) activity).setupFeedbackListeners();
        }
      }
    }
  }

  public void showHidePageConfigurationIcon() {
    // Only fragments that are ConfigMenuHost manage the page configuration icon.
    if (!(this instanceof ConfigMenuHost)) {
      return;
    }

    ToolbarHost accessor = m_toolbarAccessor;
    if (accessor != null) {
      List<View> configViews = accessor.findViewInToolbar(ViewIds.page_config);
      boolean present = showPageConfigurationIcon();
      for (View configView : configViews) {
        BaseUIUtil.setVisible(configView, present);
      }
    }
  }

  private boolean showPageConfigurationIcon() {
    // The icon shows when either this fragment or its activity has config items; requireActivity
    // throws if the fragment is not attached to an activity.
    FragmentActivity activity = requireActivity();
    return this instanceof ConfigMenuHost && ((ConfigMenuHost) this).configItemsPresent() //check self
      || (activity instanceof ConfigMenuHost && ((ConfigMenuHost) activity).configItemsPresent());
  }

  @Override
  public void storagePermissionsChanged(boolean granted) {
    // Pass the change on to the child fragments.
    for (Fragment item : getChildFragmentManager().getFragments()) {
      // Only children implementing BaseActivityDelegate get the notification; a child that is
      // itself a SharedBaseFragment passes it on to its own children.
      if (item instanceof BaseActivityDelegate) {
        ((BaseActivityDelegate) item).storagePermissionsChanged(granted);
      }
    }
  }

  @Override
  public Fragment getFragment() {
    return this;
  }

  @Override
  public boolean onBulletinsUpdated(BulletinsMessageHandler handler) {
    return false;
  }

  @Override
  public boolean requireCreatorActivity() {
    return true;
  }

  @Override
  public FragmentActivity getActivityIfSafe() {
    // Returns null when called before onCreate built the logic, or when it was skipped.
    return m_logic != null ? m_logic.getHostActivity() : null;
  }

  @Override
  public RoRwSwitchLogic roRwSwitchLogic() {
    RoRwSwitchLogic roRwSwitchLogic = m_roRwSwitchLogic;
    if (roRwSwitchLogic == null) {
      throw new IllegalStateException("RoRw switch logic was not initialized");
    }
    return roRwSwitchLogic;
  }

  public abstract void notifyRootContainerIfNeeded();

  @Override
  public FragmentStateMask states() {
    return m_states;
  }
}
