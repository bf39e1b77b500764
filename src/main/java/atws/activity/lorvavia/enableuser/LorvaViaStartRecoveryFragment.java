/*
 * Offers to start recovery, with a recover button and an optional dismiss button whose clicks go
 * to a StartRecoveryListener. createFragment stores the summary message resource id and the
 * dismiss label in the arguments, and onCreateViewGuarded reads them back. A helper scans a fixed
 * list of package names for another installed app at or above a minimum version code. When it
 * finds one, it fills a warning label with a formatted message naming that app.
 */
package atws.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.AndroidResources;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaStartRecoveryFragment extends LorvaViaBaseFragment {

    /**
     * Minimum versionCode an installed package must have to be counted by installedMergedAppName.
     */
    private static final int FIRST_MERGED_ATWS_VERSION = 945;
    /**
     * Package names of app flavors checked for an installed merged app
     */
    private static final String[] ATWS_FLAVORS_PACKAGE_NAMES = new String[]{
            "handytrader.app", "atws.app", "activotrade.app", "agoramobile.app", "albilad.app",
            "alistithmar.app", "arta.app", "atws.amazon.app", "blackbull.app", "dbm.app", "lynxtrading.app",
            "mexem.app", "mexem.gt.app", "captrader.app", "derayah.app", "derayah.gt.app", "cainvest.app",
            "com.hsbc.app", "com.hsbc.hsbcuaeworldtrader", "com.ibkr.gt.app", "com.ibkr.handyinvest.app",
            "fxflat.app", "ott.app", "iur.app", "easybroker.app", "easybroker.gt.app", "com.clientam.agm.app",
            "com.clientam.handydsa", "com.ibkr.impact.app", "europacific.app", "myriad.app", "riyadglobal.app",
            "snb.app", "zacks.app", "interactive_il.gt.app"};

    private StartRecoveryListener m_listener;
    private static final String MESSAGE = "message";
    private static final String DISMISS_BUTTON = "dismissedButton";

    public static LorvaViaStartRecoveryFragment createFragment(int messageId) {
        LorvaViaStartRecoveryFragment fragment = new LorvaViaStartRecoveryFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE, messageId);
        // createFragment always sets this value, so the dismiss button is shown for fragments
        // built here; a value of zero would hide it.
        args.putInt(DISMISS_BUTTON, R.string.NO_THANKS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Walks the package list in order and returns the label of the first qualifying app, or null
     * when none qualifies.
     */
    private static String installedMergedAppName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String myPackageName = ctx.getPackageName();
        String myAppName = ctx.getApplicationInfo().loadLabel(pm).toString();
        for (String pName: ATWS_FLAVORS_PACKAGE_NAMES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // the empty catch then moves on to the next name.
                PackageInfo pInfo = pm.getPackageInfo(pName, 0);
                if (pInfo.versionCode >= FIRST_MERGED_ATWS_VERSION) {
                    String pAppName = pInfo.applicationInfo.loadLabel(pm).toString();
                    // The running app is excluded by package name or by label, ignoring case, so
                    // another package that shows this app's label is not reported either.
                    boolean samePackage = myPackageName.equalsIgnoreCase(pName);
                    boolean sameApp = myAppName.equalsIgnoreCase(pAppName);
                    if (!samePackage && !sameApp) {
                        return pAppName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_start_recovery_fragment, container, false);
        Button recoveryButton = content.findViewById(R.id.recoverButton);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null) {
                    m_listener.onRecover();
                }
            }
        });
        Button dismiss2Button = content.findViewById(R.id.dismissButton);
        // Zero means no label was given, and the dismiss button is removed from the layout with
        // GONE.
        int dismissBtnText = getArguments().getInt(DISMISS_BUTTON, 0);
        if (dismissBtnText == 0) {
            dismiss2Button.setVisibility(View.GONE);
        } else {
            dismiss2Button.setText(dismissBtnText);
            dismiss2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null) {
                        m_listener.onDismiss2();
                    }
                }
            });
        }
        TextView summary = content.findViewById(R.id.recoverySummary);
        // MESSAGE is read as a string resource id with no default; createFragment always stores
        // one.
        summary.setText(getArguments().getInt(MESSAGE));
        return content;
    }

    public void setOnLorvaViaStartRecoveryFragmentListener(StartRecoveryListener listener) {
        m_listener = listener;
    }

    private void showAuthTakeoverWarningIfNeeded(TextView warningLabel) {
        // When no other qualifying app is found, the label is left unchanged and keeps its layout
        // visibility.
        String installedApp = installedMergedAppName(getActivity());
        if (installedApp != null) {
            String warningText = AndroidResources.getFormattedString(R.string.LORVAVIA_RECOVERY_LOCAL_INSTALL_WARNING,
                    installedApp,
                    "Example Trading App",
                    AndroidResources.getString(R.string.SERVICES),
                    AndroidResources.getString(R.string.LOGIN),
                    AndroidResources.getString(R.string.AUTHENTICATE),
                    AndroidResources.getString(R.string.ADD_USER));
            warningLabel.setText(warningText);
            warningLabel.setVisibility(View.VISIBLE);
        }
    }

    public interface StartRecoveryListener {
        void onRecover();

        void onDismiss2();
    }
}
