/*
 * Hosts a web app in a WebView fragment. It inflates the layout, hands the WebView to a
 * WebAppProcessor that loads URLs and passes messages, and keeps a WebDrivenSubscription that
 * holds the account, version and subscribed state. onCreateGuarded must create the processor
 * before onCreateViewGuarded configures the WebView; while the processor is null, most send and
 * load calls only log a warning. Back presses go from backPressAction into processBackPress, which
 * walks WebView history, asks the web app and arms a timed close, or reports the standard mode.
 * Local broadcasts, matched through the nested BroadcastAction enum, rebuild the view or forward
 * reconnect messages, and a separate observer scrolls the page to the top.
 */
package atws.activity.melneno;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AccountSelectionListener;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.base.PageMode;
import atws.activity.base.ToolbarHost;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavigationDrawerHelper;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.DeviceInfo;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;
import atws.shared.util.WebHtmlUtil;


import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.resources.AndroidResources;

import utils.TwsLocalBroadcastObserver;
import utils.CommonUtils2;
import utils.Optional2;

import melneno.WebAppType;
import melneno.WebAppUrl;

public abstract class WebDrivenFragment<T extends WebDrivenSubscription> extends BaseFragment<T> implements WebDrivenHost, RootContainerActivity.RootFragment, AccountSelectionListener, ConfigMenuHost {

	/**
	 * Duration of the scroll-to-top animation in scrollToTopInternal, in milliseconds.
	 */
	private final static long SCROLL_UP_DURATION_MILLIS = 800L;
	private WebView m_webView;
	private ViewGroup m_contentView;
	private TextView m_loadingText;
	private View m_loadingSign;
	private ProgressBar m_loadingProgressBar;
	/**
	 * Theme resource id seen when the view was built or last resumed; onResumeGuarded compares it
	 * with the current theme to detect a change.
	 */
	private int m_lastSetTheme;

	private WebAppProcessor m_webAppProcessor;
	/**
	 * Timed close for an unanswered back press. sendBackPressToWebApp builds it on its first run
	 * and then reuses it, cancelling any pending post before posting again.
	 */
	public Runnable m_closeWebAppContainerAction;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the timed back-press close
	 * is posted on it.
	 */
	public final Handler m_handler = new Handler();

	/**
	 * Receiver for the BroadcastAction intents; onCreateViewGuarded registers it at most once and
	 * onDetach removes it.
	 */
	private BroadcastReceiver m_commonBroadcastReceiver;

	/**
	 * Read once, when the class loads, from the device's simulator flag.
	 */
	public static final boolean DEBUG_WEB_APPS = DeviceInfo.isSimulatorFlagged();

	// touch events at an off-screen point, sent before the scroll animation starts
	private void beforeScrollActions() {
		WebView webView = m_webView;
		if (webView != null) {
			// The actions run up, down, up (codes 1, 0, 1), each at the same point.
			webView.onTouchEvent(createTouchEvent(1));
			webView.onTouchEvent(createTouchEvent(0));
			webView.onTouchEvent(createTouchEvent(1));
		}
	}

	/**
	 * Builds an event with down time now and event time 100 ms later, at -100 dp on both axes, so
	 * it lands outside the visible WebView; meta state is 0.
	 */
	private MotionEvent createTouchEvent(int motionEventAction) {
		return MotionEvent.obtain(System.currentTimeMillis(),
				System.currentTimeMillis() + 100,
				motionEventAction,
				BaseUIUtil.dpToPx(-100),
				BaseUIUtil.dpToPx(-100),
				0);
	}

	/**
	 * Acts only when a WebView exists; a missing processor is logged instead of shown.
	 */
	private void startLoadingAnimation() {
		if (webView() != null) {
			if (m_webAppProcessor != null) {
				m_webAppProcessor.showLoadingIndicator();
			} else {
				logger().warning(".startLoadingAnimation can't start  animation. Context missed");
			}
		}
	}

	@Override
	public void accountSelected(AllocationAccount account) {
		// Ignored unless the subclass turns on supportsAccountChange and the activity is still
		// available. The account is stored on the subscription before refresh, so the refresh runs
		// with the new account.
		if (supportsAccountChange() && getActivityIfSafe() != null) {
			WebDrivenSubscription subscription = (WebDrivenSubscription) getOrCreateSubscription();
			subscription.setAccount(account);
			subscription.refresh();
		}
	}

	@Override
	public Activity activity() {
		return getActivity();
	}

	/**
	 * Delegates to the fragment's state holder.
	 */
	public boolean visible() {
		return states().isVisible();
	}

	@Override
	public boolean isWebViewZoomAllowed() {
		return false;
	}

	/**
	 * Until the page is loaded the back press uses NONE, so the web app is not asked before it
	 * can answer.
	 */
	public Optional2<PageMode> backPressAction() {
		if (pageLoaded()) {
			return Optional2.of(backPressActionForLoadedWebApp());
		}
		return Optional2.of(PageMode.NONE);
	}

	/**
	 * @return back press mode for a web app whose page is loaded
	 */
	public PageMode backPressActionForLoadedWebApp() {
		return PageMode.ALTERNATE;
	}

	/**
	 * True when there is no WebView or no loaded page. Otherwise it follows isStandard of the back
	 * press mode, and it is false when no mode is present.
	 */
	public boolean closeOnNavMenuClick() {
		if (webView() == null) {
			return true;
		}
		if (!pageLoaded()) {
			return true;
		}

		Optional2<PageMode> config = this.backPressAction();
		boolean result = false;
		if (config.isPresent()) {
			PageMode c = config.get();
			result = c.isStandard();
		}
		return result;
	}

	@Override
	public List<PageConfigContext<?>> configItemsList() {
		return new ArrayList<>();
	}

	@Override
	public abstract WebAppType webappType();

	@Override
	public View contentView() {
		return m_contentView;
	}

	/**
	 * Factory hook called from onCreateGuarded; a subclass can return its own processor.
	 */
	public WebAppProcessor createWebDrivenWebAppProcessor() {
		return WebAppProcessor.newInstance(WebDrivenFragment.this);
	}

	/**
	 * @return history go back result for History backpress action
	 */
	public boolean historyGoBackImpl(WebView webView) {
		// Leaves history untouched and returns false when there is nothing to go back to, which
		// lets processBackPress fall through to the standard mode.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts from the account named in the arguments under account.selected.allocation. It falls
	 * back to Control's account when that account is not valid, when there is no subscription, or
	 * when the subscription is already subscribed. Example: a valid named account with an
	 * unsubscribed subscription is returned as is; once subscribed, Control's account is returned
	 * instead.
	 */
	public AllocationAccount initialAccount() {
		Bundle arguments = getArguments();
		AllocationAccount initialAccount = arguments != null ? AllocationDataHolder.findAccountByIdOrName(arguments.getString("account.selected.allocation")) : null;
		BaseSubscription s = subscription();
		if (!AllocationAccount.isValidAccount(initialAccount) || s == null || s.isSubscribed()) {
			initialAccount = Control.getInstance().getAccount();
		}
		return initialAccount;
	}

	@Override
	public boolean isNavigationRoot() {
		// Uses the early activity reference; a host that is not a BaseActivity, null included,
		// counts as root.
		Activity activity = getActivityEarly();
		return activity instanceof BaseActivity ?
				((BaseActivity) activity).openInRoot() : true;
	}

	@Override
	public boolean isPrivacyModeToggleEnabled() {
		// Needs both the interface default and the subclass's privacyModeSupport. With a config
		// page, the toggle is also off while the attach helper is open.
		boolean supported = RootContainerActivity.RootFragment.super.isPrivacyModeToggleEnabled() && privacyModeSupport();
		if (webAppHasConfigPage()) {
			supported = supported && !subscription().getAttachHelper().isOpen();
		}
		return supported;
	}

	@Override
	public void loadWebViewData(WebAppUrl url) {
		// With the debug feature allowed, a dialog on the UI thread shows the reload URL in an
		// editable field. OK writes the trimmed text back into the url, and every dismissal, with
		// or without OK, then loads it. Without an activity nothing is loaded.
		if (AllowedFeatures.DEBUG_WEBAPP_URL.allowed()) {
			runOnUiThread(() -> {
				FragmentActivity activity = getActivityIfSafe();
				if (activity != null) {
					final EditText input = new EditText(activity);
					input.setText(url.getReloadUrl());
					new AlertDialog.Builder(activity)
							.setView(input)
							.setTitle("WebApp URL")
							.setMessage("This URL will be loaded into WebView")
							.setPositiveButton("OK", (dialog1, which) -> url.setReloadUrl(input.getText().toString().trim()))
							.setOnDismissListener(dialogInterface -> loadWebViewDataInt(url))
							.create()
							.show();
				}
			});
		} else {
			loadWebViewDataInt(url);
		}
	}

	/**
	 * Loads through the processor, or logs and drops the url while the processor has not been
	 * created.
	 */
	private void loadWebViewDataInt(WebAppUrl url) {
		if (m_webAppProcessor != null) {
			m_webAppProcessor.loadWebViewData(url);
		} else {
			logger().warning(".loadWebViewDataInt try to load url with no WEB view loaded. Message: " + url);
		}
	}

	@Override
	public ProgressBar loadingProgressBar() {
		return m_loadingProgressBar;
	}

	@Override
	public View loadingSign() {
		return m_loadingSign;
	}

	@Override
	public TextView loadingText() {
		return m_loadingText;
	}

	@Override
	public boolean onBackPressed() {
		return processBackPress();
	}

	public void onConfigureMenu(WebappConfigureMenuState menuState) {
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
		// Dialog id 128 shows the subscription's pending dialog; returning null shows none.
		// Removing the managed dialog on dismiss makes the next showDialog call ask the
		// subscription again instead of reusing the old dialog.
		if (id == 128) {
			Dialog dlg = ((WebDrivenSubscription) getSubscription()).getDialog();
			if (dlg == null) {
				return null;
			}
			dlg.setOnDismissListener(dialog -> activity.removeDialog(128));
			return dlg;
		}
		return super.onCreateDialog(id, bundle, activity);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		// The first call builds the processor. When a processor already exists, it is only rebound
		// to this fragment as its context provider instead of being rebuilt.
		if (m_webAppProcessor == null) {
			m_webAppProcessor = createWebDrivenWebAppProcessor();
		} else {
			m_webAppProcessor.setContextProvider(this);
		}
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates only while there is no content view; a later call reuses m_contentView and
		// reruns only the broadcast and scroll wiring below. CONTINUE_WITH_CURRENT_WEBVIEW_ACTION
		// clears m_contentView to force a rebuild.
		if (m_contentView == null) {
			Pair<Boolean, View> contentPair = WebHtmlUtil.inflateWebView(inflater, getWebDrivenLayout());

			// The first value of the pair tells whether the layout holds a WebView. Null counts as
			// false, which leaves m_webView and the loading views unset.
			boolean foundWebView = CommonUtils2.booleanOrDefault(contentPair.first, false);
			m_contentView = (ViewGroup) contentPair.second;

			BaseSubscription subscription = getOrCreateSubscription();
			// Baseline for the theme check in onResumeGuarded.
			m_lastSetTheme = ThemeUtils.resolveThemeResId(requireContext());

			if (foundWebView) {

				m_webView = m_contentView.findViewById(R.id.tws_web_view);
				// Only a non-focusable subclass changes the WebView; the default focus state is
				// left untouched.
				if (!focusable()) {
					m_webView.setFocusable(focusable());
				}

				m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
				m_loadingText = (TextView) m_contentView.findViewById(R.id.loading_text);
				m_loadingProgressBar = (ProgressBar) m_contentView.findViewById(R.id.loading_progress);

				WebView webView = m_webView;
				// The WebView is configured before subclasses receive it in
				// onWebViewInstanceUpdated.
				if (m_webAppProcessor != null) {
					m_webAppProcessor.configureWebView(webView);
				} else {
					logger().warning(".onCreateViewGuarded can not setup WebView, m_webAppProcessor is null");
				}
				onWebViewInstanceUpdated(webView);

				// view recreated from saved state: reload the web page
				if (savedInstanceState != null) {
					// Only server-interacting web apps that are already subscribed are reset;
					// others keep their state.
					if (subscription.isSubscribed() && webappType().iServerInteraction()) {
						subscription.setSubscribed(false);
					}
				}
			}
		}

		Context context = getContext();

		if (context != null) {
			// One filter covers every BroadcastAction code name.
			List<String> codeNames = BroadcastAction.codeNames();

			if (!codeNames.isEmpty()) {
				IntentFilter filter = new IntentFilter();
				codeNames.forEach(filter::addAction);
				final LayoutInflater finalInflater = inflater;
				final ViewGroup finalContainer = container;
				final Bundle finalSavedInstanceState = savedInstanceState;
				// The receiver is created and registered once and keeps the inflater, container and
				// saved state of the first call; later calls leave it registered as it is.
				if (m_commonBroadcastReceiver == null) {
					m_commonBroadcastReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();

							BroadcastAction broadcastAction = BroadcastAction.byCodeName(action);

							if (broadcastAction != null) {
								broadcastAction.process(WebDrivenFragment.this, finalInflater, finalContainer, finalSavedInstanceState);
							} else {
								logger().err(".commonBroadcastReceiver unknown action received: " + action);
							}

						}
					};
					LocalBroadcastManager.getInstance(context).registerReceiver(m_commonBroadcastReceiver, filter);
				}
			} else {
				logger().warning(".onCreateViewGuarded broadcast listener was not registered. No actions for Intent filter found");
			}
		} else {
			logger().err(".onCreateViewGuarded broadcast listener was not registered. Context empty");
		}

		// Added to the view lifecycle rather than the fragment's, so each newly created view adds
		// its own observer; on atws.SCROLL_UP_ACTION it calls scrollToTop.
		getViewLifecycleOwner().getLifecycle().addObserver(
				new TwsLocalBroadcastObserver(
						Collections.singletonList("atws.SCROLL_UP_ACTION"),
						(broadcastManager, action) -> {
							scrollToTop();
							return Unit.INSTANCE;
						}
				)
		);
		return m_contentView;
	}

	@Override
	public void onDestroy() {
		// Releases the processor before the base class destroys the fragment.
		if (m_webAppProcessor != null) {
			m_webAppProcessor.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {

		// Unregistering needs a context, so it runs before super.onDetach. Without a context the
		// receiver stays registered and only an error is logged.
		Context context = getContext();

		if (context != null) {

			if (m_commonBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(m_commonBroadcastReceiver);
				m_commonBroadcastReceiver = null;
			}

		} else {
			logger().err(".onDetach can't unregister broadcast listeners. Context missed");
		}

		super.onDetach();
	}

	@Override
	public Boolean onNavMenuClick(View triggeredView) {
		// When the page may close, the result is true only for a screen that is not a navigation
		// root. Otherwise the back press is offered to the web app, giving null when it was
		// consumed and FALSE when it was not.
		if (closeOnNavMenuClick()) {
			return !isNavigationRoot();
		} else {
			return processBackPress() ? null : Boolean.FALSE;
		}
	}

	@Override
	public void onResumeGuarded() {
		// With account change supported, an initial account that differs from the current one
		// resets subscribed, unless the arguments set account.app.change to false; missing
		// arguments also skip the reset. The account is set in every case.
		T subscription = subscription();
		AllocationAccount initialAccount = initialAccount();
		if (supportsAccountChange()) {
			AllocationAccount currentAcc = subscription.getAccount();
			Bundle arguments = getArguments();
			if (!CommonUtils2.equalObjects(currentAcc, initialAccount) && arguments != null && arguments.getBoolean("account.app.change", true)) {
				subscription.setSubscribed(false);
			}
			subscription.setAccount(initialAccount);
		}

		// The theme is resolved again after onThemeChange, so the stored value matches the current
		// theme.
		if (m_lastSetTheme != ThemeUtils.resolveThemeResId(requireContext())) {
			onThemeChange();
			m_lastSetTheme = ThemeUtils.resolveThemeResId(requireContext());
		}
		super.onResumeGuarded();
		// The loading indicator starts only after the base resume has run.
		startLoadingAnimation();
	}

	public void onThemeChange() {
		// web page is reloaded on theme change
		if (subscription().isSubscribed() && webappType().iServerInteraction()) {
			subscription().setSubscribed(false);
		}
	}

	@Override
	public void onWebappReady(String pageName, Integer version) {
		// Stores the version the web app reports; pageName is not used here.
		WebDrivenSubscription subscription = (WebDrivenSubscription) getSubscription();
		if (subscription != null) {
			subscription.setVersion(version);
		}
	}

	@Override
	public boolean pageLoaded() {
		// Loaded means the processor exists and reports ready.
		return m_webAppProcessor != null && m_webAppProcessor.isReady();
	}

	/**
	 * Returns whether the back press was consumed. An extended, full mode with history goes back
	 * and returns true. An extended mode that is not full returns false. An alternate mode is
	 * forwarded to the web app. Any other case, including full with no history, returns
	 * isStandard. With no WebView or no mode, it returns false.
	 */
	public boolean processBackPress() {
		Optional2<PageMode> action = backPressAction();
		WebView webView = webView();
		if (webView != null && action.isPresent()) {
			final PageMode config = action.get();

			// isFull tries WebView history first; if there is none, the result falls through to
			// isStandard. The isStandard call in that branch has no effect by itself.
			if (config.isExtended()) {
				if (config.isFull()) {
					if (historyGoBackImpl(webView)) {
						return true;
					}
					config.isStandard();
				} else {
					return false;
				}
			} else if (config.isAlternate()) {
				return sendBackPressToWebApp();
			}
			return config.isStandard();
		}

		return false;
	}

	public void onLayoutChanged(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
	}

	public void onNewIntent(Intent intent) {
	}

	@Override
	public void sendHttpResponseToWebApp(String response) {
		if (m_webAppProcessor != null) {
			m_webAppProcessor.sendHttpResponseToWebApp(response);
		} else {
			logger().warning(".sendHttpResponseToWebApp try to send HTTP response with no WEB view loaded. Message: " + response);
		}
	}

	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * Title layout handed to ToolbarHost.setTitle; 0 keeps the toolbar's current title view.
	 */
	public int getTitleView() {
		return 0;
	}

	public int getWebDrivenLayout() {
		return R.layout.web_driven_layout_webview_match_parent;
	}

	public void onWebViewInstanceUpdated(WebView webView) {
	}

	@Override
	public WebView renewWebView() {
		// Without a current WebView there is nothing to replace, and null is returned. The
		// replacement is configured and passed to subclasses as in onCreateViewGuarded; a null
		// replacement leaves m_webView null.
		if (m_webView == null) {
			return null;
		}
		m_webView = WebHtmlUtil.replaceWebView(m_contentView);
		if (m_webView != null) {
			WebView newWebView = m_webView;
			if (m_webAppProcessor != null) {
				m_webAppProcessor.configureWebView(newWebView);
			} else {
				logger().warning(".renewWebView can not setup webView, m_webAppProcessor is null");
			}
			onWebViewInstanceUpdated(newWebView);
		}
		return m_webView;
	}

	/**
	 * Posted to the UI thread, so the touch events always go out before the animation starts.
	 */
	public final void scrollToTop() {
		if (m_webView != null) {
			runOnUiThread(() -> {
				beforeScrollActions();
				scrollToTopInternal();
			});
		}
	}

	public void scrollToTopInternal() {
		final WebView webView = m_webView;

		if (webView != null) {
			// Animates scrollY from the current offset to 0 over a fixed 800 ms whatever the
			// distance, so an offset of 2400 px and one of 200 px take the same time.
			int scrollY = webView.getScrollY();

			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(webView, "scrollY", scrollY, 0).setDuration(SCROLL_UP_DURATION_MILLIS);

			objectAnimator.start();
		}
	}

	// the container is closed if the web app doesn't answer the back press in time
	public boolean sendBackPressToWebApp() {
		// Returns true whenever a subscription exists, even before the web app answers. The same
		// runnable is posted for 1000 * 3 = 3000 ms only when sendBackPress returns null or a
		// NORMAL message; other types leave no close pending, because any earlier post was already
		// cancelled.
		WebDrivenSubscription webDrivenSubscription = (WebDrivenSubscription) getSubscription();
		if (webDrivenSubscription != null) {
			final long seconds = 3L;
			if (m_closeWebAppContainerAction != null) {
				m_handler.removeCallbacks(m_closeWebAppContainerAction);
			} else {
				m_closeWebAppContainerAction = closeWebAppContainerAction((T) webDrivenSubscription, seconds);
			}

			BackPressMessage backPressMessage = webDrivenSubscription.sendBackPress();
			if (backPressMessage == null || backPressMessage.getType() == BackPressMessage.Type.NORMAL) {
				m_handler.postDelayed(m_closeWebAppContainerAction, 1000 * seconds);
			}
			return true;
		}
		return false;
	}

	@Override
	public void sendHandshakeIfNeeded() {
		// Creates the subscription if needed before starting the handshake; it must be a
		// WebDrivenSubscription for the cast to succeed.
		BaseSubscription subscription = getOrCreateSubscription();
		WebDrivenSubscription webDrivenSubscription = (WebDrivenSubscription) subscription;
		webDrivenSubscription.startHandshake();
	}

	@Override
	public void sendToWebApp(String message) {
		if (m_webAppProcessor != null) {
			m_webAppProcessor.sendToWebApp(message);
		} else {
			logger().warning(".sendToWebApp try to send message with no WEB view loaded. Message: " + message);
		}
	}

	@Override
	public void storagePermissionsChanged(boolean granted) {
		super.storagePermissionsChanged(granted);
		// webAppProcessor() throws while the processor is null, so onCreateGuarded must have run
		// first. A grant clears the download state; a denial finishes the activity only when
		// closeScreenWhenDownloadStarted returns true.
		WebAppProcessor webAppProcessor = webAppProcessor();
		if (granted) {
			webAppProcessor.clearDownloadState();
		} else {
			if (closeScreenWhenDownloadStarted()) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}

	public boolean supportsAccountChange() {
		return false;
	}

	@Override
	public T subscription() {
		return (T) getOrCreateSubscription();
	}

	@Override
	public boolean supportsWebappHeightInstruction() {
		// Supported when the WebView does not fill its parent, or when it does but the parent
		// fragment is a TwsBottomSheetDialogFragment. Without a WebView the interface default
		// applies.
		if (m_webView != null) {
			ViewGroup.LayoutParams webViewLayoutParams = m_webView.getLayoutParams();
			boolean isBottomSheetWebApp = false;
			if (webViewLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				boolean isSheet = getParentFragment() instanceof TwsBottomSheetDialogFragment;
				isBottomSheetWebApp = isSheet && getParentFragment() != null;
			}
			return webViewLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT || isBottomSheetWebApp;
		}
		return WebDrivenHost.super.supportsWebappHeightInstruction();
	}

	@Override
	public boolean allowGlobalSearch() {
		// This feature and the next two toolbar features are also turned off while a config page's
		// attach helper is open.
		boolean isAllowed = super.allowGlobalSearch();
		if (webAppHasConfigPage()) {
			isAllowed = isAllowed && !subscription().getAttachHelper().isOpen();
		}
		return isAllowed;
	}

	@Override
	public boolean allowThreeDotMenu() {
		boolean isAllowed = super.allowThreeDotMenu();
		if (webAppHasConfigPage()) {
			isAllowed = isAllowed && !subscription().getAttachHelper().isOpen();
		}
		return isAllowed;
	}

	@Override
	public boolean allowNotificationsOnToolbar() {
		boolean isAllowed = super.allowNotificationsOnToolbar();
		if (webAppHasConfigPage()) {
			isAllowed = isAllowed && !subscription().getAttachHelper().isOpen();
		}
		return isAllowed;
	}

	@Override
	public boolean allowFeedback() {
		// Feedback is off whenever the web app has a config page.
		return !webAppHasConfigPage() && super.allowFeedback();
	}

	public boolean webAppHasConfigPage() {
		return false;
	}

	public boolean privacyModeSupport() {
		return false;
	}

	@Override
	public boolean accountChooserRespectPrivacyMode() {
		return super.accountChooserRespectPrivacyMode() && privacyModeSupport();
	}

	public boolean focusable() {
		return true;
	}

	/**
	 * Captures the subscription and the timeout. When it runs and the subscription is not in
	 * progress, it closes the container for its type and shows an error toast; a subscription
	 * still in progress leaves everything as it is.
	 */
	private Runnable closeWebAppContainerAction(final T subscription, final long seconds) {
		return () -> {
			if (!subscription.isInProgress()) {
				logger().err(String.format(".sendBackPressToWebApp: WebApp didn't respond during %s sec, closing", seconds));
				Activity activity = getActivity();
				Fragment fragment = getFragment();
				WebAppContainerType type = webAppContainerType();
				// For an activity container, a WebDrivenFragmentActivity finishes through its own
				// method. Any other BaseActivity opens the navigation drawer on a root screen and
				// otherwise finishes with RESULT_OK. Other activities are not closed, but the
				// toast still shows.
				if (type == WebAppContainerType.ACTIVITY) {
					if (activity instanceof WebDrivenFragmentActivity) {
						((WebDrivenFragmentActivity) activity).finishWebAppActivity();
					} else if (activity instanceof BaseActivity) {
						BaseActivity baseActivity = (BaseActivity) activity;
						if (isNavigationRoot()) {
							NavigationDrawerHelper.openNavigationDrawer(activity, baseActivity.navigationDrawer());
						} else {
							activity.setResult(android.app.Activity.RESULT_OK, new Intent());
							activity.finish();
						}
					}
				} else if (type == WebAppContainerType.BOTTOM_SHEET) {
					if (fragment instanceof WebAppBottomSheetHost) {
						((WebAppBottomSheetHost) fragment).dismissWebAppBottomSheet();
					}
				}
				if (activity != null) {
					Toast.makeText(activity, AndroidResources.getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Default container type. A subclass that returns BOTTOM_SHEET has the timed close dismiss the
	 * sheet instead.
	 */
	public WebAppContainerType webAppContainerType() {
		return WebAppContainerType.ACTIVITY;
	}

	public ToolbarHost twsToolbarAccessor() {
		return accessor();
	}

	@Override
	public WebAppProcessor webAppProcessor() {
		// Throws rather than returning null, so callers must not reach it before onCreateGuarded.
		if (m_webAppProcessor == null) {
			throw new IllegalStateException("WebDrivenFragment#webAppProcessor() m_webAppProcessor is null!");
		}
		return m_webAppProcessor;
	}

	@Override
	public WebView webView() {
		return m_webView;
	}

	/**
	 * Implemented by a fragment that can dismiss the bottom sheet holding the web app;
	 * closeWebAppContainerAction checks the result of getFragment() for it.
	 */
	public interface WebAppBottomSheetHost {

		void dismissWebAppBottomSheet();
	}

	public enum WebAppContainerType {

		ACTIVITY,
		BOTTOM_SHEET
	}

	/**
	 * Local broadcast actions, each tied to an intent action string. codeNames builds the
	 * receiver's filter, and byCodeName maps a received action back to its constant.
	 */
	public enum BroadcastAction {

		CONTINUE_WITH_CURRENT_WEBVIEW_ACTION("atws.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION") {

			public void process(WebDrivenFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				// Clearing m_contentView forces onCreateViewGuarded to inflate a new layout, while
				// the receiver already registered is kept. The new view replaces the root view's
				// children, then loading starts and the subscription is marked subscribed.
				fragment.m_contentView = null;
				View recreatedView = fragment.onCreateViewGuarded(inflater, container, savedInstanceState);
				ViewGroup rootView = fragment.rootView();
				if (rootView != null) {
					rootView.removeAllViews();
					rootView.addView(recreatedView);
				}
				fragment.startLoadingAnimation();
				fragment.getOrCreateSubscription().setSubscribed(true);
			}
		},

		CONNECTION_RESTORED_WEBVIEW_ACTION("atws.CONNECTION_RESTORED_WEBVIEW_ACTION") {

			public void process(WebDrivenFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				fragment.logger().debug("Reconnect notification has been caught by: " + fragment);
				// A plain reconnect goes only to web apps that neither interact with the server
				// nor handle SSO. The iServer action below covers exactly the other cases, so each
				// web app handles one of the two.
				if (!fragment.webappType().iServerInteraction() && !fragment.handlesSSO()) {
					sendReconnectMessageToWebapp(fragment);
				} else {
					fragment.logger().debug("Reconnect notification was not sent to webapp because notification doesn't match to webapp type: " + fragment);
				}
			}
		},

		ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION("atws.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION") {

			public void process(WebDrivenFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				if (fragment.webappType().iServerInteraction() || fragment.handlesSSO()) {
					sendReconnectMessageToWebapp(fragment);
				} else {
					fragment.logger().debug("Reconnect notification was not sent to webapp because notification doesn't match to webapp type: " + fragment);
				}
			}
		},;

		private final String m_codeName;

		/**
		 * Linear search over the constants; returns null when no code name matches.
		 */
		public static BroadcastAction byCodeName(String codeName) {

			BroadcastAction nType = null;

			for (BroadcastAction type : BroadcastAction.values()) {

				if (CommonUtils2.equalStrings(type.m_codeName, codeName)) {
					nType = type;
					break;
				}
			}

			return nType;
		}

		/**
		 * Code names in declaration order, one per constant.
		 */
		public static List<String> codeNames() {

			BroadcastAction[] types = BroadcastAction.values();

			List<String> names = new ArrayList<>(types.length);

			for (BroadcastAction type : types) {
				names.add(type.m_codeName);
			}

			return names;
		}

		private static void sendReconnectMessageToWebapp(WebDrivenFragment fragment) {
			BaseSubscription subscription = fragment.getSubscription();
			// The message is sent only while subscribed; otherwise the reason is logged.
			if (subscription != null && subscription.isSubscribed()) {
				String reconnectMessage = WebHtmlUtil.createReconnectMessage();
				fragment.sendToWebApp(reconnectMessage);
				fragment.logger().debug("Reconnect notification has been sent to webapp. Fragment: " + fragment + " Message: " + reconnectMessage);
			} else {
				String subscriptionState = "";
				if (subscription == null) {
					subscriptionState = " was not found";
				} else if (subscription.isSubscribed()) {
					subscriptionState = " is subscribed state";
				} else {
					subscriptionState = " is in unsubscribed state";
				}
				fragment.logger().debug("Reconnect notification was not sent to webapp. Fragment: " + fragment + " due subscription " + subscriptionState);
			}
		}

		BroadcastAction(String codeName) {
			m_codeName = codeName;
		}

		/**
		 * Called from the receiver with the inflater, container and saved state that were captured
		 * when it was registered.
		 */
		public abstract void process(WebDrivenFragment fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	}
}
