/*
 * A dialog anchored to the bottom of the screen that lists the second-factor auth methods read
 * from the opening Bundle, plus a custom entry when the session allows it. Tapping a row calls
 * onCustomSelected for the AuthToken.EMPTY entry, or onMethodSelected with the token for any other
 * row, and then dismisses. Cancelling calls onCancel. The listener also supplies the context the
 * dialog is built with.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.app.ActivityDialog;

import auth.AuthToken;

import java.util.ArrayList;
import java.util.List;

import app.navigation.AppPlatformHolder;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.StyleRes;
import app.ids.ViewIds;

import app.resources.AndroidResources;

import utils.StringUtils;

import utils.CommonUtils2;

public class SelectAuthDialog extends ActivityDialog {
    public final AuthMethodAdapter adapter;
    public final SelectAuthListener listener;

    /**
     * Exactly one of the three callbacks fires per closing: a method choice, the custom entry, or
     * a cancel.
     */
    public interface SelectAuthListener {
        Context context();

        void onCancel();

        void onCustomSelected();

        void onMethodSelected(AuthToken authToken);
    }

    /**
     * state must hold the factor list under "atws.auth.second_factor.list". Without it, copying
     * the list throws a NullPointerException.
     */
    public SelectAuthDialog(SelectAuthListener selectAuthListenerParam, Bundle state) {
        super(selectAuthListenerParam.context());
        this.listener = selectAuthListenerParam;
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(LayoutIds2.select_auth_dialog, null);
        setView(view);
        View title = layoutInflater.inflate(LayoutIds2.select_auth_header, null);
        setCustomTitle(title);
        ((TextView) title.findViewById(ViewIds.dialog_title)).setText(StringIds.select_auth_title);
        ((TextView) title.findViewById(ViewIds.dialog_subtitle)).setText(StringIds.select_auth_subtitle);
        List<AuthToken> factors = (List) state.getSerializable("atws.auth.second_factor.list");
        CommonUtils2.logMessage("SelectAuthDialog openeing with:" + factors);
        // The list is copied, so adding the custom entry leaves the list from the Bundle
        // unchanged.
        List<AuthToken> sources = new ArrayList<>(factors);
        if (AppPlatformHolder.getSessionController().isCustomAllowed()) {
            // AuthToken.EMPTY marks the custom entry, which is always placed last.
            sources.add(AuthToken.EMPTY);
        }

        this.adapter = new AuthMethodAdapter(layoutInflater, sources);
        ListView listView = (ListView) view.findViewById(ViewIds.auth_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AuthToken item = SelectAuthDialog.this.adapter.getItem(position);
                // The custom entry is recognised by equality with AuthToken.EMPTY, not by its
                // position.
                if (StringUtils.objectsEqual(item, AuthToken.EMPTY)) {
                    SelectAuthDialog.this.listener.onCustomSelected();
                    // The dismiss comes after the callback. A dismiss does not fire the cancel
                    // listener, so onCancel is not also reported.
                    SelectAuthDialog.this.dismiss();
                } else {
                    SelectAuthDialog.this.listener.onMethodSelected(item);
                    SelectAuthDialog.this.dismiss();
                }
            }
        });
        // Removes the row dividers.
        listView.setDivider(null);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SelectAuthDialog.this.listener.onCancel();
            }
        });
    }

    /**
     * Copies the current window attributes, then sets bottom-centre gravity and the bottom
     * animation. This happens before super.show, so the first appearance already uses them.
     */
    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams paramsNew = new WindowManager.LayoutParams();
        paramsNew.copyFrom(window.getAttributes());
        paramsNew.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        paramsNew.windowAnimations = StyleRes.bottom_dialog_animation;
        window.setAttributes(paramsNew);
        super.show();
    }

    public static class AuthMethodAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        public final List<AuthToken> items;

        public AuthMethodAdapter(LayoutInflater inflater, List<AuthToken> methods) {
            this.items = methods;
            this.inflater = inflater;
        }

        @Override
        public AuthToken getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when one is given, and inflates a new one only otherwise.
            if (convertView == null) {
                view = this.inflater.inflate(LayoutIds2.select_auth_item, parent, false);
            }
            TextView textView = (TextView) view.findViewById(ViewIds.auth_label);
            ImageView imageView = (ImageView) view.findViewById(ViewIds.auth_icon);
            AuthToken item = getItem(position);
            // The custom entry gets a fixed label and icon. Every other token shows its display
            // name with the standard icon.
            boolean custom = StringUtils.objectsEqual(item, AuthToken.EMPTY);
            String label = custom ? AndroidResources.getString(StringIds.custom_auth_method) : item.getDisplayName();
            textView.setText(label);
            imageView.setImageResource(custom ? DrawableIds.custom_auth_icon : DrawableIds.auth_method_icon);
            return view;
        }
    }
}
