package atws.shared.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.BidiFormatter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.navigation.AppPlatformHolder;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.shared.app.BaseClient;
import atws.shared.app.ActivityDialog;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.Filter2;

/**
 * Static helpers for views, colours, text direction, dialogs and screen metrics shared by all
 * screens. AppUiUtil extends it with app-only helpers.
 */
public class BaseUIUtil {

    public static final String PACKAGE_NAME = "atws.app";
    public static final String appPackageName = PACKAGE_NAME;

    /** Set once the private hot-key manager fails, so that it is not tried again. */
    public static boolean initialized;
    /** Set while the login screens must not come up (e.g. a partner app handles login). */
    public static boolean loginSuppressed;
    /** Set while the UI is blocked (e.g. during a forced logout). */
    public static boolean s_blockUi;
    /** Debug switch: behaves as if every screen was collapsed. */
    public static boolean s_simulateCollapseAll;
    /** Set after the hot key manager failed once, so it is not tried again. */
    public static boolean hotKeyManagerUnavailable;
    /** A link clicked before the app was ready; opened once it is. */
    public static String pendingValue;
    /** No message of the code carries them yet; empty until one does. */
    private static String s_serverMsgIds;

    public static final long CLICK_GUARD_MS = 500;
    private static long s_lastClickTime;
    private static float s_textScale = 1.0f;
    private static final Handler s_mainHandler = new Handler(Looper.getMainLooper());

    /** Accepts a click unless the UI is blocked or another click came within CLICK_GUARD_MS. */
    public static final Filter2<Object> clickPredicate = new Filter2<Object>() {
        @Override
        public boolean accept(Object item) {
            if (s_blockUi) {
                return false;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - s_lastClickTime < CLICK_GUARD_MS) {
                return false;
            }
            s_lastClickTime = now;
            return true;
        }
    };

    public static final Filter2<Object> DEFAULT_CLICK_GUARD = clickPredicate;

    /** Whether optional panels may be shown: not while every screen is simulated collapsed. */
    public static final Filter2<Object> visibilityCheck = item -> !s_simulateCollapseAll;

    /** Accepts links that can be opened: non-empty ones. */
    public static final Filter2<String> LINKS_FILTER = link -> link != null && link.trim().length() > 0;

    public enum DebitCreditTip {
        NONE, DEBIT, CREDIT
    }

    /** Called when editing of a text field is done (enter key or focus loss). */
    public interface EditDoneListener {
        void onEditDone(EditText view);
    }

    protected BaseUIUtil() {
    }

    // ------------------------------------------------------------------ visibility

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void setVisibleOrInvisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Shows the view, or makes it invisible (keeping its room), as its callers give it: visible when true. */
    public static void setInvisible(View view, boolean visible) {
        setVisibleOrInvisible(view, visible);
    }

    public static void setVisibleAll(boolean visible, View... views) {
        for (View view : views) {
            setVisible(view, visible);
        }
    }

    public static void setInvisibleAll(boolean visible, View... views) {
        for (View view : views) {
            setInvisible(view, visible);
        }
    }

    public static boolean isVisibleMatch(View view, boolean visible) {
        return view != null && (view.getVisibility() == View.VISIBLE) == visible;
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view != null) {
            boolean hasText = !TextUtils.isEmpty(text);
            if (hasText) {
                view.setText(text);
            }
            setVisible(view, hasText);
        }
    }

    public static void adjustLabelVisibility(TextView label) {
        if (label != null) {
            setVisible(label, !TextUtils.isEmpty(label.getText()));
        }
    }

    public static void setMatchParentWidth(View view, boolean matchParent) {
        if (view != null && view.getLayoutParams() != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (lp.width != width) {
                lp.width = width;
                view.setLayoutParams(lp);
            }
        }
    }

    public static void setChildWidth(View view, int width) {
        if (view != null && view.getLayoutParams() != null && view.getLayoutParams().width != width) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }
    }

    public static void removeDivider(ListView list) {
        if (list != null) {
            list.setDivider(null);
            list.setDividerHeight(0);
        }
    }

    // ------------------------------------------------------------------ finding views

    public static TextView findTextView(View root, int id) {
        return root == null ? null : (TextView) root.findViewById(id);
    }

    public static View findView(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }

    public static View findViewOrThrow(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("View not found: " + root.getResources().getResourceName(id));
        }
        return view;
    }

    public static <V extends View> V findActivityViewOrThrow(Activity activity, int id) {
        V view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("View not found in " + activity.getClass().getSimpleName() + ": " + id);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> boolean findViewAndConsume(View root, int id, Consumer<V> consumer) {
        View view = root == null ? null : root.findViewById(id);
        if (view != null) {
            consumer.accept((V) view);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> boolean findActivityViewAndConsume(Activity activity, int id, Consumer<V> consumer) {
        View view = activity.findViewById(id);
        if (view != null) {
            consumer.accept((V) view);
            return true;
        }
        return false;
    }

    /** Looks for the id in the view and then in each of its ancestors' subtrees. */
    public static View findViewInAncestors(View view, int id) {
        View current = view;
        while (current != null) {
            View found = current.findViewById(id);
            if (found != null) {
                return found;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static <T> T findAncestorOfClass(View view, Class<T> cls) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (cls.isInstance(parent)) {
                return cls.cast(parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    public static AppCompatActivity findAppCompatActivity(Context context) {
        Activity activity = findActivity(context);
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    /** Sum of the offsets of the child up to the given ancestor, written into the point. */
    public static void computeAbsolutePosition(ViewGroup child, ViewParent ancestor, ViewGroup start, Point out) {
        int x = 0;
        int y = 0;
        View current = child;
        while (current != null && current != ancestor) {
            x += current.getLeft() - current.getScrollX();
            y += current.getTop() - current.getScrollY();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (start != null && start != ancestor) {
            x -= start.getLeft();
            y -= start.getTop();
        }
        out.set(x, y);
    }

    // ------------------------------------------------------------------ theme colours

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getThemeColorForView(View view, int attr) {
        return getThemeColor(view.getContext(), attr);
    }

    public static int getColorAttr(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColorAttr(View view, int attr) {
        return getThemeColor(view.getContext(), attr);
    }

    public static int resolveAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static ColorStateList getColorStateListFromTheme(Context context, int attr) {
        int resId = resolveAttrResourceId(context, attr);
        if (resId != 0) {
            ColorStateList list = ContextCompat.getColorStateList(context, resId);
            if (list != null) {
                return list;
            }
        }
        return ColorStateList.valueOf(getThemeColor(context, attr));
    }

    public static int getLinkColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorLink);
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static String formatHexColor(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /** The text colour of the view, or of the TextView when given one. */
    public static int getColorForView(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getCurrentTextColor();
        }
        return getThemeColor(view.getContext(), android.R.attr.textColorPrimary);
    }

    // ------------------------------------------------------------------ value colours

    public static boolean isNegative(CharSequence value) {
        if (value == null) {
            return false;
        }
        String text = stripBidiMarks(value.toString()).trim();
        return text.startsWith("-") || text.startsWith("\u2212") || (text.startsWith("(") && text.endsWith(")"));
    }

    public static boolean isNegative(Number value) {
        return value != null && value.doubleValue() < 0;
    }

    /** True when the text holds no digit (a placeholder such as "N/A" or "-"). */
    public static boolean isNonNumeric(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPositive(CharSequence value) {
        return value != null && !isNonNumeric(value) && !isNegative(value) && parseNumber(value.toString()) != 0;
    }

    /** Red for negative, green for positive, the primary text colour otherwise. */
    public static int getSignColor(CharSequence value, Context context) {
        if (isNegative(value)) {
            return getThemeColor(context, atws.app.R.attr.negative);
        }
        if (isPositive(value)) {
            return getThemeColor(context, atws.app.R.attr.positive);
        }
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSignColor(Number value, Context context) {
        return getSignColor(value == null ? null : value.toString(), context);
    }

    /** The sign colour of the value; the fallback when the key says there is nothing to colour. */
    public static int getColorFor(String key, String value, Context context) {
        if (TextUtils.isEmpty(key) || isNonNumeric(value)) {
            return getThemeColor(context, android.R.attr.textColorPrimary);
        }
        return getSignColor(value, context);
    }

    public static int getColorFor(String key, int baseColor, Context context) {
        return TextUtils.isEmpty(key) ? baseColor : getSignColor(key, context);
    }

    /** Colour of a value; a frozen value (state flag) is shown in the secondary colour. */
    public static int getColorForValue(CharSequence value, boolean frozen, Context context) {
        if (frozen) {
            return getThemeColor(context, android.R.attr.textColorSecondary);
        }
        return getSignColor(value, context);
    }

    public static int getTradeColor(char action, int baseColor, Context context) {
        if (action == 'B') {
            return getThemeColor(context, atws.app.R.attr.positive);
        }
        if (action == 'S') {
            return getThemeColor(context, atws.app.R.attr.negative);
        }
        return baseColor;
    }

    public static DebitCreditTip getDebitCreditTip(char side, Double price) {
        if (price == null || price == 0) {
            return DebitCreditTip.NONE;
        }
        boolean buy = side == 'B';
        // Buying at a positive price costs money (debit); a negative combo price pays (credit).
        return (price > 0) == buy ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
    }

    public static CharSequence applyColor(int color, CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static void setTextAndColor(CharSequence text, TextView view, int color) {
        if (view != null) {
            setTextIfChanged(view, text);
            view.setTextColor(color);
        }
    }

    // ------------------------------------------------------------------ text

    public static boolean setTextIfChanged(TextView view, CharSequence text) {
        if (view == null || TextUtils.equals(view.getText(), text)) {
            return false;
        }
        view.setText(text);
        return true;
    }

    public static String getEmptyString() {
        return "";
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spannable htmlToLinkedSpannable(String html) {
        return new SpannableString(fromHtml(html));
    }

    public static CharSequence createLinkText(CharSequence text) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence createSuperscriptText(String text, boolean superscript) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (superscript) {
            span.setSpan(new SuperscriptSpan(), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.7f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** The text with the part shown at the relative size (e.g. a smaller exchange suffix). */
    public static CharSequence createRelativeSizeText(String text, String mainPart, Context context, float relativeSize) {
        SpannableString span = new SpannableString(text);
        int start = mainPart == null ? 0 : text.indexOf(mainPart);
        int end = start < 0 || mainPart == null ? 0 : start + mainPart.length();
        if (end < text.length()) {
            span.setSpan(new RelativeSizeSpan(relativeSize), end, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** Appends the note in bold after the text, separated by a space. */
    public static CharSequence appendBoldNote(CharSequence text, CharSequence note) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        if (!TextUtils.isEmpty(note)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int start = sb.length();
            sb.append(note);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static void setBoldStyle(TextView view, boolean bold) {
        if (view != null) {
            view.setTypeface(Typeface.create(view.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    public static void addStrikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void removeStrikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /** Appends the separator when the builder already holds text. */
    public static StringBuilder appendSeparator(StringBuilder sb, String separator) {
        if (sb.length() > 0) {
            sb.append(separator);
        }
        return sb;
    }

    public static String appendSuffix(String text, String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return text;
        }
        return TextUtils.isEmpty(text) ? suffix : text + " " + suffix;
    }

    /** Marks the text with an asterisk when the value comes from a flagged provider. */
    public static String appendSuffix(String text, boolean flagged) {
        return flagged && text != null ? text + "*" : text;
    }

    public static List<String> splitWords(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String word : text.trim().split("\\s+")) {
                if (word.length() > 0) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    public static String escapeValue(String value) {
        return value == null ? "" : value.trim();
    }

    public static String toDisplayText(String value) {
        return TextUtils.isEmpty(value) ? "-" : applyBidi(value);
    }

    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    public static String formatValue(String value) {
        return TextUtils.isEmpty(value) ? "" : applyBidi(value);
    }

    public static String formatSymbol(String symbol) {
        return symbol == null ? "" : applyBidi(symbol.trim().toUpperCase(Locale.US));
    }

    public static String formatUnderlyingSymbol(String symbol, String secTypeCode) {
        if (TextUtils.isEmpty(symbol) || TextUtils.isEmpty(secTypeCode)) {
            return symbol;
        }
        return symbol + " " + secTypeCode;
    }

    public static String getTotalsLabel(String currency) {
        return TextUtils.isEmpty(currency) ? "Total" : "Total (" + currency + ")";
    }

    /** Badge text: the count, capped at "99+"; empty for no count. */
    public static String formatBadgeCount(String count) {
        double value = parseNumber(count);
        if (value <= 0) {
            return "";
        }
        return value > 99 ? "99+" : String.valueOf((int) value);
    }

    public static CharSequence formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        return forceLTRTextDirection(number.replaceAll("[^+0-9]", ""));
    }

    /** Groups the integer digits of the value with the separator, prefixed with the currency. */
    public static CharSequence formatGroupedNumber(String value, String currencySymbol, String separator, boolean highlighted, boolean customBaseCurrency) {
        if (value == null) {
            return "";
        }
        String plain = stripBidiMarks(value).trim();
        boolean negative = plain.startsWith("-");
        if (negative) {
            plain = plain.substring(1);
        }
        int dot = plain.indexOf('.');
        String integer = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot);
        StringBuilder grouped = new StringBuilder();
        String digits = integer.replace(separator, "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                grouped.append(separator);
            }
            grouped.append(digits.charAt(i));
        }
        String text = (negative ? "-" : "") + (customBaseCurrency || currencySymbol == null ? "" : currencySymbol) + grouped + fraction;
        if (customBaseCurrency && currencySymbol != null) {
            text = text + " " + currencySymbol;
        }
        SpannableString span = new SpannableString(applyBidi(text));
        if (highlighted) {
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    // ------------------------------------------------------------------ text direction

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Wraps the text so that it keeps its own (left to right) order inside right-to-left text. */
    public static String applyBidi(String text) {
        if (text == null || !isRtl()) {
            return text;
        }
        return BidiFormatter.getInstance(true).unicodeWrap(text, TextDirectionHeuristics.LTR);
    }

    public static CharSequence applyBidi(CharSequence text) {
        if (text == null || !isRtl()) {
            return text;
        }
        return BidiFormatter.getInstance(true).unicodeWrap(text, TextDirectionHeuristics.LTR);
    }

    public static String stripBidiMarks(String text) {
        return text == null ? null : text.replaceAll("[\u200E\u200F\u202A-\u202E\u2066-\u2069]", "");
    }

    /** A root screen shows the default navigation icon (menu or account); a leaf screen shows the leaf icon. */
    public static void setToolbarNavigation(TwsToolbar toolbar, boolean navigationRoot, TwsToolbar.NavDefaultDrawable leafDrawable) {
        toolbar.setNavigationType(navigationRoot ? TwsToolbar.defaultNavigationDrawable() : leafDrawable);
    }

    public static String forceLTRTextDirection(String text) {
        return text == null ? null : "\u2066" + text + "\u2069";
    }

    /** The same isolate around a styled text; its spans are kept. */
    public static CharSequence forceLTRTextDirection(Spanned text) {
        return text == null ? null : new SpannableStringBuilder("\u2066").append(text).append("\u2069");
    }

    public static String wrapText(CharSequence text) {
        return text == null ? null : BidiFormatter.getInstance(isRtl()).unicodeWrap(text.toString(), TextDirectionHeuristics.LTR);
    }

    public static String wrapNumber(String number) {
        return number == null ? null : "\u200E" + number;
    }

    /** Marks a snapshot (frozen) value with an ellipsis, then keeps its direction. */
    public static CharSequence ellipsizeAndBidi(CharSequence text, String snapshotFlag) {
        if (text == null) {
            return null;
        }
        CharSequence result = TextUtils.isEmpty(snapshotFlag) ? text : TextUtils.concat(text, "\u2026");
        return applyBidi(result);
    }

    public static CharSequence ellipsizeAndBidi(CharSequence text, int flags) {
        return ellipsizeAndBidi(text, flags == 0 ? null : String.valueOf(flags));
    }

    /** Cuts the text to the length with an ellipsis, then keeps its direction. */
    public static CharSequence ellipsizeTextWithBidi(CharSequence text, int maxLength) {
        if (text == null) {
            return null;
        }
        if (maxLength > 0 && text.length() > maxLength) {
            text = TextUtils.concat(text.subSequence(0, Math.max(0, maxLength - 1)), "\u2026");
        }
        return applyBidi(text);
    }

    // ------------------------------------------------------------------ numbers

    public static double parseNumber(String text) {
        if (text == null) {
            return 0;
        }
        String clean = normalizeDecimal(stripBidiMarks(text)).replaceAll("[^0-9.\\-]", "");
        try {
            return clean.isEmpty() ? 0 : Double.parseDouble(clean);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Double parseDoubleSafe(String text) {
        if (text == null || isNonNumeric(text)) {
            return null;
        }
        return parseNumber(text);
    }

    /** The position size of the text, with the K/M suffixes expanded. */
    public static double parsePosition(String text) {
        if (text == null) {
            return 0;
        }
        String clean = stripBidiMarks(text).trim().toUpperCase(Locale.US);
        double multiplier = 1;
        if (clean.endsWith("K")) {
            multiplier = 1_000;
        } else if (clean.endsWith("M")) {
            multiplier = 1_000_000;
        }
        return parseNumber(clean) * multiplier;
    }

    /** Uses a dot as decimal separator, whatever the locale's. */
    public static String normalizeDecimal(String text) {
        if (text == null) {
            return null;
        }
        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char grouping = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        return text.replace(String.valueOf(grouping), "").replace(separator, '.');
    }

    public static String formatDoubleOrNull(String text) {
        Double value = parseDoubleSafe(text);
        return value == null ? null : new DecimalFormat("0.##").format(value);
    }

    public static boolean isLargeDifference(int a, int b) {
        return Math.abs(a - b) > Math.max(Math.abs(a), Math.abs(b)) / 2;
    }

    public static boolean isValidSymbol(String symbol) {
        return symbol != null && symbol.trim().length() > 0 && symbol.trim().matches("[\\w .&/-]+");
    }

    /** The price with the pips part (the last digit) raised as a superscript. */
    public static CharSequence formatPipsPrice(String price, String flags) {
        if (price == null) {
            return null;
        }
        if (TextUtils.isEmpty(flags) || price.length() < 2 || !Character.isDigit(price.charAt(price.length() - 1))) {
            return applyBidi(price);
        }
        SpannableString span = new SpannableString(price);
        span.setSpan(new SuperscriptSpan(), price.length() - 1, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.7f), price.length() - 1, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return applyBidi(span);
    }

    public static CharSequence formatPipsPrice(String price, int flags) {
        return formatPipsPrice(price, flags == 0 ? null : String.valueOf(flags));
    }

    /** The price as shown; the hint (a status or rendering flag of the caller) leaves its text as it is. */
    public static String formatDisplayPrice(int hint, String price) {
        return price;
    }

    public static String formatPriceWithScale(String price, String scale, Context context) {
        if (TextUtils.isEmpty(scale)) {
            return applyBidi(price);
        }
        return applyBidi(price + " " + scale);
    }

    // ------------------------------------------------------------------ metrics

    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int spToPx(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    public static float getTextScale() {
        return s_textScale;
    }

    public static void setTextScale(float scale) {
        s_textScale = scale;
    }

    public static String getServerMsgIds() {
        return s_serverMsgIds;
    }

    public static DisplayMetrics getDisplayMetricsForContext(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetricsForContext(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetricsForContext(context).heightPixels;
    }

    public static int getScreenWidthOrDefault(Context context) {
        return context == null ? getDisplayMetrics().widthPixels : getScreenWidth(context);
    }

    public static int getScreenHeightOrDefault(Context context) {
        return context == null ? getDisplayMetrics().heightPixels : getScreenHeight(context);
    }

    public static int getScreenShortSide(Context context) {
        DisplayMetrics metrics = getDisplayMetricsForContext(context);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenLongestSide(Context context) {
        DisplayMetrics metrics = getDisplayMetricsForContext(context);
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getWindowHeight(Context context) {
        Activity activity = findActivity(context);
        if (activity != null && activity.getWindow() != null) {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if (rect.height() > 0) {
                return rect.height();
            }
        }
        return getScreenHeight(context);
    }

    /** Screen height less the status bar, which the content cannot use. */
    public static int getAvailableHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return getScreenHeight(context) - (id > 0 ? res.getDimensionPixelSize(id) : 0);
    }

    /** Rows of the given row height (48dp, 64dp when tall) that fit the height, at least one. */
    public static int calculateRowsCount(int height, boolean tall) {
        int rowHeight = dpToPx(tall ? 64 : 48);
        return Math.max(1, height / rowHeight);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSmallTablet(Context context) {
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= 600 && sw < 720;
    }

    public static boolean isLargeTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public static boolean hasSoftKeyboard(Context context) {
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
    }

    public static int getWebFontSize() {
        return Math.round(16 * s_textScale);
    }

    // ------------------------------------------------------------------ text measuring

    /** The largest text size (px, from maxSize down to minSize) at which the text fits the width. */
    public static float fitTextToWidth(Paint paint, String text, int width, int maxSize) {
        float size = maxSize;
        Paint p = new Paint(paint);
        p.setTextSize(size);
        while (size > 1 && text != null && p.measureText(text) > width) {
            size -= 1;
            p.setTextSize(size);
        }
        return size;
    }

    public static void setTextWithAutoSize(TextPaint paint, String text, int width) {
        paint.setTextSize(fitTextToWidth(paint, text, width, Math.round(paint.getTextSize())));
    }

    public static void setTextAutoScaled(TextView view, String text, int width) {
        view.setText(text);
        if (width > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextToWidth(view.getPaint(), text, width, Math.round(view.getTextSize())));
        }
    }

    /** The width of the text at the view's size times the scale, capped at maxWidth. */
    public static int measureTextWithScale(TextView view, CharSequence text, int maxWidth, float scale, int padding) {
        Paint paint = new Paint(view.getPaint());
        paint.setTextSize(view.getTextSize() * scale);
        int width = (int) Math.ceil(paint.measureText(text == null ? "" : text.toString())) + padding;
        return maxWidth > 0 ? Math.min(width, maxWidth) : width;
    }

    public static int measureTextScaled(TextView view, CharSequence text, int maxWidth, float scale) {
        return measureTextWithScale(view, text, maxWidth, scale, 0);
    }

    public static int measureTextLimited(TextView view, CharSequence text, int minWidth, int maxWidth, int padding) {
        int width = measureTextWithScale(view, text, maxWidth, 1.0f, padding);
        return Math.max(minWidth, width);
    }

    /**
     * Fits the size of the view's paint so that the text fits the width, when one is given (the
     * table cells' FixedColumnTextView); returns the text's width.
     */
    public static int measureTextWithDefault(TextView view, String text, int defaultWidth, int padding) {
        if (TextUtils.isEmpty(text)) {
            return defaultWidth;
        }
        if (defaultWidth > 0) {
            setTextWithAutoSize(view.getPaint(), text, defaultWidth);
        }
        return measureTextWithScale(view, text, 0, 1.0f, padding);
    }

    /** Gives all the views the smallest text size among them, so the row reads evenly. */
    public static void syncTextSizes(View row, TextView... views) {
        float min = Float.MAX_VALUE;
        for (TextView v : views) {
            if (v != null) {
                min = Math.min(min, v.getTextSize());
            }
        }
        if (min != Float.MAX_VALUE) {
            for (TextView v : views) {
                if (v != null && v.getTextSize() != min) {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
                }
            }
        }
    }

    // ------------------------------------------------------------------ accessibility / automation

    /** Sets the content description to the text, or to the automation id when there is no text. */
    public static void setDescriptionPair(View view, CharSequence description, String automationId) {
        if (view != null) {
            view.setContentDescription(description != null ? description : automationId);
        }
    }

    public static void setDescriptionOrRes(View view, int descriptionRes, String automationId) {
        if (view != null) {
            setDescriptionPair(view, descriptionRes == 0 ? null : view.getContext().getString(descriptionRes), automationId);
        }
    }

    // ------------------------------------------------------------------ keyboard

    public static void hideKeyboardFromBinder(Context context, IBinder token) {
        if (context != null && token != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            hideKeyboardFromBinder(activity, focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken());
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboardFromBinder(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftKeyboard(Activity activity, IBinder token) {
        hideKeyboardFromBinder(activity, token);
    }

    public static void hideSoftKeyboard(View view) {
        hideKeyboard(view);
    }

    public static void showSoftKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Runs the action on the enter / done key of the edit text. */
    public static void setupEnterKeySubmit(Context context, EditText editText, Runnable action) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enter) {
                hideKeyboardFromBinder(context, v.getWindowToken());
                action.run();
                return true;
            }
            return false;
        });
    }

    /**
     * On the enter / done key the listener gets the edit text and the focus moves to the focus
     * view (when given), which ends the editing of the field with the given id.
     */
    public static void setupEnterKeyAction(EditText editText, EditDoneListener listener, int fieldId, View focusView) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (v.getId() == fieldId && (actionId == EditorInfo.IME_ACTION_DONE || enter)) {
                listener.onEditDone((EditText) v);
                if (focusView != null) {
                    focusView.requestFocus();
                }
                hideKeyboardFromBinder(v.getContext(), v.getWindowToken());
                return true;
            }
            return false;
        });
    }

    public static void restoreEditFocus(View view) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.requestFocus();
            edit.setSelection(edit.getText().length());
        }
    }

    public static void disableEditTextCursor(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setCursorVisible(false);
        }
    }

    /** Touches on the edit text check the radio button, so the row reacts as one. */
    public static void forwardTouchEvents(EditText editText, android.widget.CompoundButton button) {
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                button.setChecked(true);
            }
            return false;
        });
    }

    /**
     * Touches on the views beside a seek bar (its start and end labels) go to the bar, placed where
     * they fall relative to it: a touch left of the bar moves it to its start, right of it to its end.
     */
    public static void forwardTouchEvents(final android.widget.SeekBar bar, View start, View end) {
        for (View label : new View[]{start, end}) {
            if (label != null) {
                label.setOnTouchListener((v, event) -> {
                    MotionEvent forwarded = MotionEvent.obtain(event);
                    forwarded.offsetLocation(v.getLeft() - bar.getLeft(), v.getTop() - bar.getTop());
                    boolean handled = bar.dispatchTouchEvent(forwarded);
                    forwarded.recycle();
                    return handled;
                });
            }
        }
    }

    public static void disableAutofill(View view) {
        if (view != null) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public static void commitAutofill(Activity activity) {
        android.view.autofill.AutofillManager afm = activity.getSystemService(android.view.autofill.AutofillManager.class);
        if (afm != null) {
            afm.commit();
        }
    }

    public static void cancelAutofill(Activity activity) {
        android.view.autofill.AutofillManager afm = activity.getSystemService(android.view.autofill.AutofillManager.class);
        if (afm != null) {
            afm.cancel();
        }
    }

    /** Grows the touch area of the view by the given pixels on each side, through its parent. */
    public static void expandTouchArea(View parent, View view, int left, int top, int right, int bottom) {
        parent.post(() -> {
            Rect rect = new Rect();
            view.getHitRect(rect);
            rect.left -= left;
            rect.top -= top;
            rect.right += right;
            rect.bottom += bottom;
            parent.setTouchDelegate(new TouchDelegate(rect, view));
        });
    }

    // ------------------------------------------------------------------ threads

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void assertUiThread() {
        if (!isUiThread()) {
            Log.e("BaseUIUtil", "Not on UI thread: " + Thread.currentThread().getName(), new IllegalStateException());
        }
    }

    public static void runOnUiThread(Runnable r) {
        if (isUiThread()) {
            r.run();
        } else {
            s_mainHandler.post(r);
        }
    }

    /** Runs the task on the UI thread once the current UI work is done. */
    public static void runWhenReady(Runnable r) {
        s_mainHandler.post(r);
    }

    public static void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ lists

    public static <T> List<T> filterList(Collection<? extends T> list, Filter2<? super T> filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (filter.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> List<T> filter(Collection<? extends T> list, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Removes the items that the predicate accepts from the list; returns them. */
    public static <T> List<T> filterListWithPredicate(List<T> list, Predicate<? super T> predicate) {
        List<T> removed = new ArrayList<>();
        if (list != null) {
            for (T item : new ArrayList<>(list)) {
                if (predicate.test(item)) {
                    list.remove(item);
                    removed.add(item);
                }
            }
        }
        return removed;
    }

    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size() || !a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!bundlesEqual((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (!Objects.equals(va, vb)) {
                return false;
            }
        }
        return true;
    }

    /** Makes the list as tall as its rows, so it can sit inside a scroll view. */
    public static void updateListHeight(ListAdapter adapter, ListView list, boolean includeDividers) {
        if (adapter == null || list == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        if (includeDividers && adapter.getCount() > 1) {
            height += list.getDividerHeight() * (adapter.getCount() - 1);
        }
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        lp.height = height;
        list.setLayoutParams(lp);
    }

    /** Shows the empty view while the list has no rows. */
    public static void setupEmptyView(View emptyView, ListView list, ListAdapter adapter) {
        list.setAdapter(adapter);
        list.setEmptyView(emptyView);
    }

    public static void setupListEmptyView(Activity activity, ListView list, ListAdapter adapter) {
        setupEmptyView(activity.findViewById(android.R.id.empty), list, adapter);
    }

    // ------------------------------------------------------------------ intents and links

    public static <T extends Activity> Intent createIntentForActivity(Context context, Class<T> cls) {
        return new Intent(context, cls);
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    public static Intent createIntentWithExtras(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static boolean canResolveIntent(Intent intent) {
        Context context = app.navigation.AppPlatformHolder.getApplicationHolder().getApplication();
        return intent != null && context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isLaunchable(Intent intent) {
        return intent != null && canResolveIntent(intent);
    }

    public static boolean startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("BaseUIUtil", "No activity for " + intent, e);
            return false;
        }
    }

    public static boolean openUri(Activity activity, Uri uri) {
        return startActivity(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean openUriString(Activity activity, String uri) {
        return uri != null && openUri(activity, Uri.parse(uri));
    }

    public static boolean openUrlInExternalBrowser(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return startActivity(activity, intent);
    }

    public static boolean openExternalLink(Context context, String url) {
        if (TextUtils.isEmpty(url) || context == null) {
            return false;
        }
        // The app's own links (the help page, tws: tools, trading settings) go to the dialog host's openUrl.
        if (TwsLinkUtil.mustBeOpenedInternally(url)) {
            return BaseClient.getInstance().getDialogSubscription().openLink(url, false, null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("BaseUIUtil", "Cannot open " + maskUrl(url), e);
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        return openExternalLink(context, url);
    }

    public static boolean openUrl(String url) {
        return openExternalLink(app.navigation.AppPlatformHolder.getApplicationHolder().getApplication(), url);
    }

    public static boolean openFile(Activity activity, Uri uri, int flags, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(flags);
        return startActivity(activity, intent);
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static String buildMarketUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static Uri getMarketLink(Context context) {
        return Uri.parse(buildMarketUrl(context.getPackageName()));
    }

    public static void copyToClipboard(Context context, CharSequence text, CharSequence label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /** Hides the query and the fragment of the url, which may carry tokens, for logs. */
    public static String maskUrl(String url) {
        if (url == null) {
            return null;
        }
        int cut = url.indexOf('?');
        int hash = url.indexOf('#');
        if (cut < 0 || (hash >= 0 && hash < cut)) {
            cut = hash;
        }
        return cut < 0 ? url : url.substring(0, cut) + "?***";
    }

    /** Replaces all but the last four characters with stars. */
    public static String maskSensitiveData(String data) {
        if (data == null || data.length() <= 4) {
            return data == null ? null : "****";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(data.substring(data.length() - 4)).toString();
    }

    /** Drops the line breaks and control characters that could forge log lines. */
    public static String sanitizeForLog(String text) {
        return text == null ? null : maskLoginTokens(text.replaceAll("[\\r\\n\\t\\p{Cntrl}]", " "));
    }

    /** The message prefixed with the thread it was logged on. */
    public static String buildTaggedMessage(Object message) {
        return "[" + Thread.currentThread().getName() + "] " + sanitizeForLog(String.valueOf(message));
    }

    public static void logClassMessage(String message, Object source) {
        Log.i(source == null ? "BaseUIUtil" : source.getClass().getSimpleName(), message);
    }

    public static boolean matchesCurrentTimezone(String timeZoneId) {
        return timeZoneId != null && TimeZone.getTimeZone(timeZoneId).getRawOffset() == TimeZone.getDefault().getRawOffset();
    }

    // ------------------------------------------------------------------ clicks and tooltips

    /** Sets the click listener, which runs only when the guard accepts the click. */
    public static void setClickIfAllowed(View view, Filter2<Object> guard, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(v -> {
                if (guard.accept(v)) {
                    listener.onClick(v);
                }
            });
        }
    }

    /**
     * Shows the text in a popup under the anchor; the popup's content is a TextView. Returns the
     * popup shown (callers such as AccountDataSection reach its text view), null when there is no
     * anchor or text.
     */
    public static PopupWindow showTooltip(View anchor, CharSequence text) {
        if (anchor == null || TextUtils.isEmpty(text)) {
            return null;
        }
        TextView content = new TextView(anchor.getContext());
        content.setText(text);
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        return popup;
    }

    public static void showInfo(Context context, CharSequence text) {
        if (context != null && !TextUtils.isEmpty(text)) {
            createDialogBuilder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public static void showSnackbar(Context context, View view, String message, boolean isSuccess, int duration) {
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, message, duration);
            // A failure message is shown in the theme's negative colour.
            if (!isSuccess) {
                snackbar.setTextColor(getThemeColor(view.getContext(), atws.app.R.attr.negative));
            }
            snackbar.show();
        } else if (context != null) {
            Toast.makeText(context, message, duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    /** A snackbar without the bottom offset that screens with a bottom bar add. */
    public static void showSnackbarNoOffset(Context context, View view, String message, boolean longDuration) {
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            snackbar.getView().setTranslationY(0);
            snackbar.show();
        } else {
            showSnackbar(context, null, message, true, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        }
    }

    // ------------------------------------------------------------------ dialogs

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    private static DialogInterfaceRunner runner(Runnable r) {
        return new DialogInterfaceRunner(r);
    }

    /** Runs the task (if any) when its dialog button is pressed. */
    private static final class DialogInterfaceRunner implements android.content.DialogInterface.OnClickListener {
        private final Runnable m_task;

        DialogInterfaceRunner(Runnable task) {
            m_task = task;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            if (m_task != null) {
                m_task.run();
            }
        }
    }

    /**
     * A message dialog with up to three buttons, as ButtonDialogState and the alert editors hand them: the positive,
     * neutral and negative button's label (0 or Integer.MAX_VALUE: no such button), each with its task.
     */
    public static android.app.Dialog createDialogCore(Context context, CharSequence message, int positiveRes, int neutralRes, int negativeRes,
                                                      Runnable onPositive, Runnable onNeutral, Runnable onNegative) {
        return createDialogCore(context, message, positiveRes, neutralRes, negativeRes, onPositive, onNeutral, onNegative, null);
    }

    /** As above, with a task for the dialog's cancel. */
    private static android.app.Dialog createDialogCore(Context context, CharSequence message, int positiveRes, int neutralRes, int negativeRes,
                                                       Runnable onPositive, Runnable onNeutral, Runnable onNegative, Runnable onCancel) {
        AlertDialog.Builder builder = createDialogBuilder(context).setMessage(message);
        if (positiveRes != 0 && positiveRes != Integer.MAX_VALUE) {
            builder.setPositiveButton(positiveRes, runner(onPositive));
        }
        if (neutralRes != 0 && neutralRes != Integer.MAX_VALUE) {
            builder.setNeutralButton(neutralRes, runner(onNeutral));
        }
        if (negativeRes != 0 && negativeRes != Integer.MAX_VALUE) {
            builder.setNegativeButton(negativeRes, runner(onNegative));
        }
        builder.setOnCancelListener(dialog -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
        return builder.create();
    }

    public static android.app.Dialog create2ButtonDialog(Context context, CharSequence message, int positiveRes, int negativeRes, Runnable onPositive, Runnable onNegative) {
        return createDialogCore(context, message, positiveRes, 0, negativeRes, onPositive, null, onNegative, onNegative);
    }

    public static android.app.Dialog createYesNoDialog(Context context, CharSequence message, int yesRes, int noRes, Runnable onYes, Runnable onNo) {
        return create2ButtonDialog(context, message, yesRes, noRes, onYes, onNo);
    }

    public static android.app.Dialog createConfirmDialog(Context context, CharSequence message, int positiveRes, String negativeText, Runnable onPositive, Runnable onNegative) {
        AlertDialog.Builder builder = createDialogBuilder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveRes, runner(onPositive));
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, runner(onNegative));
        }
        return builder.create();
    }

    public static android.app.Dialog createMessageDialog(Context context, CharSequence message, Runnable onOk) {
        return createDialogBuilder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, runner(onOk)).create();
    }

    /** An OK dialog with the message; the task runs on OK. */
    public static android.app.Dialog createDialog(Context context, CharSequence message, Runnable onOk) {
        return createDialogCore(context, message, android.R.string.ok, 0, 0, onOk, null, null);
    }

    public static android.app.Dialog createDialog(Context context, CharSequence message) {
        return createDialog(context, message, (Runnable) null);
    }

    public static android.app.Dialog createSimpleDialog(Context context, int messageRes, Runnable onOk) {
        return createDialog(context, context.getString(messageRes), onOk);
    }

    public static android.app.Dialog createDialogDefault(Context context, CharSequence message, Runnable onOk, Runnable onCancel) {
        return createDialogCore(context, message, android.R.string.ok, 0, android.R.string.cancel, onOk, null, onCancel, onCancel);
    }

    public static android.app.Dialog createOkCancelDialog(Context context, int messageRes, Runnable onOk, Runnable onCancel) {
        return createDialogDefault(context, context.getString(messageRes), onOk, onCancel);
    }

    public static android.app.Dialog createDialogWithTitleRes(Context context, int messageRes, Runnable onOk) {
        return createDialogWithTitleRes(context, messageRes, onOk, null);
    }

    public static android.app.Dialog createDialogWithTitleRes(Context context, int messageRes, Runnable onOk, Runnable onCancel) {
        return createDialogDefault(context, context.getString(messageRes), onOk, onCancel);
    }

    public static android.app.Dialog createTitledDialog(Context context, CharSequence message, int positiveRes, int negativeRes,
                                                        Runnable onPositive, Runnable onNegative, CharSequence title) {
        android.app.Dialog dialog = createDialogCore(context, message, positiveRes, 0, negativeRes, onPositive, null, onNegative, onNegative);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    /** A dialog with the message, its buttons' labels (0: no button) and tasks, in the app's dialog frame. */
    public static ActivityDialog createDialogWithDefaults(Context context, CharSequence message, int positiveRes, int negativeRes,
                                                          Runnable onPositive, Runnable onNegative) {
        ActivityDialog dialog = new ActivityDialog(context);
        dialog.setMessage(message);
        if (positiveRes != 0) {
            dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, context.getString(positiveRes), runner(onPositive));
        }
        if (negativeRes != 0) {
            dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, context.getString(negativeRes), runner(onNegative));
        }
        dialog.setOnCancelListener(d -> {
            if (onNegative != null) {
                onNegative.run();
            }
        });
        return dialog;
    }

    public static void setDimAmountFull(android.app.Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(1.0f);
        }
    }

    /** Places the popup window below the anchor, within the container, offset by the margins. */
    public static void positionPopup(Window window, View anchor, int xOffset, ViewGroup container, int yOffset) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        int maxX = container != null ? container.getWidth() - lp.width : Integer.MAX_VALUE;
        lp.x = Math.max(0, Math.min(location[0] + xOffset, maxX));
        lp.y = location[1] + anchor.getHeight() + yOffset;
        window.setAttributes(lp);
    }

    public static dialog.BaseProgressDialog createProgressDialog(Context context, int id, Intent startIntent) {
        dialog.BaseProgressDialog progress = new dialog.BaseProgressDialog(context);
        progress.setCancelable(startIntent == null);
        return progress;
    }

    // ------------------------------------------------------------------ layouts

    /** Inflates the layout into a frame; on tablets the content is centred with a limited width. */
    public static View createFrameLayout(Activity activity, int layoutRes, boolean tablet) {
        FrameLayout frame = new FrameLayout(activity);
        View content = LayoutInflater.from(activity).inflate(layoutRes, frame, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                tablet ? Math.min(getScreenShortSide(activity), dpToPx(600)) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        frame.addView(content, lp);
        return frame;
    }

    public static View createFrameLayoutWithOverlay(Activity activity, int layoutRes, boolean tablet, View overlay) {
        FrameLayout frame = (FrameLayout) createFrameLayout(activity, layoutRes, tablet);
        frame.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** Puts the view in a frame that animates layout changes. */
    public static View wrapWithLayoutTransition(Context context, View view) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutTransition(new LayoutTransition());
        frame.addView(view);
        return frame;
    }

    // ------------------------------------------------------------------ bitmaps

    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeResourceSampled(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Crops the centre of the bitmap to the width / height ratio. */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ratio <= 0) {
            return bitmap;
        }
        int targetWidth = width;
        int targetHeight = (int) Math.round(width / ratio);
        if (targetHeight > height) {
            targetHeight = height;
            targetWidth = (int) Math.round(height * ratio);
        }
        return Bitmap.createBitmap(bitmap, (width - targetWidth) / 2, (height - targetHeight) / 2, targetWidth, targetHeight);
    }

    /** Scales the logo to the view's height, keeping its ratio; the caller shows it. */
    public static Bitmap scaleLogo(Bitmap logo, android.widget.ImageView view) {
        int height = view.getHeight() > 0 ? view.getHeight() : dpToPx(24);
        int width = Math.max(1, logo.getWidth() * height / Math.max(1, logo.getHeight()));
        return Bitmap.createScaledBitmap(logo, width, height, true);
    }

    /** Scales the bitmap to the height of a line of text (20sp). */
    public static Bitmap scaleBitmapForText(Bitmap bitmap) {
        int height = spToPx(20);
        int width = Math.max(1, bitmap.getWidth() * height / Math.max(1, bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    // ------------------------------------------------------------------ market data status

    /** Value states of a quote cell (the status that colours it and picks its indicator). */
    public static final int STATE_UP = 0;
    public static final int STATE_DOWN = 1;
    public static final int STATE_INVALID = 2;
    public static final int STATE_NORMAL = 3;
    public static final int STATE_NO_DATA = 4;
    public static final int STATE_DELAYED = 5;
    public static final int STATE_FROZEN = 6;
    public static final int STATE_HALTED = 7;

    private static volatile boolean s_delayedDataSeen;

    private static int stateOfCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return STATE_NORMAL;
        }
        String c = code.trim().toLowerCase(Locale.US);
        if (c.contains("halt")) {
            return STATE_HALTED;
        }
        if (c.contains("frozen") || c.equals("z") || c.equals("f")) {
            return STATE_FROZEN;
        }
        if (c.contains("delay") || c.equals("d")) {
            return STATE_DELAYED;
        }
        if (c.equals("?") || c.equals("invalid")) {
            return STATE_INVALID;
        }
        if (isNonNumeric(c)) {
            return STATE_NORMAL;
        }
        return isNegative(c) ? STATE_DOWN : STATE_UP;
    }

    /**
     * The value state of the record for the status (a market data status code, or a value whose
     * sign is shown when highlighted).
     */
    public static int getStatusColor(control.Record record, String status, boolean highlighted) {
        if (record == null) {
            return STATE_NO_DATA;
        }
        if (record.isHalted()) {
            return STATE_HALTED;
        }
        int state = stateOfCode(status);
        if (state == STATE_DELAYED || state == STATE_FROZEN) {
            s_delayedDataSeen = true;
        }
        if ((state == STATE_UP || state == STATE_DOWN) && !highlighted) {
            return STATE_NORMAL;
        }
        return state;
    }

    /** The value state for a symbol: no data without one, invalid for an unknown combo. */
    public static int getStatusCode(String displaySymbol, String secType, String symbol, boolean combo, boolean highlighted) {
        if (TextUtils.isEmpty(displaySymbol) && TextUtils.isEmpty(symbol)) {
            return STATE_NO_DATA;
        }
        if (combo && TextUtils.isEmpty(symbol)) {
            return STATE_INVALID;
        }
        return stateOfCode(highlighted ? secType : null);
    }

    /** The value state of a position: no data without one, else the sign of its P&L when shown. */
    public static int getPortfolioStatusCode(portfolio.Position position, boolean showSign) {
        if (position == null) {
            return STATE_NO_DATA;
        }
        return showSign ? stateOfCode(position.getPnlText()) : STATE_NORMAL;
    }

    public static int getPortfolioStatusCode(portfolio.Position position, int mode) {
        return getPortfolioStatusCode(position, mode != 0);
    }

    /** True for the states of data that is not live (delayed, frozen, halted). */
    public static boolean isOrderStatusTerminal(int state) {
        return state == STATE_DELAYED || state == STATE_FROZEN || state == STATE_HALTED;
    }

    /**
     * The icon of a derivative row of a contract search result: a disabled row is not tradable,
     * option chains (option and future option types, and the option combo builder, strategy or
     * future option chain of a spread row) show the option chain icon, crypto the crypto icon; other rows show none (0).
     */
    public static int getPortfolioIconRes(app.contract3.SecType secType, app.contract3.SecurityType securityType, contract.ContractInfo contractInfo) {
        if (contractInfo != null && contractInfo.isDisabled()) {
            return atws.app.R.drawable.ic_not_tradable;
        }
        if (app.contract3.SecType.isOption(secType) || secType == app.contract3.SecType.FUTURES_OPTIONS
                || (app.contract3.SecType.isBag(secType) && (securityType == app.contract3.SecurityType.DEFAULT || securityType == app.contract3.SecurityType.SECONDARY))) {
            return atws.app.R.drawable.icon_opchain;
        }
        if (app.contract3.SecType.isCrypto(secType)) {
            return atws.app.R.drawable.ic_crypto;
        }
        return 0;
    }

    /** The indicator icon of the state; 0 when the state shows none. */
    public static int getIconResForType(int state) {
        switch (state) {
            case STATE_DELAYED:
                return app.ids.DrawableIds.md_delayed;
            case STATE_FROZEN:
                return app.ids.DrawableIds.frozen;
            case STATE_HALTED:
                return app.ids.DrawableIds.halted;
            default:
                return 0;
        }
    }

    public static int getStatusLabelRes(int state) {
        switch (state) {
            case STATE_DELAYED:
                return atws.app.R.string.DELAYED;
            case STATE_FROZEN:
                return atws.app.R.string.FROZEN;
            case STATE_HALTED:
                return atws.app.R.string.HALTED;
            default:
                return atws.app.R.string.REALTIME;
        }
    }

    /** The label of a not-live state (its first letter when compact); empty for live data. */
    public static String getStatusLabel(int state, boolean compact) {
        if (!isOrderStatusTerminal(state)) {
            return "";
        }
        String label = app.resources.AndroidResources.getString(getStatusLabelRes(state));
        return compact && label.length() > 0 ? label.substring(0, 1) : label;
    }

    /** The colour of the value state; the default colour for states without their own. */
    public static int getPriceColor(int state, int defaultColor, boolean colorFromRow, Context context) {
        if (!colorFromRow) {
            return defaultColor;
        }
        switch (state) {
            case STATE_UP:
                return getThemeColor(context, atws.app.R.attr.positive);
            case STATE_DOWN:
                return getThemeColor(context, atws.app.R.attr.negative);
            case STATE_FROZEN:
                return getThemeColor(context, atws.app.R.attr.frozen_fg);
            case STATE_HALTED:
                return getThemeColor(context, atws.app.R.attr.halted_fg);
            default:
                return defaultColor;
        }
    }

    /** The background of the value state; the default colour for states without their own. */
    public static int getDebitColor(int state, int defaultColor, boolean colorFromRow, Context context) {
        if (!colorFromRow) {
            return defaultColor;
        }
        switch (state) {
            case STATE_DELAYED:
                return getThemeColor(context, atws.app.R.attr.delayed_bg);
            case STATE_HALTED:
                return getThemeColor(context, atws.app.R.attr.halted_bg);
            default:
                return defaultColor;
        }
    }

    private static Context appContext() {
        return app.navigation.AppPlatformHolder.getApplicationHolder().getApplication();
    }

    /** The colour of the record's value for the status (see getStatusColor). */
    public static int getPriceColor(control.Record record, String status, boolean highlighted) {
        Context context = appContext();
        return getPriceColor(getStatusColor(record, status, true), getThemeColor(context, android.R.attr.textColorPrimary), true, context);
    }

    /** Positive / negative colour of the value's sign; the default colour otherwise. */
    public static int getSignColor(CharSequence value, int defaultColor) {
        if (isNegative(value)) {
            return getThemeColor(appContext(), atws.app.R.attr.negative);
        }
        if (isPositive(value)) {
            return getThemeColor(appContext(), atws.app.R.attr.positive);
        }
        return defaultColor;
    }

    /** Shows the price in the colour of its market data availability, fitted to the width. */
    public static void setTextWithColor(String availability, String text, TextView view, int width) {
        int state = stateOfCode(availability);
        view.setTextColor(getPriceColor(state, view.getCurrentTextColor(), true, view.getContext()));
        setTextAutoScaled(view, text, width);
    }

    /**
     * Called before a table binds its rows again: the delayed-data mark is cleared, so that the
     * rows of the refresh set it again when they show delayed (or frozen) data.
     */
    public static void beforeTableRefresh() {
        s_delayedDataSeen = false;
    }

    /** Whether a record of this session showed delayed (or frozen) market data. */
    public static boolean hasDelayedData() {
        if (!isSessionActive()) {
            s_delayedDataSeen = false;
        }
        return s_delayedDataSeen;
    }

    /** A note that the shown data is delayed, for a description that holds a delayed exchange. */
    public static CharSequence getDelayedText(Context context, app.contract3.ContractDescription2 description) {
        if (description == null || TextUtils.isEmpty(description.getExchange())) {
            return "";
        }
        return context.getString(atws.app.R.string.DELAYED) + " " + description.getExchange();
    }

    // ------------------------------------------------------------------ record and order texts

    public static String getLabelForSide(char side) {
        switch (side) {
            case 'B':
                return app.resources.AndroidResources.getString(atws.app.R.string.BUY);
            case 'S':
                return app.resources.AndroidResources.getString(atws.app.R.string.SELL);
            default:
                return String.valueOf(side);
        }
    }

    /** Styled parts of a row's description: the title bold, the rest in the secondary colour. */
    public static CharSequence buildStyledText(Context context, app.contract3.SecType secType, String title, String detail, String suffix) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(title)) {
            sb.append(title);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int start = sb.length();
        for (String part : new String[]{secType == null ? null : secType.getDisplayName(), detail, suffix}) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        if (sb.length() > start) {
            sb.setSpan(new ForegroundColorSpan(getThemeColor(context, android.R.attr.textColorSecondary)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return applyBidi(sb);
    }

    /** "BUY 100" for the order. */
    public static CharSequence getOrderText(Context context, orders.OrderRecord order) {
        Character side = order.getSide();
        Number size = order.getSize();
        String text = (side == null ? "" : getLabelForSide(side)) + (size == null ? "" : " " + size);
        return applyBidi(text.trim());
    }

    /** "BUY 100 SYMBOL" for the trade. */
    public static CharSequence getPositionDisplayText(Context context, trade.Trade trade) {
        StringBuilder sb = new StringBuilder();
        if (trade.getSide() != null) {
            sb.append(getLabelForSide(trade.getSide()));
        }
        if (trade.getQuantity() != null) {
            appendSeparator(sb, " ").append(new DecimalFormat("#,##0.####").format(trade.getQuantity()));
        }
        if (!TextUtils.isEmpty(trade.getSymbol())) {
            appendSeparator(sb, " ").append(trade.getSymbol());
        }
        return applyBidi(sb.toString());
    }

    public static CharSequence getPortfolioText(Context context, portfolio.Position position) {
        return buildStyledText(context, null, position.getResolvedSymbol(), position.getQuantityText(), position.getExpiry());
    }

    public static CharSequence getRecordDisplayText(Context context, control.Record record) {
        return buildStyledText(context, null, record.getSymbol(), null, null);
    }

    /** The record's symbol in the accent colour. */
    public static CharSequence getRecordTextWithColor(Context context, control.Record record) {
        return applyColor(getThemeColor(context, android.R.attr.colorAccent), record.getSymbol() == null ? "" : record.getSymbol());
    }

    public static CharSequence recordSubtitle(Context context, control.Record record) {
        return buildStyledText(context, null, null, record.getListingExchange(), record.getCurrency());
    }

    public static CharSequence instrumentSubtitle(Context context, app.contract3.ContractDescription2 description) {
        return buildStyledText(context, null, null, description.getExchange(), description.getDetail());
    }

    public static String getPortfolioDescription(app.contract3.ContractDescription2 description) {
        if (description == null) {
            return "";
        }
        return TextUtils.isEmpty(description.getDescription()) ? description.getSymbol() : description.getDescription();
    }

    /** The description, with the sec type appended for types whose description does not name it. */
    public static String getMappedDescription(String description, String secTypeCode) {
        app.contract3.SecType secType = app.contract3.SecType.fromCode(secTypeCode);
        if (secType == null || secType.isStockType() || TextUtils.isEmpty(secType.getDisplayName())) {
            return description;
        }
        return TextUtils.isEmpty(description) ? secType.getDisplayName() : description + " " + secType.getDisplayName();
    }

    public static String getMappedDescription(String description, app.contract3.SecType secType) {
        return getMappedDescription(description, secType == null ? null : secType.getCode());
    }

    /** The exchange and time of a snapshot quote, or hides them when there are none. */
    public static void updateSnapshotExchanges(Activity activity, TextView exchangeView, TextView timeView, control.Record record) {
        String exchange = record == null ? null : record.getListingExchange();
        setTextOrHide(exchangeView, exchange);
        setTextOrHide(timeView, record == null ? null : record.getSnapshotFlag());
    }

    /** Two lines of extra text: the record's description and its listing exchange. */
    public static void setLinkedText(Activity activity, TextView first, TextView second, control.Record record) {
        setTextOrHide(first, record.getContractDescription());
        setTextOrHide(second, record.getListingExchange());
    }

    public static CharSequence conidExchangeTitle(Bundle args) {
        if (args == null) {
            return "";
        }
        String conidEx = args.getString("atws.activity.conidExchange");
        return conidEx == null ? "" : applyBidi(conidEx);
    }

    public static String getSecurityFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String security = intent.getStringExtra("atws.activity.symbol");
        return security != null ? security : intent.getStringExtra("atws.activity.conidExchange");
    }

    // ------------------------------------------------------------------ help and links

    public static void setLinkText(View view, String faqTag) {
        if (view != null) {
            setClickIfAllowed(view, clickPredicate, v -> LinksUtils.openFaqPage(faqTag, null));
        }
    }

    public static void setLinkTextWithIcon(View view, String faqTag, int titleRes) {
        if (view != null) {
            setClickIfAllowed(view, clickPredicate, v -> LinksUtils.openFaqPageWithIcon(faqTag, titleRes));
        }
    }

    public static void setLinkWithIcon(View view, String faqTag, String title, boolean transparent) {
        if (view != null) {
            setClickIfAllowed(view, clickPredicate, v -> LinksUtils.openFaqPageInternal(faqTag, title, transparent));
        }
    }

    public static void setupHelpButton(View view, String faqTag, int titleRes) {
        setVisible(view, view != null && !TextUtils.isEmpty(faqTag));
        setLinkTextWithIcon(view, faqTag, titleRes);
    }

    /** Shows the FAQ icon when available and opens the FAQ on click. */
    public static void setupFaqIcon(View view, Filter2<Object> available, View.OnClickListener onClick) {
        if (view != null) {
            boolean show = available.accept(view);
            setVisible(view, show);
            if (show) {
                setClickIfAllowed(view, clickPredicate, onClick);
            }
        }
    }

    /** Makes the links in the text view clickable when it holds any. */
    public static void setUrlIfNeeded(TextView view, String url) {
        if (view == null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            view.setText(fromHtml("<a href=\"" + url + "\">" + view.getText() + "</a>"));
        }
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Opens the url in the app's web page, with the title. */
    public static void canTradeSymbol(String url, String title) {
        Activity activity = app.navigation.AppPlatformHolder.getCurrentActivity();
        if (activity != null) {
            activity.startActivity(LinksUtils.createWebAppIntent(activity, url, title, null, null));
        } else {
            Log.e("BaseUIUtil", "No activity to open " + maskUrl(url));
        }
    }

    /** Opens the app's own (tws://) link in the web page, with the display rules. */
    public static void checkSymbolTradable(String url, List<String> displayRules) {
        Activity activity = app.navigation.AppPlatformHolder.getCurrentActivity();
        if (activity != null) {
            activity.startActivity(LinksUtils.createWebAppIntent(activity, url, null, displayRules, null));
        } else {
            Log.e("BaseUIUtil", "No activity to open " + maskUrl(url));
        }
    }

    /** Web links open in the app's web page with the context's title and rules; others go to the system. */
    public static void openLinkOrSso(Activity activity, String url, MobileTool.ToolContext context) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            activity.startActivity(LinksUtils.createWebAppIntent(activity, url,
                    context == null ? null : context.getTitle(), context == null ? null : context.getDisplayRules(), null));
        } else {
            openUriString(activity, url);
        }
    }

    /** Switches the shown activity to its home page, when it is one that navigates there. */
    public static void sendHomepageSwitch() {
        Activity activity = AppPlatformHolder.getCurrentActivity();
        if (activity instanceof IHomePageNavigationActivity) {
            ((IHomePageNavigationActivity) activity).switchFragmentToHomePage();
        }
    }

    public static void sendSupportEmail(Activity activity, String address, String subject, String text, Uri attachment) {
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:"));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(activity, intent);
    }

    // ------------------------------------------------------------------ app state

    public static String getAppDisplayName() {
        Context context = appContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAppVersionCode() {
        Context context = appContext();
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isAmazonBuild() {
        return "amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    public static boolean isSessionActive() {
        control.Control ctl = control.Control.getInstance();
        return ctl != null && ctl.isLoggedIn();
    }

    /** Phones stay in portrait; tablets may rotate. */
    public static void lockPortrait(Activity activity) {
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // ------------------------------------------------------------------ watermark

    /** Shows the paper trading watermark on paper accounts only. */
    public static void updateVisibilityText(TextView watermark) {
        if (watermark != null) {
            setVisible(watermark, atws.shared.persistent.PersistentSettings.instance != null && atws.shared.persistent.PersistentSettings.instance.isPaperTrading());
        }
    }

    /** Updates the watermark and lets it take no touches, so the content below stays usable. */
    public static void finishUpVisibilityTextWatermark(TextView watermark) {
        updateVisibilityText(watermark);
        if (watermark != null) {
            watermark.setClickable(false);
            watermark.setFocusable(false);
        }
    }

    // ------------------------------------------------------------------ more dialogs

    /** Asks to confirm the task; the task runs on Yes. */
    public static android.app.Dialog createDialogRunnable(Runnable task, Activity activity) {
        return createYesNoDialog(activity, activity.getString(atws.app.R.string.CONFIRM), atws.app.R.string.YES, atws.app.R.string.NO, task, null);
    }

    /** A managed dialog (by id) with the message of the value; the cancel button only when cancelable. */
    public static android.app.Dialog createCancelableDialog(Activity activity, int dialogId, utils.FlaggedValue message, Runnable onConfirm, Runnable onCancel) {
        AlertDialog.Builder builder = createDialogBuilder(activity).setMessage(message.getName())
                .setPositiveButton(atws.app.R.string.OK, runner(onConfirm))
                .setCancelable(onCancel != null);
        if (onCancel != null) {
            builder.setNegativeButton(atws.app.R.string.CANCEL, runner(onCancel));
            builder.setOnCancelListener(d -> onCancel.run());
        }
        android.app.Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> activity.removeDialog(dialogId));
        return dialog;
    }

    /** A managed error dialog (by id): the value's name is the message, its value the details. */
    public static android.app.Dialog createErrorDialog(Activity activity, int dialogId, utils.FlaggedValue error) {
        String message = TextUtils.isEmpty(error.getValue()) ? error.getName() : error.getName() + "\n\n" + error.getValue();
        android.app.Dialog dialog = createDialogBuilder(activity).setMessage(message)
                .setPositiveButton(atws.app.R.string.OK, null)
                .setCancelable(error.isFlag()).create();
        dialog.setOnDismissListener(d -> activity.removeDialog(dialogId));
        return dialog;
    }

    /** Asks to confirm the task for the account; the task runs on Yes. */
    public static android.app.Dialog createAccountDialog(Runnable task, Activity activity, Object account) {
        String message = activity.getString(atws.app.R.string.CANCEL_ALL_ORDERS) + (account == null ? "" : " (" + account + ")");
        return createYesNoDialog(activity, message, atws.app.R.string.YES, atws.app.R.string.NO, task, null);
    }

    public static android.app.Dialog createHelpDialog(Activity activity) {
        return createDialogBuilder(activity).setTitle(atws.app.R.string.HELP).setPositiveButton(atws.app.R.string.CLOSE, null).create();
    }

    /** Tells that the log upload failed; offers to exit when the app cannot go on. */
    public static android.app.Dialog createLogDialogBuilder(Activity activity, boolean canContinue) {
        AlertDialog.Builder builder = createDialogBuilder(activity).setMessage(atws.app.R.string.LOG_UPLOAD_FAILED);
        if (canContinue) {
            builder.setPositiveButton(atws.app.R.string.CONTINUE, null);
        } else {
            builder.setPositiveButton(atws.app.R.string.EXIT, (d, w) -> activity.finish());
        }
        return builder.create();
    }

    public static android.app.Dialog createLogDialog(Activity activity) {
        return createLogDialogBuilder(activity, true);
    }
    // ------------------------------------------------------------------ more names and texts

    private static final java.util.Set<String> s_sensitiveTokens = new java.util.concurrent.CopyOnWriteArraySet<>();

    /** Registers a login token (a user name) that logs must not show. */
    public static void addLoginToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            s_sensitiveTokens.add(token);
        }
    }

    /** The text with the registered login tokens masked. */
    public static String maskLoginTokens(String text) {
        String result = text;
        if (result != null) {
            for (String token : s_sensitiveTokens) {
                result = result.replace(token, maskSensitiveData(token));
            }
        }
        return result;
    }

    /** The app's own logo. */
    public static int getIconRes(Context context) {
        return app.ids.DrawableIds.MOBILE_APP_LOGO;
    }

    private static boolean isConidEx(String text) {
        return text != null && text.matches("\\d+(@\\w+)?");
    }

    /**
     * A contract's display name: the symbol (unless a contract id was given instead) and the
     * non-empty detail parts; the contract id when there is nothing else.
     */
    public static String composeDisplayName(String symbolOrConid, app.contract3.SecType secType, String part1, String part2,
                                            String part3, String part4, Object flag) {
        StringBuilder sb = new StringBuilder();
        if (!isConidEx(symbolOrConid) && !TextUtils.isEmpty(symbolOrConid)) {
            sb.append(symbolOrConid);
        }
        for (String part : new String[]{part1, part2, part3, part4}) {
            if (!TextUtils.isEmpty(part)) {
                appendSeparator(sb, " ").append(part);
            }
        }
        if (sb.length() == 0 && secType != null) {
            sb.append(secType.getDisplayName());
        }
        return sb.length() > 0 ? sb.toString() : symbolOrConid;
    }

    /** The sec type and the exchange (with the listing exchange when it differs). */
    public static CharSequence getFormattedText(Context context, app.contract3.SecType secType, Object contract, String exchange, String listingExchange) {
        String exchanges = exchange;
        if (!TextUtils.isEmpty(listingExchange) && !listingExchange.equals(exchange)) {
            exchanges = TextUtils.isEmpty(exchange) ? listingExchange : exchange + " (" + listingExchange + ")";
        }
        return buildStyledText(context, secType, null, exchanges, null);
    }
}
