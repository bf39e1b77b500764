/*
 * Fragment for the debug screen: it shows the version and identifier passed in its arguments, a
 * reset button and an optional request-push button. Clicks are forwarded to a
 * LorvaViaDebugListener set by the controller. The reset button's enabled state can be set before
 * or after the view exists, because it is kept in a field and applied when the view is inflated.
 */
package atws.activity.lorvavia.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

public class LorvaViaDebugFragment extends LorvaViaBaseFragment
{
    /**
     * Argument keys written by createBundle and read back in onCreateGuarded.
     */
    private static final String VERSION = "version";
    private static final String IDENTIFIER = "identifier";
    private static final String PUSH = "push";

    /**
     * Stays null until setOnLorvaViaDebugFragmentListener is called; every click handler checks
     * for null before using it.
     */
    private LorvaViaDebugListener m_listener;
    private String m_version;
    private String m_identifier;
    private boolean m_allowPush;
    private View m_resetLorvaViaBtn;

    /**
     * Remembered so a value set before onCreateViewGuarded still reaches the button once it is
     * inflated.
     */
    private boolean m_allowResetLorvaVia;

    /**
     * Arguments go through setArguments so the values outlive fragment recreation.
     */
    public static LorvaViaDebugFragment createFragment( int backStackId, String version, String identifier,  boolean allowPush ) {
        LorvaViaDebugFragment fragment = new LorvaViaDebugFragment();
        fragment.setArguments( createBundle( backStackId, version, identifier, allowPush ));
        return  fragment;
    }

    public static Bundle createBundle( int backStackId, String version, String identifier, boolean allowPush ) {
        // The base bundle carries the back stack id, and this screen's three values are added on
        // top of it.
        Bundle args = LorvaViaBaseFragment.createBundle( backStackId );
        args.putString( VERSION, version );
        args.putString( IDENTIFIER, identifier );
        args.putBoolean( PUSH, allowPush);
        return args;
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
        // getArguments is used without a null check, so the fragment must be built through
        // createFragment or createBundle.
        m_version = getArguments().getString( VERSION);
        m_identifier  = getArguments().getString( IDENTIFIER);
        m_allowPush = getArguments().getBoolean( PUSH );
    }

    public void allowResetLorvaVia( boolean allow ) {
        m_allowResetLorvaVia = allow;
        // Before the view is inflated the button is null, and only the field is updated;
        // onCreateViewGuarded applies it later.
        if ( m_resetLorvaViaBtn != null ) {
            BaseUIUtil.setEnabled(m_resetLorvaViaBtn, allow);
        }
    }

    @Override
    public View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.lorvavia_debug_fragment, container, false);

        View versionButton = view.findViewById(R.id.versionButton);
        versionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v ) {
                // Taps before a listener is set are dropped.
                if ( m_listener != null)
                     m_listener.onVersionClick();

            }
        });

        ((TextView)versionButton.findViewById( R.id.versionTextView )).setText(m_version);
        ((TextView)view.findViewById(R.id.identifierTextView )).setText(m_identifier );

        // The reference is kept so allowResetLorvaVia can update the button after inflation.
        m_resetLorvaViaBtn = view.findViewById(R.id.resetLorvaViaButton);
        m_resetLorvaViaBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v ) {
                if ( m_listener != null)
                    m_listener.onResetLorvaViaClick();
            }
        });

        // Applies any value set through allowResetLorvaVia before inflation.
        BaseUIUtil.setEnabled(m_resetLorvaViaBtn, m_allowResetLorvaVia );

        ((TextView)m_resetLorvaViaBtn.findViewById(R.id.resetLorvaViaLabel)).setText( AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_LABEL, "${keyApp}"  ) );
        ((TextView)m_resetLorvaViaBtn.findViewById(R.id.resetLorvaViaDescription)).setText( AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}" ));

        View pushBtn = view.findViewById(R.id.requestPushButton);

        // The push flag comes from the arguments; in the controller it is set only when a
        // registration id value exists.
        if ( m_allowPush ) {
            pushBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_listener != null)
                        m_listener.onRequestPushClick();
                }
            });

            ((TextView) pushBtn.findViewById(R.id.requestPushDescription)).setText(AndroidResources.getJoinedString(R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, "${keyApp}"));
        } else {
            // GONE also removes the hidden button's space from the layout, and no click listener
            // is attached.
            pushBtn.setVisibility( View.GONE );
        }

        return view;
    }

    /**
     * Replaces any previous listener; passing null silences all three buttons.
     */
    public void setOnLorvaViaDebugFragmentListener( LorvaViaDebugListener listener ) {
        m_listener = listener;
    }

    @Override
    public CharSequence getTitleText() {
        return AndroidResources.getJoinedString( R.string.LORVAVIA_DEBUG_TITLE2, "${keyApp}" );
    }

    /**
     * Implemented by LorvaViaDebugController.
     */
    public interface LorvaViaDebugListener {
        void onResetLorvaViaClick();
        void onVersionClick();
        void onRequestPushClick();
    }
}
