/*
 * A compound editor that joins an EditText, two arrow views and a popup ListView, all bound to one
 * Adapter that maps text to positions and positions back to text. Typed text is turned into a
 * position by applySelection when focus is lost, on an editor action, before an arrow step, when
 * the popup opens and in getSelection. Arrow clicks move selectedPosition by one within the
 * adapter's range, and popup row clicks select through the row's formatted text. selectedPosition
 * and currentText hold the shared selection state, and DataObserver keeps them valid when the
 * adapter changes. setAdapter must run first, because the selection methods only log a warning
 * while no adapter is set.
 */
package atws.shared.ui.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import atws.shared.ui.ClickUpdater;
import atws.shared.ui.ExpandedTouchDelegate;

import app.ids.AttrIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StyleableIds;
import app.ids.ViewIds;

import utils.CommonUtils2;

/**
 * This highly specialized editor combines EditText with a Spinner-like
 * popup which is shown on click, and with left/right arrow buttons
 * that step through the items.
 * It also provides onItemSelected callback when either popup item
 * or left/right buttons have been pressed. When text is not suggested
 * by the adapter (Adapter.getPosition() returned -1) then no item
 * selected event is dispatched.
 */
public class TwsSpinnerEditor<T extends TwsSpinnerEditor.Adapter> extends ViewGroup {
    /**
     * Scratch bounds for onLayout. It starts as the area inside the padding, and layoutSideView
     * shrinks it as each visible arrow is placed, so the EditText gets what is left.
     */
    public final Rect mLayoutBounds = new Rect();
    /**
     * Registered on the current adapter in setAdapter and unregistered from the previous one when
     * the adapter is replaced.
     */
    public final DataSetObserver dataObserver = new DataObserver();
    /**
     * Reused rect: this view's hit rect in parent coordinates, stretched to the parent's edges on
     * the sides chosen by touchDelegateSides.
     */
    public final Rect touchArea = new Rect();
    /**
     * When true, text the adapter cannot map stays in the editor and goes to onUnknownText; when
     * false, the text of the last selected item is put back.
     */
    public boolean allowUnknownText;
    public PopupWindow popupWindow;
    public EditText editText;
    public View previousButton;
    public View nextButton;
    public ListView listView;
    public InputMethodManager imm;
    /**
     * Visible display frame, captured on the first performClick and reused after that;
     * hideKeyboardAndShowPopup may push its bottom down to the display height.
     */
    public Rect popupBounds;
    public DisplayMetrics displayMetrics;
    public T adapter;
    public OnItemSelectedListener mItemSelectedListener;
    /**
     * MATCH_PARENT, WRAP_CONTENT or a pixel width, read from the style with MATCH_PARENT as the
     * default.
     */
    public int dropDownWidth;
    /**
     * -1 when not styled, so the Math.max in showPopup then leaves the computed width unchanged.
     */
    public int minDropDownWidth;
    /**
     * -1 means nothing is selected, and getSelection then returns null.
     */
    public int selectedPosition = -1;
    /**
     * Bit flags for the sides to extend: 1 top, 2 bottom, 4 left, 8 right, as tested in
     * updateTouchDelegate.
     */
    public int touchDelegateSides;
    /**
     * Formatted text of the last accepted selection; applySelection compares against it to decide
     * whether the selection really changed.
     */
    public CharSequence currentText;

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, AttrIds.spinnerEditorStyle);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, LayoutIds2.spinner_editor_popup, ViewIds.spinner_editor_list);
    }

    /**
     * Inflates the popup layout without a parent, finds its ListView by id and hands both to
     * initViews, which builds the popup around them.
     */
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyle, int layoutResID, int listViewResID) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutResID, null);
        ListView lv = (ListView) v.findViewById(listViewResID);
        initViews(context, attrs, defStyle, v, lv);
    }

    /**
     * Every public addView overload throws. The only children are the three added through
     * super.addView in initViews, and onLayout relies on exactly those three.
     */
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    /**
     * Hook for subclasses. It runs once at the end of initViews, after the children exist and the
     * popup content is set; the default does nothing.
     */
    public void onViewsInitialized(Context context, AttributeSet attrs, int defStyle, View popup, ListView lv) {
    }

    /**
     * Hook that applySelection calls when the adapter cannot map the text, allowUnknownText is
     * true and listeners are being fired.
     */
    public void onUnknownText(CharSequence text) {
    }

    /**
     * Hook that showPopup calls after the popup width and height are set and just before the popup
     * is shown.
     */
    public void onPopupShown() {
    }

    @SuppressLint("NewApi")
    public final void initViews(Context context, AttributeSet attrs, int defStyle, View popup, ListView lv) {
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        TypedArray a;
        // The styled attributes are recycled in the finally block, so they are released even if
        // reading them throws.
        a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.TwsSpinnerEditor,
                defStyle, 0);
        boolean showArrows = true;
        try {
            listView = lv;
            listView.setClickable(true);
            listView.setOnItemClickListener(new ItemClickListener());

            popupWindow = new PopupWindow(context, attrs, defStyle);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popup);

            showArrows = a.getBoolean(StyleableIds.TwsSpinnerEditor_showArrows,
                    showArrows);
            dropDownWidth = a.getLayoutDimension(StyleableIds.TwsSpinnerEditor_dropDownWidth,
                    LayoutParams.MATCH_PARENT);
            minDropDownWidth = a.getDimensionPixelSize(
                    StyleableIds.TwsSpinnerEditor_minDropDownWidth, -1);
            touchDelegateSides = a.getInt(StyleableIds.TwsSpinnerEditor_touchDelegateSides,
                    0);
            // In RTL layouts a value of exactly 4 (left) becomes 8 (right), and 8 becomes 4.
            // Combined values such as 12 or 5 are left unchanged.
            if ((getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)) {
                // swap left (4) and right (8) sides
                if (touchDelegateSides == 4) {
                    touchDelegateSides = 8;
                } else if (touchDelegateSides == 8) {
                    touchDelegateSides = 4;
                }
            }
        } finally {
            a.recycle();
        }

        // The EditText is styled from this view's attrs. It has no id and saves no state of its
        // own; its text is saved through SavedState in onSaveInstanceState instead.
        editText = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        editText.setId(View.NO_ID);
        editText.setSaveEnabled(false);
        editText.setBackground(null);
        editText.setOnEditorActionListener(new EditorActionListener());
        editText.setOnFocusChangeListener(new FocusChangeListener());
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        // Selecting all on focus lets typed input replace the shown value.
        editText.setSelectAllOnFocus(true);
        final LayoutParams editLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(editLP);
        editText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        editText.setTextDirection(TEXT_DIRECTION_ANY_RTL);

        int arrowWidth = getResources().getDimensionPixelSize(
                ResourceIds.spinner_editor_arrow_width);
        previousButton = new View(context);
        previousButton.setBackgroundResource(DrawableIds.spinner_editor_previous);
        // Direction -1 steps the selection toward lower positions.
        previousButton.setOnClickListener(new ArrowClickListener(-1));
        previousButton.setOnTouchListener(new ClickUpdater());
        LayoutParams prevLP = new LayoutParams(arrowWidth, LayoutParams.MATCH_PARENT);
        previousButton.setLayoutParams(prevLP);

        nextButton = new Button(context);
        nextButton.setBackgroundResource(DrawableIds.spinner_editor_next);
        // Direction +1 steps the selection toward higher positions.
        nextButton.setOnClickListener(new ArrowClickListener(1));
        nextButton.setOnTouchListener(new ClickUpdater());
        LayoutParams nextLP = new LayoutParams(arrowWidth, LayoutParams.MATCH_PARENT);
        nextButton.setLayoutParams(nextLP);

        // GONE arrows are skipped by layoutSideView, so the EditText then takes the full width.
        if (!showArrows) {
            previousButton.setVisibility(GONE);
            nextButton.setVisibility(GONE);
        }
        // super.addView is used here because this class's own addView overloads throw.
        super.addView(editText, -1, editText.getLayoutParams());
        super.addView(previousButton, -1, previousButton.getLayoutParams());
        super.addView(nextButton, -1, nextButton.getLayoutParams());

        onViewsInitialized(context, attrs, defStyle, popup, lv);
    }

    /**
     * Returns the screen y of the list's top edge: the popup top plus the top padding of its
     * background. Needs popupBounds, which is set on the first performClick.
     */
    public int getListViewTopOffset() {
        Rect bounds = new Rect();
        popupWindow.getBackground().getPadding(bounds);

        return popupBounds.top + bounds.top;
    }

    /**
     * If the user is still typing, the text is committed first, and that can fire the
     * item-selected listener.
     */
    public Object getSelection() {
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }
        return (selectedPosition != -1 ? adapter.getItem(selectedPosition) : null);
    }

    public Spannable getText() {
        return editText.getText();
    }

    public void setAllowUnknownText(boolean allowUnknownText) {
        this.allowUnknownText = allowUnknownText;
    }

    /**
     * Copies the background's padding onto this view; called from measureContentWidth before
     * measuring.
     */
    public final void applyBackgroundPadding() {
        if (getBackground() != null) {
            Rect bounds = new Rect();
            getBackground().getPadding(bounds);
            setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Gives the parent an ExpandedTouchDelegate so touches between this view and the chosen parent
     * edges reach it. Example: sides 5 (top and left) with a hit rect of (40,10,200,60) gives a
     * touch area of (0,0,200,60). Any delegate the parent already had is replaced, and with sides
     * 0 it is cleared.
     */
    public final void updateTouchDelegate() {
        final View view = (View) getParent();
        if (touchDelegateSides == 0) {
            view.setTouchDelegate(null);
            return;
        }
        getHitRect(touchArea);
        if (touchArea.left == 0 && touchArea.top == 0 && touchArea.right == 0 && touchArea.bottom == 0) {
            return; // bounds were not calculated by layout() method yet
        }
        boolean doDelegate = false;
        if ((touchDelegateSides & 4) > 0) { // left
            touchArea.left = 0;
            doDelegate = true;
        }
        if ((touchDelegateSides & 1) > 0) { // top
            touchArea.top = 0;
            doDelegate = true;
        }
        if ((touchDelegateSides & 8) > 0) { // right
            touchArea.right = view.getWidth();
            doDelegate = true;
        }
        if ((touchDelegateSides & 2) > 0) { // bottom
            touchArea.bottom = view.getHeight();
            doDelegate = true;
        }
        if (doDelegate) {
            view.setTouchDelegate(new ExpandedTouchDelegate(touchArea, TwsSpinnerEditor.this));
        }
    }

    public final void dispatchItemSelected() {
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onItemSelected(TwsSpinnerEditor.this, selectedPosition);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Arrows are placed before the EditText because each one shrinks mLayoutBounds. The touch
     * delegate is refreshed afterwards, because the hit rect it copies changes with each layout.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mLayoutBounds.left = getPaddingLeft();
        mLayoutBounds.top = getPaddingTop();
        mLayoutBounds.right = right - left - getPaddingRight();
        mLayoutBounds.bottom = bottom - top - getPaddingBottom();
        layoutSideView(previousButton);
        layoutSideView(nextButton);
        editText.layout(mLayoutBounds.left, mLayoutBounds.top, mLayoutBounds.right,
                mLayoutBounds.bottom);
        updateTouchDelegate();
    }

    /**
     * LTR: the first call takes the rightmost slot, so previousButton ends up outermost. Example:
     * width 300, no padding, 40 px arrows gives previous 260–300, next 220–260, EditText 0–220;
     * RTL mirrors this as previous 0–40, next 40–80, EditText 80–300. The height is the child's
     * measured height taken from the top.
     */
    public final void layoutSideView(final View v) {
        if (v.getVisibility() != View.GONE) {
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                v.layout(mLayoutBounds.left,
                        mLayoutBounds.top,
                        mLayoutBounds.left + v.getMeasuredWidth(),
                        mLayoutBounds.top + v.getMeasuredHeight());
                mLayoutBounds.left += v.getMeasuredWidth();
            } else {
                v.layout(mLayoutBounds.right - v.getMeasuredWidth(),
                        mLayoutBounds.top,
                        mLayoutBounds.right,
                        mLayoutBounds.top + v.getMeasuredHeight());
                mLayoutBounds.right -= v.getMeasuredWidth();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with this view's own specs, which layoutSideView needs for
        // getMeasuredWidth; this view's own size comes from super.onMeasure.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring goes through setSelection, so listeners can fire; it is skipped if no adapter
        // has been set yet.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (adapter != null) {
            setSelection(savedState.text);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.text = editText.getText().toString();
        return savedState;
    }

    /**
     * Measures at most five rows instead of the whole adapter: three starting at the selection,
     * plus the first and the last row. Example: 10 items, selection 5 gives rows 5,6,7,0,9;
     * selection 8 gives shift 7 and rows 7,8,9,0; selection 0 gives rows 0,1,2,9. The padding is
     * applied even when there is no adapter.
     */
    public final int measureContentWidth() {
        applyBackgroundPadding();

        if (adapter == null) {
            return 0;
        }

        int width = 0;
        View itemView = null;
        int itemType = 0;
        final int widthMeasureSpec =
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // A selection of -1 counts as 0.
        final int start = Math.max(0, selectedPosition);
        final int end = Math.min(adapter.getCount(), start + 3); // measure only 3 items starting from current position
        // Near the end the window moves back so that it still holds three rows; shift > 0 also
        // means row 0 lies outside it and is added.
        int shift = Math.max(0, end - 3);
        // Number of rows in the window, plus one for row 0 when shift > 0, plus one for the last
        // row when the window stops before it.
        final int count = end - shift + (shift > 0 ? 1 : 0) + (end < adapter.getCount() ? 1 : 0);
        int pos;

        for (int i = 0; i < count; i++) {
            pos = shift + i;
            // Indexes past the window are remapped: the first extra one goes to row 0, and the
            // next to the last row.
            if (pos >= end) {
                if (shift > 0 && pos == end) { // measure 1st item
                    pos = 0;
                } else {
                    pos = adapter.getCount() - 1; // measure last item position
                }
            }

            final int positionType = adapter.getItemViewType(pos);
            // A view is only reused for a row of the same view type, which matches the adapter's
            // convertView contract.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            itemView = adapter.getView(pos, itemView, this);
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        return width;
    }


    /**
     * The adapter must not be null. The selection is reset to row 0, or to -1 when the adapter is
     * empty, without notifying the listener, and the input type comes from the adapter.
     */
    public void setAdapter(T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver);

        selectedPosition = (this.adapter.getCount() > 0) ? 0 : -1;
        if (selectedPosition != -1) {
            currentText = this.adapter.formatItem(selectedPosition);
            editText.setText(currentText);
        }
        editText.setInputType(this.adapter.getInputType());
        listView.setAdapter(this.adapter);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state to the EditText and both arrows, so none of them reacts while disabled.
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * @see android.widget.TextView#setImeOptions(int)
     */
    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    /**
     * @param text Sets selection by text
     */
    public void setSelection(CharSequence text) {
        // The public entry point always fires listeners; use applySelection to change the
        // selection without firing them.
        applySelection(text, true);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * @param text          text to be selected
     * @param fireListeners - notify or not the listeners if changed
     */
    public final void applySelection(CharSequence text, boolean fireListeners) {
        if (adapter != null) {
            int pos = adapter.getPosition(text);
            if (pos != -1) { //selcted value exist in the collection
                CharSequence currentText = adapter.formatItem(pos);
                editText.setText(currentText);
                // The text is compared as well as the position because an adapter may format the
                // same position differently: QuantityAdapter's valueAt depends on the remainder
                // left by its last getPosition call.
                if ((selectedPosition != pos) || !(TwsSpinnerEditor.this.currentText.equals(currentText))) {// dispatch only if selection has been actually changed
                    selectedPosition = pos;
                    TwsSpinnerEditor.this.currentText = currentText;
                    if (fireListeners) {
                        dispatchItemSelected();
                    }
                }
            } else if (allowUnknownText) {
                editText.setText(text);
                if (fireListeners) {
                    onUnknownText(text);
                }
            } else {
                CommonUtils2
                        .logWarning("Text = \"" + text + "\" can't be selected, because there is not data item for that.");
                if (selectedPosition != -1) {
                    editText.setText(adapter.formatItem(selectedPosition));
                }
            }
        } else {
            CommonUtils2
                    .logWarning("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
        }
    }

    /**
     * The popup opens only when no OnClickListener handled the click, that is, when
     * super.performClick returned false; the click then counts as handled either way.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!handled) {
            handled = true;
            if (!popupWindow.isShowing()) {
                if (popupBounds == null) {
                    popupBounds = new Rect();
                    getWindowVisibleDisplayFrame(popupBounds);
                }
                hideKeyboardAndShowPopup();
                showPopup();
            }
        }
        return handled;
    }

    /**
     * First, hide soft keyboard on click. When keyboard is hidden check whether
     * the popup bounds end above the bottom of the display. If so, update
     * popup height so that it reaches the bottom of the display.
     */
    public void hideKeyboardAndShowPopup() {
        imm.hideSoftInputFromWindow(getWindowToken(), 0, new ResultReceiver(getHandler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if ((resultCode == InputMethodManager.RESULT_HIDDEN) && popupWindow.isShowing()) {
                    if (displayMetrics == null) {
                        displayMetrics = new DisplayMetrics();
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                                .getMetrics(displayMetrics);
                    }
                    if (popupBounds.bottom < displayMetrics.heightPixels) {
                        // popupBounds itself is changed, so later showPopup calls use the taller
                        // height.
                        popupBounds.bottom = displayMetrics.heightPixels;
                        popupWindow.update(LayoutParams.MATCH_PARENT, popupBounds.bottom - popupBounds.top);
                    }
                }
            }
        });
    }

    /**
     * Commits typed text first, then scrolls the list so that the selected row sits at the
     * editor's screen y. Example: editor at y 400, popup top 50 and background padding 10 put the
     * row 340 px below the list top.
     */
    public final void showPopup() {
        if (adapter == null) {
            return;
        }

        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Setting the same adapter again resets the list before it is positioned.
        listView.setAdapter(listView.getAdapter());
        listView.setSelectionFromTop(selectedPosition, (location[1] - getListViewTopOffset()));

        int popupWidth;
        // WRAP_CONTENT measures a few sample rows, MATCH_PARENT uses this view's inner width, and
        // any other value is a pixel width.
        if (dropDownWidth == LayoutParams.WRAP_CONTENT) { // popup width has been set AT_MOST limit measure it
            popupWidth = measureContentWidth();
        } else if (dropDownWidth == LayoutParams.MATCH_PARENT) {
            popupWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        } else {
            popupWidth = dropDownWidth;
        }
        popupWidth = Math.max(popupWidth, minDropDownWidth); // MinDropDownWidth is the absolute value

        Rect bounds = new Rect();
        popupWindow.getBackground().getPadding(bounds);
        // The background padding is added so that the rows themselves get the computed width.
        popupWidth += bounds.left + bounds.right;
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupBounds.bottom - popupBounds.top);

        onPopupShown();
        boolean isRTL = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        // x is moved by the background's left padding so the list's content lines up with the
        // editor's edge (the right edges in RTL). y is the top of the visible frame, so the popup
        // spans the frame height.
        popupWindow.showAtLocation(this, Gravity.NO_GRAVITY,
                isRTL ? popupBounds.left + location[0] + getWidth() - popupWidth - bounds.left : popupBounds.left + location[0] - bounds.left, // compensate padding to align borders
                popupBounds.top);
    }

    /**
     * Callback interface to be called when item selection changed.
     */
    public interface OnItemSelectedListener {
        /**
         * pos is the adapter position that was just selected.
         */
        public void onItemSelected(TwsSpinnerEditor<?> parent, int pos);
    }

    /**
     * getPosition returns -1 for text it cannot map, and formatItem produces the text that
     * getPosition maps back to the same position.
     */
    public interface Adapter extends ListAdapter {
        public int getPosition(CharSequence text);

        public CharSequence formatItem(int pos);

        public int getInputType();
    }

    public class DataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            CharSequence text;
            if ((selectedPosition >= 0) && (selectedPosition < adapter.getCount())) {
                text = adapter.formatItem(selectedPosition);
            } else {
                selectedPosition = -1;
                text = "";
            }
            editText.setText(text);
            currentText = text;
        }
    }

    public class FocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Typed text is committed when the editor loses focus.
            if (!hasFocus) {// select value on focus lost
                setSelection(editText.getText());
            }
        }
    }

    public class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false leaves the action unconsumed, so the TextView's default handling of
            // it still runs.
            setSelection(editText.getText());
            return false;
        }
    }

    public class ArrowClickListener implements OnClickListener {
        public final int direction;

        public ArrowClickListener(int direction) {
            this.direction = direction;
        }

        /**
         * Needs at least two items. Typed text is committed without firing, so each click
         * dispatches only once, and it dispatches even when clamping leaves the position
         * unchanged.
         */
        @Override
        public void onClick(View view) {
            if ((adapter != null) && (adapter.getCount() > 1)) {
                if (editText.hasFocus()) {
                    applySelection(editText.getText(), false); // Select typed value
                }
                int newPos = selectedPosition + direction;
                // At selectedPosition Integer.MAX_VALUE, adding one wraps to a negative number; it
                // is pinned to MAX_VALUE and then clamped to the last index.
                if ((direction > 0) && (newPos < selectedPosition)) {
                    newPos = Integer.MAX_VALUE; // overflow
                }
                newPos = Math.min(newPos, adapter.getCount() - 1); // top boundary
                // A selection of -1 stepping by -1 gives -2, which is clamped to 0.
                newPos = Math.max(newPos, 0); // botom boundary
                selectedPosition = newPos;
                currentText = adapter.formatItem(selectedPosition);
                editText.setText(currentText);

                dispatchItemSelected();
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is selected through its formatted text, so the rules of applySelection
            // decide whether the listener fires.
            setSelection(adapter.formatItem(position));
            popupWindow.dismiss();
        }
    }

    /**
     * Holds only the editor's text; onRestoreInstanceState feeds it back through setSelection.
     */
    public static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public String text = "";

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel data) {
            super(data);
            // Read in the same order writeToParcel writes it: after the super state.
            text = data.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }
    }
}
