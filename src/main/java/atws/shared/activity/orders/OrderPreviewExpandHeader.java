/*
 * Drives the expandable order preview panel. Expanding shows a progress label with animated dots,
 * disables the toggle and asks the host to request a preview; updatePreview later stops the
 * progress and hands the response to OrderPreviewPanel. Collapsing, or a failed response, hides
 * the progress, tells the host the preview closed and resets the panel. The dots run as a chain:
 * when a 200 ms AlphaAnimation ends, its listener adds a dot and restarts it while the panel is
 * expanded. hidePreview and destroy break the chain by removing the listener, and a non-null
 * alphaAnimation marks the progress as running.
 */
package atws.shared.activity.orders;

import utils.CommonUtils2;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import atws.shared.ui.CountBadge;
import atws.shared.util.Action;

import control.Control;

import feedback.state.OrderPreview;

import app.ids.ColorIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import orders.OrderRulesResponse;

import app.resources.AndroidResources;


/**
 * The header of the expandable preview sub-panel.
 */
public class OrderPreviewExpandHeader extends CountBadge implements Action {

  public final TextView dotsView;
  public final TextView titleView2;
  public final View contentView;
  public final View extraView;
  public int dotCount;
  public final TextView statusView;
  public final View bodyView;
  public final View backgroundView;

  public final OrderEntryCallbacks parentActivity;
  public AlphaAnimation alphaAnimation;
  public int bodyBackgroundColor;
  public boolean responsePresent = false;
  public final OrderPreviewPanel previewSection;
  /**
   * While the panel is expanded, each end schedules the next tick; once it is collapsed, the end
   * tears the progress down instead.
   */
  public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override public void onAnimationStart(Animation animation) { }
    @Override public void onAnimationRepeat(Animation animation) { }

    @Override public void onAnimationEnd(Animation animation) {
      if (isExpanded()) {
        tickDotsAnimation();
      } else {
        hidePreview();
      }
    }
  };

  public OrderPreviewExpandHeader(final OrderEntryCallbacks parent) {
    super(parent.findViewById(ViewIds.orderPreviewContainer), ViewIds.orderPreviewHeader, ViewIds.orderPreviewContent,
        AndroidResources.getString(StringIds.orderPreviewTitle), false);
    parentActivity = parent;
    // initialize subView
    View root = expandedDetails;
    previewSection = new OrderPreviewPanel(root, parent.getRecord(), parent);
    titleView2 = (TextView) root.findViewById(ViewIds.previewProgressLabel);
    dotsView = (TextView) root.findViewById(ViewIds.previewProgressDots);

    contentView = root.findViewById(ViewIds.previewProgress);
    extraView = root.findViewById(ViewIds.previewExtraPanel);
    extraView.setVisibility(View.GONE);
    // Clears the panel through updatePreview with null arguments, before the status, body and
    // background views below are looked up; alphaAnimation is still null here, so the hidePreview
    // call inside returns at once.
    resetPreview();

    statusView = (TextView) root.findViewById(ViewIds.previewStatusText);
    bodyView = root.findViewById(ViewIds.previewBody);
    backgroundView = parent.findViewById(ViewIds.orderEntryBackground);
    // hide by default
    expandedDetails.setVisibility(View.GONE);
  }

  public void updatePreview(final OrderPreview.OrderPreviewResponse response, BuyingPowerInfo currentBPInfo,
      final OrderRulesResponse orderRules) {
    // disable and clear the current data
    setLoading(false);
    hidePreview();

    // Only a non-null, successful response counts as present; a reset with null clears the flag.
    boolean previewOk = response != null && response.isSuccessful();
    responsePresent = previewOk;

    // A response that arrives after the user has collapsed the panel is dropped, and the host is
    // told the preview closed. A null response from a reset skips this check.
    if (response != null && !isExpanded()) {
      if (Control.isExtLogEnabled()) {
        CommonUtils2.logMessageWithFlag(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", response), true);
      }
      parentActivity.onPreviewClosed();
      return;
    }

    if (Control.isExtLogEnabled()) {
      CommonUtils2.logMessageWithFlag("OrderPreviewExpandHeader received response " + response, true);
    }

    // Collapse the panel if the preview failed.
    if(response != null && (!response.isOk() || !response.getErrors().isEmpty())) {
      setExpanded(false);
    }
    if (response != null) {
      parentActivity.checkButtons();
    }

    // The impact message is triggered either by impact amounts in the response or by the response
    // type's own hasImpact check.
    boolean hasImpact = (response != null ? response.getImpactAmounts() : null) != null;
    boolean canModifyOrderConditions = orderRules != null && orderRules.getOrderConditions() != null
        && orderRules.getOrderConditions().isModifiable();
    previewSection.updatePreview(response, currentBPInfo, canModifyOrderConditions);
    // Decide whether the impact flag message should be shown.
    if(hasImpact || OrderPreview.OrderPreviewResponse.hasImpact(response)) {
      // Posted so the host callback runs after the current UI pass has finished.
      expandedDetails.post(new Runnable() {
        @Override
        public void run() {
          parentActivity.onPreviewImpactAvailable();
        }
      });
    }
  }

  /**
   * Called through the Action interface, for example when a dialog that implements it is
   * dismissed; it only stops the progress.
   */
  @Override
  public void run2() {
    hidePreview();
  }

  @Override
  public void setExpanded(boolean state) {
    if (Control.isExtLogEnabled()) {
      CommonUtils2.logMessageWithFlag(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", state ? "expanding" : "collapsing"), true);
    }

    // The base state is updated first, so isExpanded already reports the new state when
    // showPreview starts ticking and when the animation listener fires.
    super.setExpanded(state);
    if (state) {
      showPreview();
      // show the panel and disable the button
      setLoading(true);
      // request the preview
      parentActivity.requestOrderPreview();
    } else {
      setLoading(false);
      hidePreview();
      parentActivity.onPreviewClosed();
      // The panel is reset only when it has a summary text view.
      if (previewSection.getSummaryText() != null) {
        resetPreview();
        extraView.setVisibility(View.GONE);
      }
    }

    if (backgroundView != null) {
      // While expanded, the order entry background takes the body colour from setBodyColor; when
      // collapsed it returns to the default background colour.
      backgroundView.setBackgroundColor(state ? bodyBackgroundColor : AndroidResources.getColor(ColorIds.defaultBackground));
    }
    expandedDetails.setVisibility(state ? View.VISIBLE : View.GONE);
  }

  /** The toggle of the panel is disabled while a preview request is pending. */
  public void setLoading(boolean loading) {
    // toggleButton can be null, in which case loading has no visible effect.
    if (toggleButton != null) {
      toggleButton.setEnabled(!loading);
    }
  }

  /**
   * Called when the order entry goes away: the dots animation stops without scheduling another
   * tick.
   */
  public void destroy() {
    if (alphaAnimation != null) {
      // Removing the listener before clearing the animation stops the end callback from starting
      // another tick.
      alphaAnimation.setAnimationListener(null);
    }
    titleView2.clearAnimation();
  }

  public TextView getPreviewText() {
    return previewSection.getSummaryText();
  }

  public final void tickDotsAnimation() {
    // The dot count cycles 1, 2, 3, 1: from 3 it goes to 4, which wraps to 1 and shows ".".
    dotCount++;
    if (dotCount > 3) {
      dotCount = 1;
    }
    String dots = "";
    for (int i = 0; i < dotCount; i++) {
      dots += ".";
    }
    dotsView.setText(dots);
    // Restarting the animation makes its end fire again about 200 ms later, which keeps the chain
    // going.
    titleView2.startAnimation(alphaAnimation);
  }

  public void setBodyColor(int color) {
    bodyBackgroundColor = color;
    bodyView.setBackgroundColor(color);
  }

  public void setStatusTextColor(int color) {
    statusView.setTextColor(color);
  }

  public final void resetPreview() {
    updatePreview(null, null, null);
  }

  public boolean isResponsePresent() { return responsePresent; }

  public final void showPreview() {
    // initialize the body expanding animation
    if (contentView.getVisibility() != View.VISIBLE) {
      // The height is copied in a posted runnable so that bodyView has been laid out and reports a
      // real height. This happens only when the progress view is not already visible.
      bodyView.post(new Runnable() {
        @Override public void run() {
          contentView.getLayoutParams().height = bodyView.getHeight();
        }
      });
    }
    contentView.setVisibility(View.VISIBLE);

    // initialize the animation
    alphaAnimation = new AlphaAnimation(1, 1);
    alphaAnimation.setDuration(200);
    alphaAnimation.setAnimationListener(animationListener);
    tickDotsAnimation();
  }

  public final void hidePreview() {
    // check if the panel is currently visible
    if (alphaAnimation == null) {
      // Returns early when no progress is running, so repeated calls, such as the one from
      // resetPreview during construction, do nothing.
      return;
    }
    // kill everything
    alphaAnimation.setAnimationListener(null);
    contentView.setVisibility(View.GONE);
    alphaAnimation.cancel();
    titleView2.clearAnimation();
    alphaAnimation = null;
    setLoading(false);
  }
}
