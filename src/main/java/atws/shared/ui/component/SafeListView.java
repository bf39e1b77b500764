/*
 * A ListView that skips laying out its children, logging a warning instead, when a fragment has
 * been set and that fragment's getActivityIfSafe returns null; with no fragment set, or with an
 * activity returned, it lays out as usual.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import atws.activity.base.SharedBaseFragment;

import utils.CommonUtils2;

public class SafeListView extends ListView {
	public SharedBaseFragment fragment;
	
	public SafeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(SharedBaseFragment f) {
		fragment = f;
	}

	@Override
	public void layoutChildren() {
		if (fragment != null && fragment.getActivityIfSafe() == null) {
			CommonUtils2.logWarning(String.format("SafeListView.layoutChildren blocked, \"%s\" is NOT already safe", fragment));
		} else {
			super.layoutChildren();
		}
	}
}
