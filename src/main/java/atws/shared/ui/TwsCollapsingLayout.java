/*
 * Animates the children of one child view group toward the matching children of another while an
 * enclosing AppBarLayout scrolls. onMeasure picks the two groups by ID and queues every other
 * child for removal. onLayout removes those children, derives the collapse range from this view's
 * height and minimum height, lays out both groups and builds one ChildTransform per paired or
 * fading target child. OffsetListener turns each app bar offset into a progress by dividing it by
 * collapseLimit, and moves every transform from the last progress to the new one. Layout and
 * listener share lastOffset and collapseLimit, so a relayout first undoes the progress already
 * applied.
 */
package atws.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeMap;

import app.ids.StyleableIds;
import app.ids.ViewIds;
import utils.CommonUtils2;

/**
 * Layout for an {@link AppBarLayout} that moves, scales and fades the children of a target view
 * group towards the children of a source view group while the app bar is collapsed.
 * <p>
 * The source view group has the resource ID {@link ViewIds#collapsingSource}, the target view group
 * has the resource ID {@link ViewIds#collapsingTarget}; their children are paired by their
 * {@link String} {@code android:tag}. Other children are marked for removal.
 * <p>
 * A target child whose tag starts with "transparent" is not paired and only fades out.
 */
public class TwsCollapsingLayout extends ViewGroup {

    /**
     * Fixed to SOURCE, so collectChildren hides the source group and only the target group's
     * children are seen moving toward the source positions.
     */
    public final VisibilityMode visibilityMode = VisibilityMode.SOURCE;

    /**
     * Indexes of children to remove on {@code onLayout}.
     */
    public final ArrayList<Integer> removedChildIndices = new ArrayList<>(1);

    /**
     * Animators for transformations.
     */
    public final ArrayList<ChildTransform> childTransforms = new ArrayList<>();

    /**
     * Used to bind transformation target and source.
     */
    public final TreeMap<String, View> taggedViews = new TreeMap<>();

    /**
     * Content area inside the padding.
     */
    public final Rect contentBounds = new Rect();

    /**
     * Container passed to {@link Gravity#apply(int, int, int, Rect, Rect)}.
     */
    public final Rect childBounds = new Rect();

    /**
     * Result of {@link Gravity#apply(int, int, int, Rect, Rect)}.
     */
    public final Rect resultBounds = new Rect();

    /**
     * Multiplier for the touch slop of the app bar behavior, read in
     * {@link #readAttributes(Context, AttributeSet)}.
     */
    public float touchSlopMultiplier;

    /**
     * Used to avoid second reflection to {@code mTouchSlop} field.
     */
    public boolean touchSlopApplied = false;

    /**
     * Stored when on {@code onLayout} to evaluate transformation.
     */
    public int previousCollapseLimit;

    /**
     * Stored when on {@code onLayout} as negative height difference between this layout and minimal
     * height.
     */
    public int collapseLimit;

    /**
     * Last offset handled in {@link AppBarLayout.OnOffsetChangedListener}.
     */
    public int lastOffset;

    /**
     * Source of the animation: {@link VisibilityMode#SOURCE}
     */
    public ViewGroup sourceGroup;

    /**
     * Target of the animation: {@link VisibilityMode#TARGET}
     */
    public ViewGroup targetGroup;

    public AppBarLayout appBarLayout;
    public AppBarLayout.OnOffsetChangedListener offsetListener;

    /**
     * Stored when {@link #setExpanded(boolean, boolean)} to use in {@link #onAttachedToWindow()}.
     */
    public Boolean pendingExpanded = null;
    /**
     * Set only by OffsetListener, and IDLE until the first offset callback.
     */
    public AppbarState appbarState = AppbarState.IDLE;

    public TwsCollapsingLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
        readAttributes( context, attrs );
    }

    @Override
    public boolean checkLayoutParams( LayoutParams p ) {
        // Only CollapsingLayoutParams pass this check, so other children get generated params and
        // the cast in layoutChild holds.
        return p instanceof CollapsingLayoutParams;
    }

    /**
     * Creates the transform that moves, scales and fades the view to the source view.
     */
    public final ChildTransform createChildTransform( View view, View source, int oX, int oY ) {
        // A null source means a fade-out only: the alpha delta is minus the current alpha, so at
        // progress 1 the view reaches alpha 0 with no move or scale.
        if( source == null ) {
            return new ChildTransform( view, 0, 0, view.getAlpha() * -1f, 0f, 0f );
        }

        final float tX;
        final float tY;
        // A view with zero visible width gets no scale change, which avoids a division by zero.
        if( view.getWidth() * view.getScaleX() == 0 ) {
            tX = 0f;
        } else {
            // The delta that takes the scale to source visual width over view visual width at
            // progress 1. A 100 px view at scale 1 moving toward a 50 px source gets 0.5 - 1 =
            // -0.5, so it ends at scale 0.5.
            tX = source.getWidth() * source.getScaleX() / ( view.getWidth() * view.getScaleX() ) - view.getScaleX();
        }

        if( view.getHeight() * view.getScaleY() == 0 ) {
            tY = 0f;
        } else {
            tY = source.getHeight() * source.getScaleY() / ( view.getHeight() * view.getScaleY() ) - view.getScaleY();
        }

        // The offsets move the view's centre onto the source's centre, and oX and oY turn
        // source-group coordinates into target-group ones. Example: a view spanning 0 to 100 and a
        // source spanning 20 to 70, with oX 0, give (90 - 100) / 2 = -5.
        return new ChildTransform( view,
                oX + ( source.getRight() + source.getLeft() - ( view.getRight() + view.getLeft() ) ) / 2,
                oY + ( source.getBottom() + source.getTop() - ( view.getBottom() + view.getTop() ) ) / 2,
                source.getAlpha() - view.getAlpha(), tX, tY );
    }

    public final void applyTouchSlop() {
        // Skipped once the slop has been written, and when the multiplier is the default 1, which
        // keeps the platform slop.
        if( !touchSlopApplied && touchSlopMultiplier != 1f ) {
            final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ( ( CoordinatorLayout.LayoutParams ) appBarLayout.getLayoutParams() ).getBehavior();
            try {
                // Looks up a field named mTouchSlop declared on the superclass of the behavior's
                // class. If any step throws, the error is logged and the flag stays false, so the
                // next layout tries again.
                final Field touchSlopField = behavior.getClass().getSuperclass().getDeclaredField( "mTouchSlop" );
                touchSlopField.setAccessible( true );
                touchSlopField.setInt( behavior, ( int ) ( ViewConfiguration.get( appBarLayout.getContext() ).getScaledTouchSlop() * touchSlopMultiplier ) );
                touchSlopApplied = true;
            } catch( Exception e ) {
                CommonUtils2.logErrorWithCause( "err: " + e, e );
            }
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new CollapsingLayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START );
    }

    @Override
    public LayoutParams generateLayoutParams( AttributeSet attrs ) {
        return new CollapsingLayoutParams( getContext(), attrs );
    }

    public final void readAttributes( Context context, AttributeSet attrs ) {
        final TypedArray perf = context
                .getTheme()
                .obtainStyledAttributes( attrs, StyleableIds.collapsingLayout, 0, 0 );

        try {
            touchSlopMultiplier = perf.getFloat( StyleableIds.collapsingLayoutTouchSlop, 1f );
        } finally {
            perf.recycle();
        }
    }

    public boolean isExpanded() {
        // True only when the last offset callback reported 0, and false before any callback.
        return appbarState == AppbarState.EXPANDED;
    }

    public final void layoutChild( View child ) {
        final CollapsingLayoutParams lp = ( CollapsingLayoutParams ) child.getLayoutParams();

        // The content bounds, shrunk by the child's margins, form the box that Gravity places the
        // measured child in. For example, content 0 to 300 wide, margins of 10 and START gravity
        // with a width of 100 give left 10 and right 110.
        childBounds.left = contentBounds.left + lp.leftMargin;
        childBounds.top = contentBounds.top + lp.topMargin;
        childBounds.right = contentBounds.right - lp.rightMargin;
        childBounds.bottom = contentBounds.bottom - lp.bottomMargin;

        Gravity.apply( lp.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), childBounds, resultBounds );

        child.layout( resultBounds.left, resultBounds.top, resultBounds.right, resultBounds.bottom );
    }

    /**
     * Reapplies the current offset to the stored transforms and drops the transforms of gone views.
     */
    public final void updateChildTransforms( ViewGroup group ) {
        for( int i = 0; i < group.getChildCount(); i++ ) {
            final View view = group.getChildAt( i );
            final ChildTransform transform = ( ChildTransform ) view.getTag( ViewIds.collapsingTransform );
            if( transform != null ) {
                // Moves the transform back to progress 0, using the limit it was applied under, so
                // pairing starts from untransformed views. At offset 0 nothing was applied, so
                // there is nothing to undo.
                if( lastOffset != 0 ) {
                    if( lastOffset == previousCollapseLimit ) {
                        // Full collapse maps to exactly 1 instead of a float quotient.
                        transform.apply( 1f, 0f );
                    } else {
                        transform.apply( lastOffset / ( float ) previousCollapseLimit, 0f );
                    }
                }

                // A gone child is not paired again, so its transform is dropped once it has been
                // undone.
                if( view.getVisibility() == GONE ) {
                    view.setTag( ViewIds.collapsingTransform, null );
                }
            }
        }
    }

    public void setExpanded( boolean expanded, boolean animate ) {
        if( appBarLayout != null ) {
            appBarLayout.setExpanded( expanded, animate );
        } else {
            // Held until onAttachedToWindow finds the AppBarLayout, which then applies it without
            // animation whatever animate was.
            pendingExpanded = expanded;
        }
    }

    /**
     * Pairs source and target children: {@link #childTransforms}.
     */
    public final void pairChildrenByTag( ViewGroup targetGroup, ViewGroup sourceGroup ) {
        // Map tags
        for( int i = 0; i < sourceGroup.getChildCount(); i++ ) {
            final View childView = sourceGroup.getChildAt( i );
            if( childView.getVisibility() == GONE ) {
                continue;
            }
            // Tags must be Strings, because any other type makes this cast throw.
            final String tag = ( String ) childView.getTag();
            if( tag == null ) {
                continue;
            }
            // A later source child with the same tag replaces the earlier one.
            taggedViews.put( tag, childView );
        }

        // Pairs transformations
        final int oX = sourceGroup.getLeft() - targetGroup.getLeft();
        // The difference between the two groups' origins. It is added to every offset because each
        // group's children are positioned relative to their own group.
        final int oY = sourceGroup.getTop() - targetGroup.getTop();
        for( int i = 0; i < targetGroup.getChildCount(); i++ ) {
            final View child = targetGroup.getChildAt( i );
            if( child.getVisibility() == GONE ) {
                continue;
            }

            final String tag = ( String ) child.getTag();
            if( tag == null ) {
                continue;
            }

            final View transformTarget;
            final boolean transform;
            // A tag starting with "transparent" fades out without a partner. Any other tag is
            // transformed only if a visible source child has the same tag.
            if( tag.startsWith( "transparent" ) ) {
                transformTarget = null;
                transform = true;
            } else {
                transformTarget = taggedViews.get( tag );
                transform = transformTarget != null;
            }

            if( transform ) {
                final ChildTransform result = createChildTransform( child, transformTarget, oX, oY );
                if( lastOffset != 0 ) {
                    // A new transform starts from the freshly laid-out view at progress 0, so it
                    // is moved straight to the current progress under the new limit.
                    result.apply( 0f, lastOffset / ( float ) collapseLimit );
                }
                child.setTag( ViewIds.collapsingTransform, result );
                childTransforms.add( result );
            }
        }

        taggedViews.clear();
    }

    /**
     * Finds {@link #sourceGroup} and {@link #targetGroup} and marks the other children to remove:
     * {@link #removedChildIndices}.
     */
    public final void collectChildren() {
        // Scans from the last child, so the highest-indexed matching ViewGroup becomes each group,
        // and removal indices are collected in descending order.
        for( int i = getChildCount() - 1; i >= 0; i-- ) {
            final View child = getChildAt( i );

            final int id = child.getId();
            if( id == ViewIds.collapsingTarget ) {
                // A second child with the same ID, or one that is not a ViewGroup, is queued for
                // removal.
                if( targetGroup == null && child instanceof ViewGroup ) {
                    if( visibilityMode == VisibilityMode.TARGET ) {
                        child.setVisibility( GONE );
                    }
                    targetGroup = ( ViewGroup ) child;
                } else {
                    removedChildIndices.add( i );
                }
            } else if( id == ViewIds.collapsingSource ) {
                if( sourceGroup == null && child instanceof ViewGroup ) {
                    // In SOURCE mode the source group is gone, yet onMeasure and onLayout still
                    // measure and place it, so its children have bounds to pair against.
                    if( visibilityMode == VisibilityMode.SOURCE ) {
                        child.setVisibility( GONE );
                    }
                    sourceGroup = ( ViewGroup ) child;
                } else {
                    removedChildIndices.add( i );
                }
            } else {
                removedChildIndices.add( i );
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final ViewParent parent = getParent();
        // Only a direct AppBarLayout parent is used. Anywhere else no offset listener is
        // registered and lastOffset stays 0.
        if( parent instanceof AppBarLayout ) {
            if( offsetListener == null ) {
                offsetListener = new OffsetListener();
            }
            appBarLayout = ( AppBarLayout ) parent;
            appBarLayout.addOnOffsetChangedListener( offsetListener );

            if( pendingExpanded != null ) {
                appBarLayout.setExpanded( pendingExpanded, false );
                pendingExpanded = null;
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if( offsetListener != null && appBarLayout != null ) {
            appBarLayout.removeOnOffsetChangedListener( offsetListener );
            appBarLayout = null;
        }
        // Cleared so the slop is written again after the next attach and layout.
        touchSlopApplied = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        // The indices are in descending order, so removing one child never shifts the indices
        // still waiting to be removed.
        for( int i = 0; i < removedChildIndices.size(); i++ ) {
            removeViewsInLayout( removedChildIndices.get( i ), 1 );
        }
        removedChildIndices.clear();

        // The old limit is saved before the new one is computed, because updateChildTransforms
        // needs it to undo progress applied under that limit.
        previousCollapseLimit = collapseLimit;
        collapseLimit = ( getBottom() - getTop() - getMinimumHeight() ) * -1;

        contentBounds.left = getPaddingLeft();
        contentBounds.top = getPaddingTop();
        contentBounds.right = right - left - getPaddingRight();
        contentBounds.bottom = bottom - top - getPaddingBottom();

        if( targetGroup != null ) {
            // The undo runs before the groups are laid out again, so the new transforms are
            // measured from untransformed positions.
            updateChildTransforms( targetGroup );
            layoutChild( targetGroup );

            if( sourceGroup != null ) {
                layoutChild( sourceGroup );
                pairChildrenByTag( targetGroup, sourceGroup );

                // A larger collapse range: if the bar was fully collapsed under the old range, it
                // is collapsed again, without animation, to the new range. Example: old limit
                // -100, new limit -150, last offset -100.
                if( collapseLimit < previousCollapseLimit ) {
                    if( lastOffset != 0 && lastOffset <= previousCollapseLimit ) {
                        if( appBarLayout != null ) {
                            appBarLayout.setExpanded( false, false );
                        }
                    }
                }
            }
        }

        applyTouchSlop();
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Groups and removal indices are rebuilt from the current children on every measure pass.
        sourceGroup = null;
        targetGroup = null;
        childTransforms.clear();
        removedChildIndices.clear();

        collectChildren();

        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();

        if( sourceGroup != null ) {
            // The source group only widens the layout. The height comes from the target group and
            // the minimum height.
            measureChildWithMargins( sourceGroup, widthMeasureSpec, 0, heightMeasureSpec, 0 );
            width = Math.max( width, sourceGroup.getMeasuredWidth() );
        }

        if( targetGroup != null ) {
            measureChildWithMargins( targetGroup, widthMeasureSpec, 0, heightMeasureSpec, 0 );
            width = Math.max( width, targetGroup.getMeasuredWidth() );
            height = Math.max( height, targetGroup.getMeasuredHeight() );
        }

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the wanted size within the parent's spec; for example, AT_MOST 250
        // caps a wanted 300 at 250.
        final int compatWidth = resolveSize( width, widthMeasureSpec );
        final int compatHeight = resolveSize( height, heightMeasureSpec );
        setMeasuredDimension( compatWidth, compatHeight );
    }

    @Override
    public LayoutParams generateLayoutParams( LayoutParams p ) {
        // Margins are copied when present, and gravity falls back to TOP | START either way.
        return p instanceof MarginLayoutParams
            ? new CollapsingLayoutParams( ( MarginLayoutParams ) p )
            : new CollapsingLayoutParams( p );
    }

    public static class CollapsingLayoutParams extends MarginLayoutParams {

        public int gravity = Gravity.TOP | Gravity.START;

        public CollapsingLayoutParams( Context context, AttributeSet attrs ) {
            super( context, attrs );
            final TypedArray typedArray = context.obtainStyledAttributes( attrs, StyleableIds.collapsingLayout );
            try {
                gravity = typedArray.getInt( StyleableIds.collapsingLayoutGravity, gravity );
            } finally {
                typedArray.recycle();
            }
        }

        public CollapsingLayoutParams( int width, int height, int gravity ) {
            super( width, height );
            this.gravity = gravity;
        }

        public CollapsingLayoutParams( LayoutParams source ) {
            super( source );
        }

        public CollapsingLayoutParams( MarginLayoutParams source ) {
            super( source );
        }
    }

    public class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged( AppBarLayout appBarLayout, int currentOffset ) {
            // Only a changed offset moves the transforms, from the old progress to the new one.
            if( lastOffset != currentOffset ) {
                // Progress is the offset divided by the negative limit, so -72 over -144 gives
                // 0.5. A zero limit gives a non-finite value, which apply treats as 0.
                final float previous = lastOffset / ( float ) collapseLimit;
                final float current = currentOffset / ( float ) collapseLimit;

                for( ChildTransform animator : childTransforms ) {
                    animator.apply( previous, current );
                }

                lastOffset = currentOffset;
            }

            if( currentOffset == 0 ) {
                appbarState = AppbarState.EXPANDED;
            } else if( Math.abs( currentOffset ) >= appBarLayout.getTotalScrollRange() ) {
                appbarState = AppbarState.COLLAPSED;
            } else {
                appbarState = AppbarState.IDLE;
            }
        }
    }

    public enum AppbarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Holds the full change in position, scale and alpha at progress 1. apply adds only the
     * difference between two progress values, so successive calls add up without storing absolute
     * values.
     */
    public static class ChildTransform {

        public final View view;
        public final int offsetX;
        public final int offsetY;
        public final float alphaDelta;
        public final float scaleXDelta;
        public final float scaleYDelta;

        public ChildTransform( View view, int offsetX, int offsetY, float alphaDelta, float scaleXDelta, float scaleYDelta ) {
            this.view = view;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.alphaDelta = alphaDelta;
            this.scaleXDelta = scaleXDelta;
            this.scaleYDelta = scaleYDelta;
        }

        public final float clampAlpha( float value ) {
            // Snaps values close to 1 or 0 to exactly 1 or 0, so sums of incremental deltas can
            // still land on full opacity or full transparency.
            if( ( double ) value > 0.99803921 ) {
                return 1f;
            }
            if( ( double ) value < 0.00196078 ) {
                return 0f;
            }

            return value;
        }

        public final float scaleAlpha( float progress ) {
            return progress * alphaDelta;
        }

        public final int scaledOffsetX( float progress ) {
            // Truncated to whole pixels. Because applyOffset subtracts the value at from from the
            // value at to, steps from 0 to 0.3 to 1 move exactly offsetX in total.
            return ( int ) ( progress * offsetX );
        }

        public final int scaledOffsetY( float progress ) {
            return ( int ) ( progress * offsetY );
        }

        public final float scaledScaleX( float progress ) {
            return progress * scaleXDelta;
        }

        public final float scaledScaleY( float progress ) {
            return progress * scaleYDelta;
        }

        /**
         * Moves the transform from the {@code from} progress to the {@code to} progress; non-finite
         * values count as 0.
         */
        public void apply( float from, float to ) {
            if( !Float.isFinite( from ) ) {
                from = 0f;
            }
            if( !Float.isFinite( to ) ) {
                to = 0f;
            }

            applyOffset( from, to );
            applyScale( from, to );
            applyAlpha( from, to );
        }

        public final void applyAlpha( float from, float to ) {
            // Adds the alpha change between the two progress values to the current alpha; for
            // example, a delta of -1 from progress 0.2 to 0.5 lowers alpha by 0.3.
            float alpha = ( view.getAlpha() + scaleAlpha( to ) ) - scaleAlpha( from );

            if( "transparent_nooverlap".equals( view.getTag() ) ) {
                // This tag ignores the current alpha and uses an absolute value that falls from 1
                // at progress 0 to 0 near progress 0.3.
                alpha = overlapFreeAlpha( to );
            }

            view.setAlpha( clampAlpha( alpha ) );

            // A view is clickable only when it has click listeners and a positive alpha.
            view.setClickable( view.hasOnClickListeners() && alpha > 0f );
        }

        public final float overlapFreeAlpha( float visibilityProgress ) {
            // Example: progress 0.15 gives 1 - 0.4995 = 0.5005, and at progress 0.31 the result is
            // below 0, so it becomes 0.
            final float alpha = 1f - ( visibilityProgress * 3.33f );
            return Math.max( alpha, 0 );
        }

        public final void applyOffset( float from, float to ) {
            view.offsetLeftAndRight( scaledOffsetX( to ) - scaledOffsetX( from ) );
            view.offsetTopAndBottom( scaledOffsetY( to ) - scaledOffsetY( from ) );
        }

        public final void applyScale( float from, float to ) {
            // Scale deltas add to whatever scale the view already has, like alpha in applyAlpha.
            view.setScaleX( view.getScaleX() + scaledScaleX( to ) - scaledScaleX( from ) );
            view.setScaleY( view.getScaleY() + scaledScaleY( to ) - scaledScaleY( from ) );
        }
    }

    public enum VisibilityMode {
        SOURCE, // hides the source group
        TARGET, // hides the target group
        BOTH // keeps target and source visibility
    }
}
