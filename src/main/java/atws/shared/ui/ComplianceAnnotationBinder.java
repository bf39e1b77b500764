/*
 * Connects an account notice to an annotation mark view and an optional icon. When the notice has
 * a positive condition, a click on either view does three things: it tracks an open event, sends a
 * structured-property request built from the notice title, and on reply shows a bottom sheet in
 * the current FragmentActivity. The condition value chooses the icon drawable and tint. Any other
 * notice leaves the mark disabled with no click listener and the icon hidden.
 */
package atws.shared.ui;

import account.AccountNotice;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.compliance.ComplianceAnnotationListener;
import app.compliance.ResultListener;
import app.compliance.StructuredPropertyMessage;
import app.compliance.StructuredPropertyResponse;

import control.Control;

import app.ids.AttrIds;
import app.ids.DrawableIds;

import app.message.FixMessage;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;

import utils.CommonUtils2;

public class ComplianceAnnotationBinder {

    /**
     * Resolves the string resource to text and then behaves exactly as bindAnnotationText.
     */
    public static void bindAnnotation(
            @Nullable final AccountNotice notice,
            @NonNull final View annotationMark,
            @Nullable final ImageView annotationIcon,
            @NonNull final String tagBase,
            @StringRes int annotationMarkTextRes) {
        bindAnnotationText(notice, annotationMark, annotationIcon, tagBase, AndroidResources.getString(annotationMarkTextRes));
    }

    public static void bindAnnotationText(
            @Nullable final AccountNotice notice,
            @NonNull final View annotationMark,
            @Nullable final ImageView annotationIcon,
            @NonNull final String tagBase,
            final String annotationMarkText) {
        // A null notice or a condition of zero or less counts as no annotation. The else branch
        // then drops the click listener and disables the mark, so a reused view keeps no listener
        // from an earlier notice.
        if (notice != null && notice.getCondition() > 0) {
            annotationMark.setOnClickListener(v -> onAnnotationClick(
                    notice,
                    tagBase,
                    annotationMarkText,
                    v));
            if (annotationIcon != null) {
                annotationIcon.setOnClickListener(v -> onAnnotationIconClick(
                        notice,
                        tagBase,
                        annotationMarkText,
                        v));
                BaseUIUtil.setVisible(annotationIcon, true);
                // Runs after the icon is made visible, so a condition above 2 falls to the default
                // case and hides the icon again.
                applyIconState(annotationIcon, notice.getCondition());
            }
            annotationMark.setEnabled(true);
        } else {
            BaseUIUtil.setVisible(annotationIcon, false);
            annotationMark.setOnClickListener(null);
            annotationMark.setEnabled(false);
        }
    }

    /**
     * Unlike the else branch of bindAnnotationText, this leaves the mark's enabled state as it was
     * and needs a non-null icon.
     */
    public static void unbindAnnotation(@NonNull View annotationMark, @NonNull ImageView annotationIcon) {
        annotationMark.setOnClickListener(null);
        annotationIcon.setVisibility(View.GONE);
    }

    /**
     * Mark clicks take the same path as icon clicks in onAnnotationIconClick: straight to
     * showAnnotationDialog.
     */
    public static void onAnnotationClick(
            @NonNull AccountNotice notice,
            @NonNull String tagBase,
            String annotationMarkText,
            @NonNull View view) {
        showAnnotationDialog(notice, tagBase, annotationMarkText);
    }

    public static void onAnnotationIconClick(
            @NonNull AccountNotice notice,
            @NonNull String tagBase,
            String annotationMarkText,
            @NonNull View view) {
        showAnnotationDialog(notice, tagBase, annotationMarkText);
    }

    public static void showAnnotationDialog(
            AccountNotice notice,
            String tagBase,
            String annotationMarkText) {
        // With no title there is nothing to request, so the click does nothing: no telemetry and
        // no message.
        if (notice.getTitle() != null) {
            String uuid = tagBase;
            // tagBase serves twice: as the telemetry tag here and, through tag, as an argument to
            // the dialog's newInstance.
            Control.getInstance().getTelemetryManager().trackOpenEvent(notice.getTitle(), tagBase);
            String title = notice.getTitle();
            // The request carries only the notice title; the reply comes back through the
            // ResultListener below.
            FixMessage annotationRequest = StructuredPropertyMessage.Factory.create(title);

            final String tag = uuid;
            final AccountNotice accountNotice = notice;
            ComplianceAnnotationListener orderListener = new ComplianceAnnotationListener(new ResultListener() {
                @Override
                public void onError(String errorMessage) {
                    // A failure is only logged; the user sees no dialog and no message.
                    String string = "Failed to get annotation response: " + errorMessage;
                    CommonUtils2.logErrorMessage(string);
                }

                @Override
                public void onResult(final StructuredPropertyResponse response) {
                    // The activity is looked up when the reply arrives, not at click time. The
                    // sheet opens over whatever activity is current then, and nothing shows if
                    // that activity is not a FragmentActivity.
                    final Activity activity = AppPlatformHolder.getCurrentActivity();
                    if (activity instanceof FragmentActivity) {
                        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
                        final FragmentManager fragmentManager = ((FragmentActivity) fragmentActivity).getSupportFragmentManager();
                        String str = "ComplianceAnnotationBottomSheetDialogFragment";
                        // The fixed fragment tag stops repeated clicks from stacking sheets. A
                        // reply that arrives while a sheet is already shown is dropped.
                        if (fragmentManager.findFragmentByTag(str) == null) {
                            ComplianceAnnotationBottomSheetDialogFragment.Companion companion = ComplianceAnnotationBottomSheetDialogFragment.Companion;
                            ComplianceAnnotationBottomSheetDialogFragment dialogFragment = companion.newInstance(response, tag, accountNotice.getTitle());
                            DialogFragment dialog = dialogFragment;
                            String tag2 = str;
                            dialog.show(fragmentManager, tag2);
                        }
                    }
                }

            });
            Control.getInstance().sendMessage(annotationRequest, orderListener);
        }
    }

    public static void applyIconState(final ImageView annotationIcon, final int condition) {
        // Clears any tint from an earlier bind first, because only case 1 sets one. Without this,
        // an alert icon on a reused view would keep the notice tint.
        ImageViewCompat.setImageTintList(annotationIcon, null);
        switch (condition) {
            // Condition 1 shows the notice icon tinted with the theme's annotationIconTint color;
            // condition 2 shows the alert icon untinted.
            case 1: {
                annotationIcon.setImageResource(DrawableIds.annotationNoticeIcon);
                ImageViewCompat.setImageTintList(
                        annotationIcon,
                        ColorStateList.valueOf(BaseUIUtil.getThemeColor(annotationIcon.getContext(), AttrIds.annotationIconTint)));
                break;
            }
            case 2: {
                annotationIcon.setImageResource(DrawableIds.annotationAlertIcon);
                break;
            }
            default: {
                BaseUIUtil.setVisible(annotationIcon, false);
                break;
            }
        }
    }
}
