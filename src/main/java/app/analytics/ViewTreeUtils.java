/*
 * Turns a touch into a readable path. collectTouchPath finds the deepest shown view under the raw
 * screen point, below the content frame. collectViewPath then walks parents back up to that frame,
 * describing each view and gathering tracking tags. setViewTag and setDialogTag store those tags
 * under ColumnIds.trackingTag, the same key the walk reads.
 */
package app.analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ids.ViewIds;
import app.ids.ColumnIds;
import app.text.CommonUtils2;

/**
 * Utility for navigating the UI view tree to describe touched views and build
 * a hierarchical path description.
 */
public class ViewTreeUtils {

    public static String describeClass(Object obj) {
        return obj != null ? obj.getClass().getSimpleName() : "null";
    }

    public static void setViewTag(View view, String tag) {
        // A keyed tag leaves the view's plain getTag value untouched.
        view.setTag(ColumnIds.trackingTag, tag);
    }

    public static void setDialogTag(Dialog dialog, String tag) {
        dialog.getWindow().getDecorView().getRootView().setTag(ColumnIds.trackingTag, tag);
    }

    /**
     * Views with these ids are never returned as a hit, though findTouchedView still searches
     * inside them.
     */
    public static boolean isIgnoredView(View view) {
        int id = view.getId();
        return id == ViewIds.ignoredRoot || id == ViewIds.ignoredContainer || id == ViewIds.ignoredOverlay;
    }

    /**
     * Coordinates are screen pixels and a hidden view never matches; right and bottom edges are
     * exclusive, so a 100x50 view at (10, 20) covers x 10 to 109 and y 20 to 69.
     */
    public static boolean isPointInView(View view, int x, int y) {
        if (!view.isShown()) {
            return false;
        }
        int[] iArr = new int[2];
        view.getLocationOnScreen(iArr);
        return new Rect(iArr[0], iArr[1], iArr[0] + view.getWidth(), iArr[1] + view.getHeight()).contains(x, y);
    }

    /**
     * Searches children last to first, since later children draw on top, and returns the deepest
     * hit. A hit group with no hit inside is returned itself unless ignored, and null means
     * nothing lies under the point. Past depth 50 it returns null, and a group with over 2000
     * children is returned whole without searching.
     */
    public static View findTouchedView(ViewGroup viewGroup, int x, int y, int depth) {
        if (depth > 50) {
            return null;
        }
        int childCount = viewGroup.getChildCount();
        if (childCount > 2000) {
            return viewGroup;
        }
        for (int i = childCount - 1; i >= 0; i--) {
            View childAt = viewGroup.getChildAt(i);
            if (isPointInView(childAt, x, y)) {
                if (childAt instanceof ViewGroup) {
                    View findTouchedView = findTouchedView((ViewGroup) childAt, x, y, depth + 1);
                    if (findTouchedView != null) {
                        return findTouchedView;
                    }
                    if (!isIgnoredView(childAt)) {
                        return childAt;
                    }
                } else if (!isIgnoredView(childAt)) {
                    return childAt;
                }
            }
        }
        return null;
    }

    /**
     * Starts from the message, or empty text when it is null, then appends at most the first 50
     * frames, each on a new line after " at ".
     */
    public static String formatStackTrace(Throwable th) {
        StackTraceElement[] stackTrace = th.getStackTrace();
        StringBuilder sb = new StringBuilder(CommonUtils2.nullToEmpty(th.getMessage()));
        for (int i = 0; i < stackTrace.length && i < 50; i++) {
            sb.append("\n at " + stackTrace[i]);
        }
        return sb.toString();
    }

    public static String describeView(View view, String fragmentTag) {
        StringBuilder sb = new StringBuilder();
        int id = view.getId();
        // The fragment tag is added only when isNotEmpty passes it, then separated by "|".
        if (CommonUtils2.isNotEmpty(fragmentTag)) {
            sb.append(fragmentTag).append("|");
        }
        sb.append(describeClass(view));
        if (id != -1) {
            Resources resources = view.getContext().getResources();
            // Only positive ids with a nonzero top byte are looked up, which leaves out ids from
            // View.generateViewId. An unknown name is simply omitted, so results look like
            // "Button" or "MyFragment|Button|submit".
            if (id > 0 && (id >>> 24) != 0 && resources != null) {
                try {
                    String resourceEntryName = resources.getResourceEntryName(id);
                    sb.append("|").append(resourceEntryName);
                } catch (Resources.NotFoundException e) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * A fragment's id is its container view id, so the view holding a fragment gets the fragment's
     * class name as a prefix; when two fragments share a container, the later one wins. The stop
     * view itself is not described and a null start gives an empty list. Tags are added leaf
     * first, while descriptions are reversed to root first.
     */
    public static ArrayList<String> collectViewPath(Activity activity, ViewGroup viewGroup, View view, List<String> list) {
        Map<Integer, String> map;
        if (!(activity instanceof FragmentActivity)) {
            map = null;
        } else {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments.isEmpty()) {
                map = null;
            } else {
                Map<Integer, String> hashMap = new HashMap<>();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        hashMap.put(fragment.getId(), describeClass(fragment));
                    }
                }
                map = hashMap;
            }
        }
        ArrayList<String> arrayList2 = new ArrayList<>();
        while (view != null && view != viewGroup) {
            // -1 is View.NO_ID, so views without an id skip the fragment lookup.
            arrayList2.add(describeView(view, (map == null || view.getId() == -1) ? null : map.get(Integer.valueOf(view.getId()))));
            Object tag = view.getTag(ColumnIds.trackingTag);
            if (tag != null) {
                list.add(tag.toString());
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        Collections.reverse(arrayList2);
        return arrayList2;
    }

    public static ArrayList<String> collectTouchPath(Activity activity, Window window, MotionEvent motionEvent, List<String> tags) {
        ViewGroup viewGroup = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        // Raw event coordinates are screen based, matching getLocationOnScreen in isPointInView.
        return collectViewPath(activity, viewGroup, findTouchedView(viewGroup, (int) motionEvent.getRawX(), (int) motionEvent.getRawY(), 1), tags);
    }
}
