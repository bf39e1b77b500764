/*
 * A TextView that reformats every text it is given according to a PrivacyDisplayMode, and swaps in
 * a theme privacy color and normal style while masking is active. The mode comes from a layout
 * attribute or from the static adjust helpers, and it only takes effect once the privacy feature
 * is allowed and a PrivacyModeAware is found in the context chain. That holder decides whether
 * privacy is currently on. A local broadcast on PRIVACY_MODE_ACTION makes each attached view
 * reread it and redraw its original text, color and style. The receiver is registered while the
 * view is attached and removed on detach.
 */
package atws.shared.ui.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import account.AllocationAccount;

import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import kotlin.Unit;

import app.ids.AttrIds;
import app.ids.StyleableIds;

import utils.PrivacyModeBroadcastReceiver;

public class PrivacyModeTextView extends AppCompatTextView
{
    public static final String PRIVACY_MODE_ACTION = "atws.PRIVACY_MODE_ACTION";

    /**
     * Last color and style requested by callers, kept apart from what is displayed so they can be
     * restored when privacy turns off.
     */
    private int m_origColor;
    private int m_privacyColor;
    private int m_origStyle;
    /**
     * Unmasked text last passed through getPrivacyModeFormattedText; setPrivacyText sets it again
     * to reformat after a mode change.
     */
    private CharSequence m_origText;
    private boolean m_forceLtr = false;
    private boolean m_neverShrink = false;
    /**
     * Mode to use when the holder has privacy on. m_initialDisplayMode is the one read from
     * attributes and restored by the adjust helpers, and m_privacyDisplayMode is the mode in
     * force, null while privacy is off.
     */
    private PrivacyDisplayMode m_defDisplayMode;
    private PrivacyDisplayMode m_initialDisplayMode;
    private PrivacyDisplayMode m_privacyDisplayMode = null;

    private LocalBroadcastManager m_broadcastManager;
    private PrivacyModeBroadcastReceiver m_broadcastReceiver;
    private boolean m_keepOriginalTextColor;


    /**
     * Reads no attributes, so the initial mode stays null and no masking is set up.
     */
    public PrivacyModeTextView( Context context )
    {
        super( context );
        initPrivacyDisplayMode();
    }

    /**
     * Attributes are read here, so the configured initial mode is applied.
     */
    public PrivacyModeTextView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        readAttribs( attrs );
        initPrivacyDisplayMode();
    }

    public PrivacyModeTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        readAttribs( attrs );
        initPrivacyDisplayMode();
    }

    /**
     * Notifies each view registered in this process, through LocalBroadcastManager, to reread the
     * privacy state from its holder.
     */
    public static void sendBroadcast( Context context )
    {
        Intent intent = new Intent( PRIVACY_MODE_ACTION );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
    }

    public static void adjustPrivacyModeForAccount( PrivacyModeTextView control, String accountCode )
    {
        // The all-accounts code forces NORMAL; any other code restores the attribute-configured
        // mode.
        boolean forceNormal = AllocationAccount.isAllAccountCode( accountCode );
        adjustPrivacyModeImpl( control, control.privacyDisplayMode(), forceNormal );
    }

    public static void adjustPrivacyModeForAccount(PrivacyModeTextView control, AllocationAccount account )
    {
        boolean forceNormal = account != null && account.isGroupOrAll();
        adjustPrivacyModeImpl( control, control.privacyDisplayMode(), forceNormal );
    }

    public static void adjustPrivacyModeDisable( PrivacyModeTextView control )
    {
        adjustPrivacyModeImpl( control, control.privacyDisplayMode(), true );
    }

    /**
     * Reinitialises only when the mode would change: forced views switch to NORMAL, and others go
     * back to initialPrivacyMode. The comparison is with the actual mode, which is null while
     * privacy is off.
     */
    private static void adjustPrivacyModeImpl( final PrivacyModeTextView control, PrivacyDisplayMode actualPrivacyMode, boolean forceNormal )
    {
        if( forceNormal ) {
            if( actualPrivacyMode != PrivacyDisplayMode.NORMAL ) {
                control.initPrivacyDisplayMode( PrivacyDisplayMode.NORMAL );
            }
        } else if( actualPrivacyMode != control.initialPrivacyMode() ) {
            control.initPrivacyDisplayMode( control.initialPrivacyMode() );
        }
    }

    private void readAttribs( AttributeSet attrs )
    {
        TypedArray attributes = getContext().obtainStyledAttributes( attrs, StyleableIds.PrivacyModeTextView );
        try {
            m_forceLtr = attributes.getBoolean( StyleableIds.PrivacyModeTextView_forceLtr, m_forceLtr );
            m_keepOriginalTextColor = attributes.getBoolean( StyleableIds.PrivacyModeTextView_keepOriginalTextColor, false );
            // Integer.MAX_VALUE marks an absent attribute. Any other value is used as an index
            // into PrivacyDisplayMode.values(), so the attribute's values must follow the enum's
            // declaration order.
            int privacyDisplayModePosition = attributes.getInt( StyleableIds.PrivacyModeTextView_privacyDisplayMode, Integer.MAX_VALUE );
            m_initialDisplayMode = privacyDisplayModePosition != Integer.MAX_VALUE ? PrivacyDisplayMode.values()[privacyDisplayModePosition] : null;
            m_neverShrink = attributes.getBoolean( StyleableIds.PrivacyModeTextView_neverShrink, m_neverShrink );
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Captures the color, privacy color and style present at this point so they can be restored,
     * then applies the initial mode.
     */
    private void initPrivacyDisplayMode()
    {
        m_privacyColor = BaseUIUtil.getThemeColor( getContext(), AttrIds.privacyModeColor );
        m_origColor = getTextColors().getDefaultColor();
        int origStyleComplex = ( getTypeface() == null ) ? Typeface.DEFAULT.getStyle() : getTypeface().getStyle();
        m_origStyle = origStyleComplex;

        initPrivacyDisplayMode( initialPrivacyMode() );
    }

    /**
     * Walks the ContextWrapper chain through base contexts until a PrivacyModeAware is found, and
     * returns null if the chain ends without one.
     */
    private PrivacyModeAware getIPrivacyModeHolder( Context context )
    {
        if( context instanceof PrivacyModeAware ) {
            return (PrivacyModeAware) context;
        } else if( context instanceof ContextWrapper ) {
            return getIPrivacyModeHolder( ( (ContextWrapper) context ).getBaseContext() );
        } else {
            return null;
        }
    }

    private void setPrivacyText()
    {
        PrivacyModeAware privacyModeHolder = getIPrivacyModeHolder( getContext() );
        if( privacyModeHolder == null ) {
            return;
        }
        // The mode must be set before the three setters below, because each override reads
        // isPrivacyModeActive to pick the color, style and masked text.
        m_privacyDisplayMode = privacyModeHolder.privacyMode() ? m_defDisplayMode : null;
        setTextColor( m_origColor );
        setTypeface( getTypeface(), m_origStyle );
        setText( m_origText );
    }

    @Override
    public void setText( CharSequence text, TextView.BufferType type )
    {
        text = getPrivacyModeFormattedText( text );
        if( m_forceLtr ) {
            text = BaseUIUtil.applyBidi( text );
        }

        super.setText( text, type );
        // Raises the minimum width to the current width so the view does not get narrower, for
        // example when masking shortens the text.
        if( m_neverShrink ) {
            int width = getWidth();
            if( getMinWidth() < width ) {
                setMinWidth( width );
            }
        }
    }

    public CharSequence getPrivacyModeFormattedText( CharSequence text )
    {
        if( text == null ) {
            text = "";
        }

        // Already-masked input, such as "1***5", is returned before m_origText is updated, so the
        // stored original is never replaced by masked text.
        int maskCeraterCount = 0;
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt(i);
            if( ch == PrivacyDisplayMode.MASK_CHARACTER ) {
                maskCeraterCount++;
                if( maskCeraterCount > 2 ) {
                    // text with more than 2 mask characters is treated as already masked
                    return text;
                }
            }
        }

        m_origText = text;
        // With mode MASK, "12345" is stored above and displayed as "1***5"; a null mode leaves the
        // text unchanged.
        PrivacyDisplayMode privacyModeNow = privacyDisplayMode();
        if( privacyModeNow != null ) {
            text = privacyModeNow.getFormattedText( text );
        }

        return text;
    }

    @Override
    public void setTypeface( Typeface tf, int style )
    {
        // A style of 0 (Typeface.NORMAL) does not replace the remembered style, so forcing NORMAL
        // for privacy does not lose the original bold or italic.
        if( style != 0 ) {
            m_origStyle = style;
        }
        style = isPrivacyModeActive() ? Typeface.NORMAL : style;
        super.setTypeface( tf, style );
    }

    @Override
    public void setTextColor( int color )
    {
        // The requested color is always remembered as the original, even when the privacy color is
        // shown instead.
        m_origColor = color;
        color = ( isPrivacyModeActive() && !m_keepOriginalTextColor ) ? m_privacyColor : m_origColor;
        super.setTextColor( color );
    }

    private void registerReceiver( BroadcastReceiver receiver )
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( PrivacyModeTextView.PRIVACY_MODE_ACTION );

        // setPrivacyText follows registration to catch up with any change broadcast while the view
        // was detached.
        m_broadcastManager.registerReceiver( receiver, intentFilter );
        setPrivacyText();
    }

    private void unRegisterReceiver( BroadcastReceiver receiver )
    {
        m_broadcastManager.unregisterReceiver( receiver );
    }

    /**
     * Called when the view is attached to a window.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if( m_broadcastReceiver != null ) {
            registerReceiver( m_broadcastReceiver );
        }
    }

    /**
     * Called when the view is detached from a window.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if( m_broadcastReceiver != null ) {
            unRegisterReceiver( m_broadcastReceiver );
        }
    }

    public void initPrivacyDisplayMode( PrivacyDisplayMode privacyDisplayMode )
    {
        // When the feature is not allowed, nothing is changed.
        if( !AllowedFeatures.PRIVACY_MODE.isAllowed( true ) ) {
            return;
        }
        m_defDisplayMode = privacyDisplayMode;
        // A null mode, or no holder in the context chain, stores the mode but sets up no receiver
        // and leaves the displayed text as it is.
        if( m_defDisplayMode != null && getIPrivacyModeHolder( getContext() ) != null ) {
            initBroadcast( getContext() );
            setPrivacyText();
        }
    }

    /**
     * Privacy mode configured for this view through its attributes.
     */
    public PrivacyDisplayMode initialPrivacyMode()
    {
        return m_initialDisplayMode;
    }

    /**
     * Actual privacy mode of this view; null when the privacy mode holder has privacy mode switched off.
     */
    public PrivacyDisplayMode privacyDisplayMode()
    {
        return m_privacyDisplayMode;
    }

    public boolean isPrivacyModeActive()
    {
        return m_privacyDisplayMode != null && m_privacyDisplayMode != PrivacyDisplayMode.NORMAL;
    }

    private void initBroadcast( Context context )
    {
        // The receiver is created once per view; if the view is not attached yet,
        // onAttachedToWindow registers it later.
        if( m_broadcastReceiver == null ) {
            m_broadcastManager = LocalBroadcastManager.getInstance( context );
            // The broadcast flag is ignored; setPrivacyText rereads the holder instead.
            m_broadcastReceiver = new PrivacyModeBroadcastReceiver( isPrivacyModeActive -> {
                setPrivacyText();
                return Unit.INSTANCE;
            } );
            if( isAttachedToWindow() ) {
                registerReceiver( m_broadcastReceiver );
            }
        }
    }

}
