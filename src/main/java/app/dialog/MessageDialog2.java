/*
 * Builds an alert-style dialog whose body is inflated from getLayoutResId, with an optional HTML
 * or plain message, an icon and a "don't ask again" checkbox. The Context constructors take label
 * resource ids for up to three buttons, make the dialog non-cancelable and route a cancel to
 * negativeAction. The Activity constructors use the standard positive and negative labels and stay
 * cancelable. createContentView is called from the constructors, so overrides of getLayoutResId
 * and isHtmlMessage run before subclass fields are initialized. Afterwards, setMessage and
 * setFooterText update the stored content view.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.app.ActivityDialog;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import utils.CommonUtils2;

public class MessageDialog2 extends ActivityDialog {

    /**
     * The root of the inflated body, kept so that setMessage and setFooterText can find the label
     * and footer later.
     */
    public final View contentView2;

    /**
     * Stays null until setDontAskAgain inflates the stub with non-empty text, so callers must
     * check it for null.
     */
    public CheckBox checkBox;

    public MessageDialog2(Context ctx, String msg, Drawable icon, int positiveId, int negativeId, int neutralId, final Runnable positiveAction,
                          final Runnable negativeAction, final Runnable neutralAction) {
        // Passes null text, so no checkbox is shown.
        this(ctx, msg, icon, positiveId, negativeId, neutralId, positiveAction, negativeAction, neutralAction, null, false);
    }

    public MessageDialog2(Context ctx, String msg, Drawable icon, int positiveId, int negativeId, int neutralId, final Runnable positiveAction,
                          final Runnable negativeAction, final Runnable neutralAction, String dontAskAgainMsg, boolean dontAskAgainValue) {
        super(ctx);

        contentView2 = createContentView(msg, icon, dontAskAgainMsg, dontAskAgainValue);
        setView(contentView2);

        // With setCancelable(false), the back key does not cancel the dialog; the listener below
        // fires only on an explicit cancel().
        setCancelable(false);
        setButtons(positiveId, negativeId, neutralId, positiveAction, negativeAction, neutralAction);
        if (negativeAction != null) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    negativeAction.run();
                }
            });
        }
    }

    protected void setButtons(int positiveId, int negativeId, int neutralId, final Runnable positiveAction, final Runnable negativeAction,
            final Runnable neutralAction) {
        // The positive button is always added; with a null action, a click runs nothing here.
        setButton(DialogInterface.BUTTON_POSITIVE, AndroidResources.getString(positiveId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });

        // The negative and neutral buttons are added only when the id is set and resolves to a
        // non-empty string. A lookup exception is swallowed, so a bad id drops the button instead
        // of failing construction.
        String negativeLabel = null;
        try {
            if (!BaseUtils.isUnset(negativeId)) {
                negativeLabel = AndroidResources.getString(negativeId);
            }
        } catch (Exception ex) {
            // do nothing
        }
        if (BaseUtils.isNotEmpty(negativeLabel)) {
            setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }

        String neutralLabel = null;
        try {
            if (!BaseUtils.isUnset(neutralId)) {
                neutralLabel = AndroidResources.getString(neutralId);
            }
        } catch (Exception ex) {
            // do nothing
        }
        if (BaseUtils.isNotEmpty(neutralLabel)) {
            setButton(DialogInterface.BUTTON_NEUTRAL, neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
    }

    public MessageDialog2(final Activity activity, String msg, Drawable icon, final Runnable positiveAction) {
        this(activity, -1, msg, icon, positiveAction);
    }

    public MessageDialog2(final Activity activity, int activityId, String msg, Drawable icon, final Runnable positiveAction) {
        this(activity, activityId, msg, icon, positiveAction, null);
    }

    public MessageDialog2(final Activity activity, int activityId, String msg, Drawable icon, final Runnable positiveAction,
            final Runnable negativeAction) {
        super(activity);

        contentView2 = createContentView(msg, icon, null, false);
        setView(contentView2);

        setCancelable(true);
        setActivityButtons(activity, activityId, positiveAction, negativeAction);
    }

    protected void setActivityButtons(final Activity activity, int activityId, final Runnable positiveAction, final Runnable negativeAction) {
        String positiveLabel = AndroidResources.getString(StringIds.positive_label);
        setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });

        // The negative button exists only when an action is given; both labels come from fixed
        // resources, not from parameters.
        if (negativeAction != null) {
            String negativeLabel = AndroidResources.getString(StringIds.negative_label);
            setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }
    }

    public View getContentView2() {
        return contentView2;
    }

    // Shows the checkbox (inflating its stub on first use) when a text is given; hides it only when not shown explicitly.
    public final void setDontAskAgain(View view, String dontAskAgainMsg, boolean dontAskAgainValue, boolean autoClose) {
        // Traces: text "Skip" with autoClose true goes on to show the box. Empty text with
        // autoClose true returns and leaves any existing box as it is. autoClose false hides an
        // existing box whatever the text.
        if (!BaseUtils.isNotEmpty(dontAskAgainMsg) || !autoClose) {
            if (checkBox != null && !autoClose) {
                checkBox.setVisibility(View.GONE);
            }
            return;
        }

        // A ViewStub replaces itself in the hierarchy when inflated, so the null check on checkBox
        // keeps the stub from being looked up and inflated a second time.
        if (checkBox == null) {
            ViewStub stub = (ViewStub) view.findViewById(ViewIds.checkbox_stub);
            stub.inflate();
        }

        checkBox = (CheckBox) view.findViewById(ViewIds.dont_ask_again);
        checkBox.setText(dontAskAgainMsg);
        checkBox.setChecked(dontAskAgainValue);
        checkBox.setVisibility(View.VISIBLE);
    }

    /**
     * The default treats messages as HTML; a subclass returns false to show the raw text.
     */
    protected boolean isHtmlMessage() {
        return true;
    }

    public final View createContentView(String msg, Drawable icon, String dontAskAgainMsg, boolean dontAskAgainValue) {
        View view = getLayoutInflater().inflate(getLayoutResId(), null);
        if (msg != null) {
            TextView viewTitle = BaseUIUtil.findTextView(view, ViewIds.label);
            if (isHtmlMessage()) {
                viewTitle.setText(BaseUIUtil.htmlToLinkedSpannable(msg));
                // LinkMovementMethod makes the links produced by htmlToLinkedSpannable clickable.
                viewTitle.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                viewTitle.setText(msg);
            }
        }

        // autoClose is true here, so non-empty text shows the box and empty text leaves it
        // uninflated.
        setDontAskAgain(view, dontAskAgainMsg, dontAskAgainValue, true);

        if (icon != null) {
            ImageView iconView = (ImageView) view.findViewById(ViewIds.icon);
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    protected int getLayoutResId() {
        return LayoutIds2.message_dialog;
    }

    /**
     * getButton can return null when the button was never added, and in that case the colour call
     * is skipped.
     */
    public void setButtonTextColor(int button, int colorAttr) {
        Button b = getButton(button);
        if (b != null) {
            b.setTextColor(BaseUIUtil.getThemeColor(getContext(), colorAttr));
        }
    }

    /**
     * The footer is optional in the layout. Null or empty text hides it; any other text makes it
     * visible and sets it.
     */
    public void setFooterText(String text) {
        TextView footer = (TextView) contentView2.findViewById(ViewIds.footer);
        if (footer == null) {
            return;
        }

        boolean empty = BaseUtils.isEmpty(text);
        footer.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            footer.setText(text);
        }
    }

    /**
     * Unlike createContentView, this uses BaseUIUtil.fromHtml and keeps whatever movement method
     * the label already has.
     */
    public void setMessage(String message) {
        TextView deleteMessage = BaseUIUtil.findTextView(contentView2, ViewIds.label);
        if (deleteMessage != null) {
            if (isHtmlMessage()) {
                deleteMessage.setText(BaseUIUtil.fromHtml(message), TextView.BufferType.SPANNABLE);
            } else {
                deleteMessage.setText(message);
            }
        } else {
            // A missing label is only logged, so the dialog keeps its old text rather than
            // throwing.
            CommonUtils2.logErrorMessage(String.format("Failed update message %s since failed to find  TextView with id=%s", message, "R.id.label"));
        }
    }
}
