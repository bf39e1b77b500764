/*
 * Web-driven fragment that shows the bot web app and feeds it a BotSubscription built from its
 * arguments (order data, origin, conidex, and command with parameters). A timer started in
 * onCreateGuarded and read in sendHandshakeIfNeeded measures setup time. Setup over two seconds
 * sets a static low-performance flag for the rest of the process, and later instances then skip
 * the timing. The arguments also decide the navigation-root state and toolbar icon. The overflow
 * menu has an optional FAQ action, which resolves a help link through LinksManager with a fixed
 * fallback URL, and always a feedback entry.
 */
package atws.activity.velvatia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.PageMode;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.SpecialInjectionClient;

import app.velvatia.BotSubscription;
import app.links.Link;
import app.links.LinksListener;
import app.resources.AndroidResources;

import control.Control;
import control.LinksManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;
import app.text.PerfTimer;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

/**
 * Fragment displays IBot UI.
 *
 */
public class VelvaTiaFragment extends WebDrivenFragment<BotSubscription> {
  private static final String HELP_URL = "https://help.example/ibot";
  /**
   * A per-instance timer that runs from onCreateGuarded to sendHandshakeIfNeeded.
   */
  private final PerfTimer s_statDataNano = new PerfTimer();
  /**
   * Static, so once set it holds for every later instance in the process; it is exposed through
   * lowPerformance().
   */
  private static boolean s_lowPerformance;

  public static boolean isNavigationRootFromBundle(Bundle args) {
    // A root when there are no arguments, or when bot_origin is empty or absent and fyi_bot_start
    // is false; for example, bot_origin "x" makes it not a root.
    return args == null || (!CommonUtils2.isNotEmpty(args.getString("bot_origin"))
        && !args.getBoolean("fyi_bot_start", false));
  }

  public static boolean lowPerformance() {
    return s_lowPerformance;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // Timing starts only while the flag is still clear.
    if (!s_lowPerformance) {
      s_statDataNano.setActive(true);
      s_statDataNano.start();
    }
    super.onCreateGuarded(savedInstanceState);
    // The retained instance keeps this fragment and its timer across configuration changes.
    setRetainInstance(true);
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    if (twsToolbarAccessor() != null) {
      // Null arguments give the BACK icon even though isNavigationRootFromBundle(null) is true;
      // root arguments give the default drawer icon.
      twsToolbarAccessor().setNavigationType(getArguments() != null && isNavigationRoot() ?
          TwsToolbar.defaultNavigationDrawable() :
          TwsToolbar.NavDefaultDrawable.BACK);
    }
    new PrivacyModeSnackbar().showOnFragment(this, contentView());
  }

  @Override
  public PageMode backPressActionForLoadedWebApp() {
    return PageMode.NONE;
  }

  @Override
  public boolean closeOnNavMenuClick() {
    return true;
  }

  @Override
  public void sendHandshakeIfNeeded() {
    // For example, 2.5 s of setup sets the flag and logs a warning, while 1 s does neither; once
    // the flag is set, the elapsed time is not checked. In every case the timer is switched off
    // before the handshake.
    if (!s_lowPerformance && s_statDataNano.elapsedNanos() > TimeUnit.SECONDS.toNanos(2)) {
      s_lowPerformance = true;
      logger().warning("Setup of IBot webapp took: " + s_statDataNano.elapsedText());
    }
    s_statDataNano.setActive(false);
    super.sendHandshakeIfNeeded();
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.IServer;
  }

  @Override
  public BotSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
    BotSubscription sub = new BotSubscription(key);
    Bundle args = getArguments();
    if (args != null) {
      // The parcelable is read and cast only when its key exists; origin, conidex and command are
      // null when absent.
      sub.setOrderData((OrderDataParcelable) (args.containsKey("atws.bot.order.data") ?
          args.getParcelable("atws.bot.order.data") : null));
      sub.setOrigin(args.getString("bot_origin"));
      sub.setConidex(args.getString("bot_conidex"));
      sub.setCommand(args.getString("atws.bot.intent.id"), args.getBundle("atws.bot.intent.parameters"));
    }
    return sub;
  }

  @Override
  public WebAppProcessor createWebDrivenWebAppProcessor() {
    return new WebAppProcessor(this) {
      @Override
      public WebChromeClient createChromeClient() {
        return new SpecialInjectionClient(this);
      }

      @Override
      public String getLogName() {
        return "VelvaTiaFragment.Gen2BaseWebAppProcessor";
      }
    };
  }

  @Override
  public String getTitle() {
    return AndroidResources.getString(R.string.IBOT);
  }

  @Override
  public boolean isNavigationRoot() {
    return isNavigationRootFromBundle(getArguments());
  }

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> rv = new ArrayList<>();
    // The FAQ entry appears only when FAQ is not disabled. Its action checks for an attached
    // activity and dismisses the config dialog only after opening the link.
    if (!Control.isFaqDisabled()) {
      rv.add(new PageConfigContext<Object>(
          R.string.FAQ,
          PageConfigContext.PageConfigType.ACTION,
          () -> {
            FragmentActivity fa = getActivity();
            if (fa != null) {
              openIBotHelpURL(fa);
              dismissPageConfigurationDialog();
            }
          },
          null,
          "FAQ",
          R.drawable.ic_help)
      );
    }
    // The feedback entry is always added, after the optional FAQ entry.
    rv.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK,
        null, null, true, "Feedback", null));
    return rv;
  }

  private void openIBotHelpURL(final Activity activity) {
    // A failure report, or a missing or empty link, opens the fixed HELP_URL; otherwise the first
    // link's resolved URL opens.
    LinksManager.instance().requestLinks("IBOT_HELP_LINK", new LinksListener() {
      @Override
      public void report(String e) {
        logger().err("Failed to get IBOT_HELP_LINK");
        openURL(activity, HELP_URL);
      }

      @Override
      public void onLinks(Map<String, List<Link>> links) {
        List<Link> ll = links.get("IBOT_HELP_LINK");
        String resolvedURL = null;
        if (ll != null && ll.size() > 0) {
          resolvedURL = ll.get(0).getResolvedUrl();
        }
        // An empty list leaves resolvedURL null, so it also falls back.
        if (ll == null || CommonUtils2.isEmptyText(resolvedURL)) {
          logger().err("No IBot help link in ibot_help_link response.");
          openURL(activity, HELP_URL);
        } else {
          openURL(activity, resolvedURL);
        }
      }
    });
  }

  private void openURL(final Activity activity, final String url) {
    if (activity != null) {
      // Opening is posted to the UI thread so it works whichever thread delivers the links
      // callback; a short toast shows when no external app opens the link.
      activity.runOnUiThread(() -> {
        if (!BaseUIUtil.openExternalLink(activity, url)) {
          Toast.makeText(activity, R.string.UNABLE_TO_OPEN_BROWSER, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  @Override
  public String loggerName() {
    return "VelvaTiaFragment";
  }
}
