/*
 * Builds the landing screen with read-only, two-factor and migration panels, in either the Impact
 * or the regular layout, and forwards panel clicks to a listener set by the host. createBundle
 * stores the single flag that decides whether the read-only panel is shown, and
 * onCreateViewGuarded reads it back from the fragment arguments. The Impact branch fills each
 * panel through initImpactButton, which sets icon, tint and both texts inside that panel. Clicks
 * are dropped until setOnLorvaViaLandingFragmentListener has been called.
 */
package atws.activity.lorvavia.landing;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import control.AllowedFeatures;

public class LorvaViaLandingFragment extends LorvaViaBaseFragment {
    /**
     * Argument key written by createBundle and read back in onCreateViewGuarded.
     */
    private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";
    /**
     * Null until the host sets it; every click handler checks it before calling.
     */
    private LorvaViaLandingListener m_listener;

    public interface LorvaViaLandingListener {
        void onReadOnlyClick();

        void onTwoFactorClick();

        void onMigrateClick();
    }

    public static Bundle createBundle(boolean bypass2FactorAuthAllowReadOnly) {
        Bundle args = new Bundle();
        args.putBoolean(BYPASS_2FACTOR_USE_RO, bypass2FactorAuthAllowReadOnly);
        return args;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        View readOnlyPanel, twoFactorPanel, migratePanel;

        // The Impact branch fills titles and panels from string and icon resources; the regular
        // branch only sets the description and migration texts and relies on the layout for the
        // rest.
        if (AllowedFeatures.isImpact()) {
            root = inflater.inflate(R.layout.impact_lorvavia_landing_fragment, container, false);

            ((TextView) root.findViewById(R.id.titleTextView)).setText(AndroidResources.getJoinedString(R.string.IMPACT_LORVAVIA_LANDING_TITLE, "${keyApp}"));
            ((TextView) root.findViewById(R.id.descriptionTextViews)).setText(AndroidResources.getJoinedString(R.string.IMPACT_LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));

            // Only the read-only icon is tinted, with the accent color resolved from the view's
            // theme; the other panels pass null, which clears any tint.
            readOnlyPanel = initImpactButton(root,
                    R.id.readOnlyPanel,
                    R.drawable.watchlist,
                    ColorStateList.valueOf(BaseUIUtil.getThemeColorForView(root, R.attr.colorAccent)),
                    R.string.ENTER_READ_ONLY,
                    R.string.IMPACT_LORVAVIA_LANDING_READ_ONLY_DESCRIPTION);

            // The classic-icon flag chooses between two icons for the two-factor panel.
            twoFactorPanel = initImpactButton(root,
                    R.id.twoFactorPanel,
                    AllowedFeatures.useClassicLorvaViaIcon() ? R.drawable.ib_key_icon : R.drawable.ic_impact_ib_key,
                    null,
                    R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE,
                    R.string.IMPACT_LORVAVIA_LANDING_TWO_FACTOR_DESCRIPTION);

            // When migration is hidden, the panel is made invisible and migratePanel stays null,
            // so no click listener is attached further down.
            if (AllowedFeatures.showLorvaViaMigration()) {
                migratePanel = initImpactButton(root,
                        R.id.migratePanel,
                        R.drawable.ic_lorvavia_migrate,
                        null,
                        AndroidResources.getJoinedString(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"),
                        AndroidResources.getString(R.string.IMPACT_LORVAVIA_LANDING_MIGRATE_DESCRIPTION));
            } else {
                migratePanel = null;
                BaseUIUtil.setVisible(root.findViewById(R.id.migratePanel), false);
            }
        } else {
            root = inflater.inflate(R.layout.lorvavia_landing_fragment, container, false);
            ((TextView) root.findViewById(R.id.descriptionTextViews)).setText(AndroidResources.getJoinedString(R.string.LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));

            readOnlyPanel = root.findViewById(R.id.readOnlyPanel);
            twoFactorPanel = root.findViewById(R.id.twoFactorPanel);
            // In the non-Impact layout the migrate panel is always present and wired, regardless
            // of showLorvaViaMigration.
            migratePanel = root.findViewById(R.id.migratePanel);

            ((TextView) migratePanel.findViewById(R.id.migrateTitleTextView)).setText(AndroidResources.getJoinedString(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"));
            ((TextView) migratePanel.findViewById(R.id.migrateDescriptionTextView)).setText(AndroidResources.getJoinedString(R.string.LORVAVIA_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));
        }

        // Missing arguments count as false, so by default the read-only panel is removed.
        final boolean bypass2FactorUseRo = getArguments() != null && getArguments().getBoolean(BYPASS_2FACTOR_USE_RO);
        if (bypass2FactorUseRo) {
            readOnlyPanel.setOnClickListener(v -> {
                // Clicks before setOnLorvaViaLandingFragmentListener is called are ignored.
                if (m_listener != null) {
                    m_listener.onReadOnlyClick();
                }
            });
        } else {
            // GONE also removes the panel from layout, so it takes no space.
            readOnlyPanel.setVisibility(View.GONE);
        }

        twoFactorPanel.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onTwoFactorClick();
            }
        });

        if (migratePanel != null) {
            migratePanel.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onMigrateClick();
                }
            });
        }

        return root;
    }

    public void setOnLorvaViaLandingFragmentListener(LorvaViaLandingListener listener) {
        m_listener = listener;
    }

    /**
     * Resolves both string ids and delegates to the CharSequence overload.
     */
    public static View initImpactButton(View root, int panelId, int iconId, ColorStateList imageTint, int captionId, int detailsId) {
        return initImpactButton(root, panelId, iconId, imageTint, AndroidResources.getString(captionId), AndroidResources.getString(detailsId));
    }

    /**
     * Looks up iconImageView, captionTextView and detailsTextView inside the given panel rather
     * than the whole root, so each panel needs its own child views with those ids; returns the
     * panel so callers can attach click handling.
     */
    public static View initImpactButton(View root, int panelId, int iconId, ColorStateList imageTint, CharSequence caption, CharSequence details) {
        View panel = root.findViewById(panelId);

        ImageView iconImageView = panel.findViewById(R.id.iconImageView);
        iconImageView.setImageResource(iconId);
        iconImageView.setImageTintList(imageTint);

        TextView captionTextView = panel.findViewById(R.id.captionTextView);
        captionTextView.setText(caption);

        TextView detailsTextView = panel.findViewById(R.id.detailsTextView);
        detailsTextView.setText(details);

        return panel;
    }
}
