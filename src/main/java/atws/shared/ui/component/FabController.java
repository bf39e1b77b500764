/*
 * Animates a floating action button from a round button into a growing square that reveals a
 * panel, and back again. handleClick picks the direction. animateExpand and animateCollapse run a
 * 0–300 value animator: its update listeners resize the FAB, and its end listeners swap to the
 * panel or back to the button. The animating flag blocks new requests until hideButton or
 * showButton clears it. setup must run first, to store the parent's padding and read buttonWidth
 * after the first layout. The FAB's parent must be a LinearLayout inside a RelativeLayout, and the
 * panel needs RelativeLayout params.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ids.DrawableIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

/**
 * This controller will allow a FAB to act as a trigger or submit button for the view hierarchy on expand.
 */
public class FabController {
  public FloatingActionButton fab;
  public View panel;
  /**
   * True from the start of an expand or collapse until its end or cancel listener runs; while it
   * is set, handleClick ignores requests.
   */
  public boolean animating;
  /**
   * Set by any handleClick with animateTo false and a positive offset, even if no animation
   * starts; while set, measureFab does not dock.
   */
  public boolean wasDismissed;
  /**
   * Parent padding captured in setup, restored by hideButton and showButton after the prepare
   * methods zero it.
   */
  public int paddingEnd;
  public int paddingBottom;
  public int expandedWidth;
  public int expandedHeight;
  /**
   * FAB width read in measureFab; both animations clamp the size to it, and it stays 0 until the
   * first layout.
   */
  public int buttonWidth;

  public final View container;

  public FabController(FloatingActionButton fab, View panel, int width, int height, View panelParent) {
    this.fab = fab;
    this.panel = panel;
    expandedWidth = width;
    expandedHeight = height;
    container = panelParent;
  }

  public final ValueAnimator.AnimatorUpdateListener expandUpdate = new ValueAnimator.AnimatorUpdateListener() {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      // Scales the 0–300 animated value to 0..expandedHeight. Example: expandedHeight 150 and
      // value 100 give 100 × 0.5 = 50, which is raised to buttonWidth if that is 56.
      int v = (int) (((Integer) animation.getAnimatedValue()) * getFraction());
      if (v < buttonWidth) {
        v = buttonWidth;
      }
      setFabLayout(v, v, true);
    }
  };

  public final ValueAnimator.AnimatorUpdateListener collapseUpdate = new ValueAnimator.AnimatorUpdateListener() {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
      int v = ((Integer) animation.getAnimatedValue());
      // Runs the same range backwards: with expandedHeight 150, value 0 gives 150 and value 300
      // gives 0, which is then clamped to buttonWidth.
      v = expandedHeight - (int) (v * getFraction());
      if (v < buttonWidth) {
        v = buttonWidth;
      }
      setFabLayout(v, v, true);
    }
  };

  public final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // Both end and cancel finish the expand, so animating is cleared either way.
      hideButton();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
      hideButton();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  };

  public final Animator.AnimatorListener collapseListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      showButton();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
      showButton();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  };

  public final float getFraction() {
    // Maps the animator's fixed 0–300 range onto expandedHeight; 300 must match the ofInt end
    // value in both animate methods.
    return expandedHeight / 300f;
  }

  public final RelativeLayout.LayoutParams createLayoutParams(int w, int h) {
    return new RelativeLayout.LayoutParams(w, h);
  }

  /**
   * Hides the button.
   */
  public final void hideButton() {
    // Hides the FAB's parent and gives the panel full width; without a parent, only the animating
    // flag is cleared.
    if (hasParent()) {
      final LinearLayout p = (LinearLayout) fab.getParent();
      p.setVisibility(View.GONE);
      p.setPaddingRelative(0, 0, paddingEnd, paddingBottom);
      panel.setAlpha(1f);
      panel.setVisibility(View.VISIBLE);
      setPanelLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
    animating = false;
  }

  /**
   * Shows the button.
   */
  public final void showButton() {
    // Undoes prepareFabLayout: the parent and FAB return to wrap-content with compat padding, the
    // icon comes back, and the panel shrinks to 0×0.
    setParentLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    setFabLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
    hidePanel();
    fab.setImageDrawable(AndroidResources.getDrawable(DrawableIds.fab_icon));
    if (hasParent()) {
      final LinearLayout p = (LinearLayout) fab.getParent();
      p.setPaddingRelative(0, 0, paddingEnd, paddingBottom);
      p.setClipChildren(false);
    }
    animating = false;
  }

  /**
   * Hides the panel.
   */
  public final void hidePanel() {
    panel.setAlpha(0f);
    setPanelLayout(0, 0);
    panel.setVisibility(View.GONE);
  }

  /**
   * Finishes the FAB setup.
   */
  public void setup() {
    fab.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Only a laid-out FAB has a real width; the listener removes itself so measureFab runs
            // once.
            if (fab.isLaidOut()) {
              fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              measureFab();
            }
          }
        });

    // Read before any prepare method zeroes the padding, so this is the value that is later
    // restored.
    paddingEnd = hasParent() ? ((LinearLayout) fab.getParent()).getPaddingEnd() : 0;
    paddingBottom = hasParent() ? ((LinearLayout) fab.getParent()).getPaddingBottom() : 0;
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // A tap always expands; offset -1 keeps wasDismissed false.
        handleClick(true, -1);
      }
    });
  }

  /**
   * @return <code>true</code> if the button is hidden.
   */
  public boolean isHidden() {
    // Returns false when the FAB has no parent, so such a FAB counts as shown.
    return hasParent() && ((LinearLayout) fab.getParent()).getVisibility() == View.GONE;
  }

  public final boolean hasParent() {
    return fab != null && fab.getParent() != null;
  }

  /**
   * Reads some inital dimension
   */
  public final void measureFab() {
    buttonWidth = fab.getWidth();

    final Rect rect = new Rect();
    final int minimumHeight;
    if (fab.getContentRect(rect)) {
      // Subtracts the content rectangle's top inset from the height; if no rectangle is available,
      // the full height is used.
      minimumHeight = fab.getHeight() - rect.top;
    } else {
      minimumHeight = fab.getHeight();
      CommonUtils2.logErrorMessage("FAB at Contract Details is not laid out in its onGlobalLayout(...)." +
          " That is impossible!");
    }
    container.setMinimumHeight(minimumHeight);

    // Docks on the first layout unless the button is already hidden or was dismissed through
    // handleClick.
    if (!isHidden() && !wasDismissed) {
      dockFab();
    }
  }

  /**
   * Prepares the panel just before it will animate.
   */
  public final void prepareShow() {
    panel.setVisibility(View.VISIBLE);
    panel.setAlpha(0f);
    setPanelLayout(0, 0);
  }

  /**
   * Prepares the button just before it will animate.
   */
  public final void prepareHide() {
    if (hasParent()) {
      final LinearLayout p = (LinearLayout) fab.getParent();
      // Makes the parent visible without padding and keeps the panel at 0×0, so the shrinking FAB
      // is what shows during a collapse.
      p.setPaddingRelative(0, 0, 0, 0);
      p.setVisibility(View.VISIBLE);
      panel.setAlpha(0f);
      setPanelLayout(0, 0);
    }
  }

  /**
   * Prepares the FAB so that it will expand and make the panel visible.
   */
  public final void prepareFabLayout() {
    if (hasParent()) {
      final LinearLayout p = (LinearLayout) fab.getParent();
      // The parent becomes wrap-content wide and expandedWidth tall and clips its children, so the
      // growing, iconless FAB is cut to that box.
      setParentLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
          expandedWidth);
      p.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      p.setClipChildren(true);
      p.setPaddingRelative(0, 0, 0, 0);
      fab.setImageDrawable(null);
      setFabLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
          true);
    }
  }

  public final void setPanelLayout(int width, int height) {
    final RelativeLayout.LayoutParams params1 = createLayoutParams(width, height);
    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params1.addRule(RelativeLayout.ALIGN_PARENT_END);
    panel.setLayoutParams(params1);
  }

  public final void setFabLayout(int w, int h, boolean layout) {
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        w, h);
    // Keeps the FAB's existing margins, which requires its current params to be margin params.
    // Compat padding is on only when layout is false.
    final ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
    params.setMargins(oldParams.leftMargin, oldParams.topMargin, oldParams.rightMargin,
        oldParams.bottomMargin);
    fab.setLayoutParams(params);
    fab.setUseCompatPadding(!layout);
  }

  /** Makes the FAB seem docked at the bottom right side of the screen */
  public final void dockFab() {
    // hideButton shows the panel, prepareFabLayout sizes the parent, and then the FAB is fixed at
    // an expandedHeight square.
    hideButton();
    prepareFabLayout();
    setFabLayout(expandedHeight, expandedHeight, false);
  }

  public final void setParentLayout(int width, int height) {
    if (hasParent()) {
      LinearLayout p = (LinearLayout) fab.getParent();
      RelativeLayout.LayoutParams params = createLayoutParams(width, height);
      params.addRule(RelativeLayout.ALIGN_PARENT_END);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.setMargins(0, 0, 0, 0);
      p.setLayoutParams(params);
    }
  }

  public final void animateExpand() {
    prepareFabLayout();
    prepareShow();
    final ValueAnimator anim = ValueAnimator.ofInt(0, 300);
    anim.setDuration(300L);
    anim.addUpdateListener(expandUpdate);
    anim.addListener(expandListener);
    anim.start();
  }

  /**
   * Collapses the view when the offset is scrolled passed 0 and shows the FAB,
   * otherwise the FAB is expanded if its not already.
   *
   * @param animateTo true to expand the FAB.
   * @param offset    2nd page offset
   */
  public void handleClick(boolean animateTo, int offset) {
    // Example: offset 50 with animateTo false collapses only if the button is hidden, and
    // otherwise does nothing. An offset of 0 or less with a visible button expands.
    wasDismissed = !animateTo && offset > 0;
    if (!animating) {
      if (animateTo || (offset <= 0 && !isHidden())) {
        animating = true;
        animateExpand();
      } else if (isHidden() && offset > 0) {
        animating = true;
        animateCollapse();
      }
    }
  }

  public final void animateCollapse() {
    prepareHide();
    final ValueAnimator anim = ValueAnimator.ofInt(0, 300);
    anim.setDuration(300L);
    anim.addUpdateListener(collapseUpdate);
    anim.addListener(collapseListener);
    anim.start();
  }
}
