/*
 * Base for bottom sheets that explain why something cannot be used in this app. A subclass
 * supplies the layout and the title, subtitle and message texts. The base inflates that layout
 * and, in onViewCreated, fills each text view it finds by its overridable id. A view absent from
 * the layout, or a blank text, is skipped, so the layout's own text stays in place. Static helpers
 * supply the button text and the action that opens another app.
 */
package atws.impact.app.unsupported;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import utils.CommonUtils2;

public abstract class ImpactBaseUnsupportedBottomSheetDialog extends TwsBottomSheetDialogFragment {

  public abstract String title();

  public abstract String subTitle();

  public abstract String message();

  @LayoutRes
  public abstract int layoutResId();

  /**
   * The three id methods can be overridden when a subclass layout uses different view ids.
   */
  @IdRes
  public int titleResId() {
    return R.id.title;
  }

  @IdRes
  public int subTitleResId() {
    return R.id.subTitle;
  }

  @IdRes
  public int messageResId() {
    return R.id.messageText;
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
    // Passes false so the view is not attached here; the fragment framework adds it to the
    // container.
    return inflater.inflate(layoutResId(), container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final TextView tvTitle = view.findViewById(titleResId());
    // The lookup returns null when the layout has no such view, and then that text is skipped.
    if (tvTitle != null) {
      String title = title();
      if (CommonUtils2.isNotBlank(title)) {
        tvTitle.setText(title);
      }
    }
    final TextView subTitle = view.findViewById(subTitleResId());
    if (subTitle != null) {
      String subTitleText = subTitle();
      if (CommonUtils2.isNotBlank(subTitleText)) {
        subTitle.setText(subTitleText);
      }
    }
    final TextView message = view.findViewById(messageResId());
    if (message != null) {
      String messageText = message();
      if (CommonUtils2.isNotBlank(messageText)) {
        message.setText(messageText);
      }
    }
  }

  public static String openATWSText() {
    return AndroidResources.getFormattedString(R.string.IMPACT_OPEN_PARENT_PRODUCT, "");
  }

  public static boolean hasParentATWSPackage() {
    return CommonUtils2.isNotBlank("");
  }

  /**
   * Tries the package manager's launch intent first. If there is none, it opens the store URL from
   * buildMarketUrl through the app's URL opener. With a null activity it only logs an error.
   */
  public static void openATWSorGooglePlay(Activity activity) {
    if (activity != null) {
      PackageManager manager = activity.getPackageManager();
      Intent componentName = manager.getLaunchIntentForPackage("");
      if (componentName != null) {
        activity.startActivity(componentName);
      } else {
        String marketUrl = BaseUIUtil.buildMarketUrl("");
        AppPlatformHolder.getUrlOpener().openUrl(activity, marketUrl);
      }
    } else {
      CommonUtils2.logErrorMessage("ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay activity is null");
    }
  }

}
