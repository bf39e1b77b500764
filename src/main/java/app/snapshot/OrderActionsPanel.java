/*
 * Controls a row of order action buttons: options chain (legacy or web), futures spread, AlraFen,
 * exercise, add to watchlist and more. Each set...Enabled method goes through toggleButton, which
 * acts only when the requested state differs from the current visibility. bindClick then shows or
 * hides the view, points its click at the OrderActionsListener and schedules one updateMoreLabel
 * pass after the next layout. updateDividers runs after each change so the two dividers appear
 * only between visible sections.
 */
package app.snapshot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.Control;

public class OrderActionsPanel {

  public final ViewGroup container;
  public final TextView optionsChainButton;
  public final TextView optionsChainExtra;
  public final TextView webOptionsButton;
  public final View optionsContainer;
  public final View webOptionsExtra;

  public final TextView spreadButton;
  public final View alraFenButton;
  public final TextView alraFenIcon;
  public final View exerciseButton;
  public final View watchlistDivider;
  public final View exerciseDivider;
  public final TextView watchlistButton;
  public final View moreButton;

  public OrderActionsListener actionListener;

  /**
   * The largest watchlist button width seen so far. Because it only grows, updateMoreLabel keeps
   * comparing against the full label's width even after the label has shrunk to "+".
   */
  public int moreWidth = 0;

  public OrderActionsPanel(ViewGroup container, OrderActionsListener listener) {
    this.container = container;

    this.optionsChainButton = container.findViewById(ViewIds.options_chain);
    this.optionsChainExtra = container.findViewById(ViewIds.options_chain_web);
    this.webOptionsButton = container.findViewById(ViewIds.web_options_chain);
    this.optionsContainer = container.findViewById(ViewIds.options_chain_container);
    this.webOptionsExtra = container.findViewById(ViewIds.options_chain_web_container);

    this.spreadButton = container.findViewById(ViewIds.future_spread);
    this.alraFenButton = container.findViewById(ViewIds.book_trader);
    this.alraFenIcon = container.findViewById(ViewIds.book_trader_label);
    this.exerciseButton = container.findViewById(ViewIds.exercise_option);
    this.watchlistDivider = container.findViewById(ViewIds.watchlist_divider);
    this.exerciseDivider = container.findViewById(ViewIds.exercise_divider);
    this.watchlistButton = container.findViewById(ViewIds.add_to_watchlist);
    UserPersistentStorage.getInstance();
    this.moreButton = container.findViewById(ViewIds.more_button);
    actionListener = listener;
  }

/**
 * Hides the option, web option, spread, AlraFen and exercise views, then recomputes the dividers.
 * The watchlist button keeps its current state.
 */
public void hideOrderActions() {
    BaseUIUtil.setVisible(optionsContainer, false);
    BaseUIUtil.setVisible(webOptionsExtra, false);
    BaseUIUtil.setVisible(spreadButton, false);
    BaseUIUtil.setVisible(alraFenButton, false);
    BaseUIUtil.setVisible(exerciseButton, false);
    updateDividers();
}

public void setupWatchlistButton() {
    // Calls bindClick directly rather than toggleButton, so the button is made visible and rebound
    // on every call.
    bindClick(watchlistButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderActionsPanel.this.actionListener.addTickerToWatchlist();
        }
    }, true);
}

/**
 * Toggles alraFenIcon, which is the view updateDividers reads for the second section.
 */
public void setAlraFenEnabled(boolean enabled) {
        toggleButton(alraFenIcon, v -> onAlraFenClick(v), enabled);
    }

public void setExerciseEnabled(boolean enabled) {
    toggleButton(exerciseButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderActionsPanel.this.actionListener.exerciseOption();
        }
    }, enabled);
}

public void setSpreadEnabled(boolean enabled) {
    toggleButton(spreadButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderActionsPanel.this.actionListener.openCalteLorScreen();
        }
    }, enabled);
}

/**
 * optionsContainer is shown or hidden directly, and the buttons inside depend on the legacy option
 * chain setting. Without the setting, only the web button is toggled and the legacy views are
 * hidden. With it, the legacy button is toggled and the web button hidden. The extra web link
 * appears only when enabled is true and Control allows web option chains.
 */
public void setOptionsChainEnabled(final boolean enabled) {
    optionsContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);

    if (!TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
      toggleButton(webOptionsButton, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              OrderActionsPanel.this.actionListener.openWebAppOptionsChainScreen();
          }
      }, enabled);
      webOptionsExtra.setVisibility(View.GONE);
      optionsChainButton.setVisibility(View.GONE);
      optionsChainExtra.setVisibility(View.GONE);

    } else {
      toggleButton(optionsChainButton, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              OrderActionsPanel.this.actionListener.openOptionsChainScreen();
          }
      }, enabled);

      webOptionsButton.setVisibility(View.GONE);

      if (enabled && Control.getInstance().getAllowedFeatures().allowWebOptionChains()) {
        optionsChainExtra.setVisibility(View.VISIBLE);
        webOptionsExtra.setVisibility(View.VISIBLE);
        optionsChainExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderActionsPanel.this.actionListener.openWebAppOptionsChainScreen();
            }
        });
      } else {
          optionsChainExtra.setVisibility(View.GONE);
          webOptionsExtra.setVisibility(View.GONE);
        }
    }
}

    /**
     * A null button is ignored. Each call adds its own layout listener, which removes itself after
     * the first layout change. As a result the watchlist label is resized once per bind, after the
     * new visibility has been laid out.
     */
    public final void bindClick(View button, View.OnClickListener listener, boolean userVisible) {
      if (button != null) {
        BaseUIUtil.setVisible(button, userVisible);
        button.setOnClickListener(listener);
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                OrderActionsPanel.this.updateMoreLabel();
                v.removeOnLayoutChangeListener(this);
            }
        });
      }
    }

    public final void toggleButton(View button, View.OnClickListener listener, boolean showAsEnabled) {
      // Acts only when the current visibility and showAsEnabled differ. A visible button asked to
      // be enabled, or a hidden one asked to be disabled, is left untouched, click handler
      // included. GONE and INVISIBLE both count as not visible.
      if (button.getVisibility() == View.VISIBLE ^ showAsEnabled) {
          bindClick(button, listener, showAsEnabled);
          updateDividers();
      }
    }

    /** Shows or hides the futures button (the futures spread button of the panel). */
    public void showFuturesButton(boolean show) {
      BaseUIUtil.setVisible(spreadButton, show);
      updateDividers();
    }

    /** Shows or hides the options chain section of the panel. */
    public void showOptionsButton(boolean show) {
      BaseUIUtil.setVisible(optionsContainer, show);
      updateDividers();
    }

    /** Shows or hides the modify-order button where the panel holds one. */
    public void setModifyVisible(boolean visible) {
      View modifyButton = container.findViewById(atws.app.R.id.modify_order_button);
      if (modifyButton != null) {
        BaseUIUtil.setVisible(modifyButton, visible);
      }
    }

    private void onAlraFenClick(View v) {
      actionListener.openAlraFen();
    }

    // shortens the watchlist label to "+" when there is not enough room for it
    public final void updateMoreLabel() {
        // Take a container 300 px wide, a more button of 60 and a watchlist label of 260: since
        // 300 - 60 = 240 < 260, the label becomes "+". A later, narrower measurement of the "+"
        // label leaves moreWidth at 260, so the full text returns only once the container is wider
        // than 320.
        int containerWidth = container.getWidth();
        int width = watchlistButton.getWidth();
        moreWidth = Math.max(moreWidth, width);
        boolean  showOnlyPlus = (containerWidth - moreButton.getWidth()) < moreWidth;
        if (showOnlyPlus) {
          watchlistButton.setText("  +  ");
        } else {
            watchlistButton.setText(AndroidResources.getString(StringIds.add_to_watchlist));
        }
        // Requests a new measure so the changed text gets its width.
        watchlistButton.requestLayout();
    }

  public final void updateDividers() {
      // The watchlist divider needs both an item in the first section (legacy chain, spread or web
      // chain) and a visible alraFenIcon.
      boolean secondSectionWithIcon = alraFenIcon.getVisibility() == View.VISIBLE;
      boolean firstSectionHasItems  = optionsChainButton.getVisibility() == View.VISIBLE
              || spreadButton.getVisibility() == View.VISIBLE || webOptionsButton.getVisibility() == View.VISIBLE;

      if (secondSectionWithIcon && firstSectionHasItems) {
        watchlistDivider.setVisibility(View.VISIBLE);
      } else {
        watchlistDivider.setVisibility(View.GONE);
      }

      // The exercise divider needs the exercise button and at least one item from either earlier
      // section.
      boolean thirdSectionVisible = exerciseButton.getVisibility() == View.VISIBLE;
      boolean firstOrSecondItemHasItems  = (optionsChainButton.getVisibility() == View.VISIBLE
              || spreadButton.getVisibility() == View.VISIBLE || webOptionsButton.getVisibility() == View.VISIBLE)
              || alraFenIcon.getVisibility() == View.VISIBLE;
      if (firstOrSecondItemHasItems && thirdSectionVisible) {
        exerciseDivider.setVisibility(View.VISIBLE);
      } else {
        exerciseDivider.setVisibility(View.GONE);
      }
  }
}
