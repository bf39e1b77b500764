/*
 * A web-driven fragment that hosts the watchlist library web app and mirrors its header into
 * native UI. The header is shown as a tab strip under the toolbar, plus text actions, a title and
 * a navigation icon on the toolbar. The header methods post to the UI thread and record what they
 * show in fields (title, actions, webappRoot), and onResumeGuarded replays these onto the toolbar.
 * Tab selections and header action clicks go back to the web app through the subscription's
 * sendHeaderAction. Dialog 142 confirms adding a big watchlist and answers the web app's request
 * whether the user accepts or declines. Dialog 103 creates a new watchlist.
 */
package atws.activity.fenlemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.platform.SubscriptionManager;
import app.resources.AndroidResources;
import app.scanner.ScannerActivityBase;
import app.store.ScannerDetails;
import app.quotes2.QuotesSubscription;
import utils.CommonUtils2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import melneno.WebAppType;

public class WatchlistLibraryWebAppFragment<Su extends WatchlistLibraryWebAppSubscription> extends WebDrivenFragment<Su> implements ConfigMenuHost {

  private static final String SELECTED_TAB_KEY = "selectedTab";
  // Tab position restored from saved state; applied when tabs are added
  private int restoreToTab = -1;

  /**
   * This is set only when a web view exists. While it is null, addTabs and removeTabs do nothing.
   */
  private TabLayout tabs;
  /**
   * Holds the title sent by setHeaderTitle. When null, getTitle falls back to defaultTitle.
   */
  private String title;
  /**
   * Holds the header actions currently shown, so onResumeGuarded can re-add them. It is null after
   * removeHeaderActions.
   */
  private List<WatchlistLibraryWebAppSubscription.HeaderItem> actions;
  /**
   * True shows the default drawer icon and false shows a back arrow; onResumeGuarded reapplies it.
   */
  private boolean webappRoot = true;
  /**
   * Kept so closeDialogsIfNeeded can check whether the confirm dialog is showing.
   */
  private AlertDialog addBigWatchlistConfirmDialog;

  @Override
  public Su createSubscription(BaseSubscription.SubscriptionKey key, Object... input) {
    Bundle bundle = getArguments();
    Su subscription = subscriptionNewInstance(key);
    subscription.setLibraryTab(bundle != null ? (WatchlistToCcpStorageMgr.LibraryTab) bundle.getSerializable("atws.activity.ccp_cloud.watchlist.tab") : null);
    WatchlistLibraryWebAppSubscription.ScreenOpenMode screenOpenMode = bundle != null ? WatchlistLibraryWebAppSubscription.ScreenOpenMode.byCodeName(bundle.getString("atws.activity.newslistactivity.mode")) : null;
    if (screenOpenMode != null) {
      subscription.setScreenOpenMode(screenOpenMode);
    }

    return subscription;
  }

  public Su subscriptionNewInstance(BaseSubscription.SubscriptionKey key) {
    return (Su) new WatchlistLibraryWebAppSubscription(key);
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer;
  }

  @Override
  public  boolean allowGlobalSearch() {
    return false;
  }

  @Override
  public int getWebDrivenLayout() {
    return R.layout.watchlist_library;
  }

  @Override
  public String loggerName() {
    return "WatchlistLibraryWebAppFragment";
  }

  public String defaultTitle() {
    return AndroidResources.getString(R.string.MANAGE_WATCHLISTS);
  }

  @Override
  public String getTitle() {
    return title == null ? defaultTitle() : title;
  }

  @Override
  public void onCreateGuarded(Bundle bundle) {
    super.onCreateGuarded(bundle);
    // A retained instance keeps the header fields across configuration changes, so onResumeGuarded
    // can replay them.
    setRetainInstance(true);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstance) {
    View contentRoot = super.onCreateViewGuarded(layoutinflater, viewgroup, savedInstance);
    // Tabs are wired only when the web view exists; otherwise tabs stays null.
    if (webView() != null) {
      tabs = contentRoot.findViewById(R.id.tabs);
      tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          // The tag is the header item code set in addTabs, so the web app receives the code, not
          // the label.
          subscription().sendHeaderAction((String) tab.getTag());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
      });

      if (savedInstance != null) {
        restoreToTab = savedInstance.getInt(SELECTED_TAB_KEY, -1);
      }
    }

    Bundle argsBundle = getArguments();
    String message = argsBundle != null ? argsBundle.getString("atws.activity.open.message") : null;
    // An optional message passed in the arguments is shown once as a long toast.
    if (CommonUtils2.isNotEmpty(message)) {
      Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    return contentRoot;
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> list = new ArrayList<>();
    // The config menu has a single entry, a feedback item.
    list.add(new PageConfigContext(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
    return list;
  }

  @Override
  public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
    switch (dialogId) {
      case 142: {
        // The message and buttons are rebound on every show because each request brings its own
        // text, ids and request id.
        setupAddWatchlistConfirmationDialog((AlertDialog) dialog, bundle);
        return true;
      }
    }

    return super.onPrepareDialog(dialogId, dialog, bundle);
  }

  @Override
  public Dialog onCreateDialog(int dialogId, Bundle bundle, Activity activity) {
    switch (dialogId) {
      case 142: {
        AlertDialog.Builder alertBuilder = BaseUIUtil.createAlertBuilder(activity);
        // The dialog is built empty, and its content comes from
        // setupAddWatchlistConfirmationDialog. The reference is kept for closeDialogsIfNeeded.
        addBigWatchlistConfirmDialog = alertBuilder.create();
        setupAddWatchlistConfirmationDialog(addBigWatchlistConfirmDialog, bundle);
        return addBigWatchlistConfirmDialog;
      }

      case 103: {
        return createAddWatchlistDialog();
      }

    }
    return super.onCreateDialog(dialogId, bundle, activity);
  }

  public Dialog createAddWatchlistDialog() {
    return getSubscription().createNewWatchlistDialog(getActivity());
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK acts here. A returned watchlist reloads the data, and a created scanner is
    // read from the intent and saved through the subscription.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == RequestCodes.WATCHLIST_RESULT) {
        resubscribeWebAppAndWatchlist();
      } else if(requestCode == RequestCodes.CREATE_SCANNER) {
        needCreateScanner(data);
      }
    }
  }

  public void resubscribeWebAppAndWatchlist() {
    resubscribe();
    // The primary quotes panel, if one exists, also reloads its pages so watchlist changes show
    // there too.
    QuotesSubscription panel = SubscriptionManager.getPrimaryPanel();
    if (panel != null) {
      panel.reloadPages(false);
    }
  }

  public void resubscribe() {
    getSubscription().reloadData();
  }

  public void needCreateScanner(Intent data) {
    ScannerDetails sd = ScannerActivityBase.scannerParamsFromIntent(data);
    getSubscription().runWatchlistSave(sd);
  }

  @Override
  public void onSaveInstanceGuarded(Bundle outState) {
    super.onSaveInstanceGuarded(outState);
    // The selected position saved here becomes restoreToTab in onCreateViewGuarded.
    if (tabs != null) {
      outState.putInt(SELECTED_TAB_KEY, tabs.getSelectedTabPosition());
    }
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    if (twsToolbarAccessor() != null) {
      twsToolbarAccessor().setTitle(getTitle(), 0);
      // oldActions is captured first because removeHeaderActions sets actions to null.
      // runOnUiThread runs at once when called on the UI thread, so the clear happens before the
      // re-add.
      List<WatchlistLibraryWebAppSubscription.HeaderItem> oldActions = actions;
      removeHeaderActions();
      onWebAppRootChange(webappRoot);
      if (oldActions != null) {
        addHeaderActions(oldActions);
      }
    }
  }

  public void addTabs(final List<WatchlistLibraryWebAppSubscription.HeaderItem> tabsItems) {
    Activity activity = activity();
    if (activity != null && tabs != null) {
      activity.runOnUiThread(new Runnable() {
        // Starts at -1 so that the first item gets index 0 after the increment.
        int index = -1;

        @Override
        public void run() {
          // More than two tabs scroll, and two or fewer share the width. For example, 3 items give
          // MODE_SCROLLABLE and 2 give MODE_FIXED.
          tabs.setTabMode(tabsItems.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
          for (WatchlistLibraryWebAppSubscription.HeaderItem item : tabsItems) {
            index++;
            TabLayout.Tab tab = tabs.newTab();
            tab.setText(item.getText());
            tab.setTag(item.getCode());
            boolean selected = item.isSelected();
            // A restored position overrides the web app's selected flags. With restoreToTab 1 and
            // three items, only the second tab is added as selected. A position out of range
            // selects none.
            if (restoreToTab > -1) {
              selected = restoreToTab == index;
            }
            tabs.addTab(tab, selected);
          }
          // Reset so that the saved position applies only to the first build after recreation.
          restoreToTab = -1;

          tabs.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  public void removeTabs() {
    Activity activity = activity();
    if (activity != null && tabs != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          tabs.removeAllTabs();
          tabs.setVisibility(View.GONE);
        }
      });
    }
  }

  public void addHeaderActions(final List<WatchlistLibraryWebAppSubscription.HeaderItem> headerActions) {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Records the list so onResumeGuarded can replay it after the toolbar is rebuilt.
          actions = headerActions;
          for (WatchlistLibraryWebAppSubscription.HeaderItem item : headerActions) {
            addHeaderAction(item.getText(), item.getCode());
          }
        }
      });
    }
  }

  private void addHeaderAction(String action, final String actionType) {
    if (twsToolbarAccessor() != null) {
      TextView headerActionView;
      // One view comes back per toolbar, and each gets the same text and click handler. Without a
      // toolbar accessor, nothing is added.
      List<View> views = twsToolbarAccessor().addToolbarCustomToolView(R.layout.web_driven_header_action, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null);
      for (View v : views) {
        headerActionView = (TextView) v;
        headerActionView.setText(action);
        // A click sends the item's code, not its text, to the web app.
        headerActionView.setOnClickListener(view -> sendHeaderActionToWebApp(actionType));
      }
    }
  }

  public void sendHeaderActionToWebApp(final String actionCode) {
    getSubscription().sendHeaderAction(actionCode);
  }

  public void removeHeaderActions() {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          actions = null;
          if (twsToolbarAccessor() != null) {
            twsToolbarAccessor().clearToolbarToolViews();
          }
        }
      });
    }
  }

  public void onWebAppRootChange(boolean isRoot) {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webappRoot = isRoot;
          if (twsToolbarAccessor() != null) {
            // At the web app's root the default drawer icon shows; on deeper pages a back arrow
            // shows.
            twsToolbarAccessor().setNavigationType(webappRoot ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
          }
        }
      });
    }
  }

  public void setHeaderTitle(final String newTitle) {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          title = newTitle;
          if (twsToolbarAccessor() != null) {
            twsToolbarAccessor().setTitle(getTitle(), 0);
          }
        }
      });
    }
  }

  public void resetHeaderTitle() {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Clearing title makes getTitle return defaultTitle again.
          title = null;
          if (twsToolbarAccessor() != null) {
            twsToolbarAccessor().setTitle(getTitle(), 0);
          }
        }
      });
    }
  }

  public void setupAddWatchlistConfirmationDialog(AlertDialog d, final Bundle bundle) {
    // Reads the bundle keys confirm_text, id, name, read_only and requestID. A missing read_only
    // reads as false.
    String text = bundle.getString("confirm_text");
    final String id = bundle.getString("id");
    final String name = bundle.getString("name");
    final Boolean readOnly = bundle.getBoolean("read_only");
    final String requestId = bundle.getString("requestID");
    d.setMessage(text);
    d.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.YES), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // Yes adds the watchlist through the subscription under the request id. It then removes
        // dialog 142 so the next show builds it fresh.
        getSubscription().addWatchlistWithConfirm(id, name, readOnly, requestId);
        Activity activity = getActivity();
        if (activity != null) {
          activity.removeDialog(142);
        }
      }
    });
    d.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.NO), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        onNegSelectInBigWatchlistDialog(requestId);
      }
    });
    // Cancelling answers the same way as No, so the web app's request gets a failure response in
    // both cases.
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onNegSelectInBigWatchlistDialog(requestId);
      }
    });
  }

  public void closeDialogsIfNeeded() {
    Activity activity = activity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The dialog is removed only when it exists and is showing.
          if (addBigWatchlistConfirmDialog != null && addBigWatchlistConfirmDialog.isShowing()) {
            getActivity().removeDialog(142);
          }
        }
      });
    }
  }

  private void onNegSelectInBigWatchlistDialog(String id) {
    Su subsc = getSubscription();
    // Clears the loading state and sends a failure response for the request id, then removes
    // dialog 142.
    subsc.hideLoadingState();
    subsc.sendFailureResponse(id);
    Activity activity = getActivity();
    if (activity != null) {
      activity.removeDialog(142);
    }
  }
}
