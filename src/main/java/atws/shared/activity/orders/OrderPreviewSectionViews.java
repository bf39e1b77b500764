/*
 * Fills two pairs of impact lines in the order preview: an effect line with an icon and text, and
 * a flag line with a counter and text. One pair shows primary impacts and the other alternate
 * impacts. updateVisibility shows the impacts root only when at least one line in either pair got
 * content, and copies the root's visibility onto the extra views given to the constructor.
 * updateSection does the work for one pair and reports whether it showed anything.
 */
package atws.shared.activity.orders;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.columnchooser.ColorRuleRegistry;
import atws.shared.ui.component.ImpactFlagsIcon;

import feedback.state.OrderPreview;

import app.ids.ViewIds;

import java.util.List;

public class OrderPreviewSectionViews {

  /**
   * Line/section containing a single {@link OrderPreview.ImpactEffect},
   * contains a matching icon.
   */
  public final View sectionOne;
  public final View sectionThree;
  public final ImageView sectionOneIcon;
  public final ImageView sectionThreeIcon;
  public final TextView sectionOneText;
  public final TextView sectionThreeText;

  /**
   * Line/section containing a {@link OrderPreview.ImpactFlag},
   * contains a counter with the corresponding number.
   */
  public final View sectionTwo;
  public final View sectionFour;
  public final ImpactFlagsIcon sectionTwoFlags;
  public final ImpactFlagsIcon sectionFourFlags;
  public final TextView sectionTwoText;
  public final TextView sectionFourText;

  public final View root;

  public final View[] extraViews;

  public OrderPreviewSectionViews(View parent, View... extra) {
    root = parent.findViewById(ViewIds.impactSections);
    sectionOne = root.findViewById(ViewIds.impactEffectLine);
    sectionOneIcon = (ImageView) sectionOne.findViewById(ViewIds.impactEffectIcon);
    sectionOneText = (TextView) sectionOne.findViewById(ViewIds.impactEffectText);
    sectionTwo = root.findViewById(ViewIds.impactFlagsLine);
    sectionTwoFlags = (ImpactFlagsIcon) sectionTwo.findViewById(ViewIds.impactFlagsIcon);
    sectionTwoText = (TextView) sectionTwo.findViewById(ViewIds.impactFlagsText);

    sectionThree = root.findViewById(ViewIds.altImpactEffectLine);
    sectionThreeIcon = (ImageView) sectionThree.findViewById(ViewIds.altImpactEffectIcon);
    sectionThreeText = (TextView) sectionThree.findViewById(ViewIds.altImpactEffectText);
    sectionFour = root.findViewById(ViewIds.altImpactFlagsLine);
    sectionFourFlags = (ImpactFlagsIcon) sectionFour.findViewById(ViewIds.altImpactFlagsIcon);
    sectionFourText = (TextView) sectionFour.findViewById(ViewIds.altImpactFlagsText);

    extraViews = extra;
  }

  /**
   * The method should only be invoked for two section pairs
   *   either
   *       {@link #sectionOne} and {@link #sectionTwo}
   *    or
   *      {@link #sectionThree} and {@link #sectionFour}
   *
   * When a list holds two items the second one is shown.
   */
  public final boolean updateSection(List<OrderPreview.ImpactEffect> impacts, List<OrderPreview.ImpactFlag> flags,
      View secOne, ImageView sectionOneIcon, TextView sectionOneText,
      View secTwo, ImpactFlagsIcon sectionTwoFlags, TextView sectionTwoText) {

    boolean updateVisibility = false;
    OrderPreview.ImpactEffect impactEffect = null;
    // Only lists of one or two items are used: with one item it is shown, and with two the second
    // is shown (for [a, b], b). Null, empty or longer lists leave the effect null.
    if (impacts != null && (impacts.size() == 1 || impacts.size() == 2)) {
      impactEffect = (impacts.size() == 1) ? impacts.get(0) : impacts.get(1);
    }

    // An effect that counts as empty hides its line and clears its text, so stale text from an
    // earlier response is not left behind.
    if (OrderPreview.ImpactEffect.isEmpty(impactEffect)) {
      secOne.setVisibility(View.GONE);
      sectionOneText.setText(null);
    } else {
      updateVisibility = true;
      secOne.setVisibility(View.VISIBLE);
      // Set the resolved drawable as the icon.
      sectionOneIcon.setImageDrawable(ColorRuleRegistry.resolveDrawable(sectionOneIcon.getContext(), impactEffect.getKey()));
      // The HTML is reduced to plain text, while the flag text below keeps the styled result of
      // Html.fromHtml.
      sectionOneText.setText(Html.fromHtml(impactEffect.getValue()).toString());
    }

    OrderPreview.ImpactFlag impactFlag = null;
    if (flags != null && (flags.size() == 1 || flags.size() == 2)) {
      // The flag follows the same one-or-two rule as the effect above.
      impactFlag = flags.size() == 1 ? flags.get(0) : flags.get(1);
    }
    if (OrderPreview.ImpactFlag.isEmpty(impactFlag)) {
      secTwo.setVisibility(View.GONE);
      sectionTwoFlags.setCount("");
      sectionTwoText.setText(null);
    } else {
      updateVisibility = true;
      secTwo.setVisibility(View.VISIBLE);
      // The flag key becomes the counter text.
      sectionTwoFlags.setCount(impactFlag.getKey());
      sectionTwoText.setText(Html.fromHtml(impactFlag.getValue()));
    }
    return updateVisibility;
  }

  public void updateVisibility(OrderPreview.OrderPreviewResponse response) {

    boolean updateVisibility = false;
    // When there is no response or it is not ok, neither pair is updated and the root is hidden,
    // which also hides lines left visible by an earlier response.
    if (response != null && response.isOk()) {

      boolean tmp;
      tmp =  updateSectionsOneTwo(response);
      // |= is used so both pairs are always updated; a short-circuiting || would skip the
      // alternate pair whenever the primary pair showed something.
      updateVisibility |= tmp;

      tmp =  updateSectionsThreeFour(response);
      updateVisibility |= tmp;
    }
    root.setVisibility(updateVisibility ? View.VISIBLE : View.GONE);
    // extraViews comes from varargs, so it can be an empty array but not null when the constructor
    // is called normally.
    for (View view : extraViews) {
      view.setVisibility(root.getVisibility());
    }
  }

  public final boolean updateSectionsThreeFour(OrderPreview.OrderPreviewResponse response) {

    List<OrderPreview.ImpactEffect> altImpactEffects = response.getAltImpactEffects();
    List<OrderPreview.ImpactFlag> altImpactFlags = response.getAltImpactFlags();
    return updateSection(altImpactEffects, altImpactFlags, sectionThree, sectionThreeIcon, sectionThreeText,
        sectionFour, sectionFourFlags, sectionFourText);
  }

  public final boolean updateSectionsOneTwo(OrderPreview.OrderPreviewResponse response) {
    List<OrderPreview.ImpactEffect> impactEffects = response.getImpactEffects();
    List<OrderPreview.ImpactFlag> impactFlags = response.getImpactFlags();
    return updateSection(impactEffects, impactFlags, sectionOne, sectionOneIcon, sectionOneText,
        sectionTwo, sectionTwoFlags, sectionTwoText);
  }
}
