/*
 * Keeps the state of every FeatureIntro value. load reads saved records back into matching intros,
 * and encode writes all intros in declaration order. getTopFeatureIntro2 chooses the single intro
 * to show now. It first applies any pending upgrade state once through checkUpgrade2. It then
 * keeps intros that are waiting and currently showable, sorts them by descending priority, and
 * holds back the top one if it needs a 24-hour gap and any intro was shown within the last day.
 */
package atws.shared.persistent;

import atws.shared.app.BaseTwsPlatform;
import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import app.navigation.AppPlatformHolder;
import app.text.DelimitedTokenizer;
import common.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.CommonUtils2;

/**
 * Feature Intro Manager
 */
public class FeatureIntroManager implements StringEncoder, StringLoader {

    public static FeatureIntroManager instance;

    /**
     * Doubled so that whole intro records are kept apart from the single separators inside each
     * record.
     */
    public static final String SEPARATOR = KeyValueMap.separator + KeyValueMap.separator;

    /**
     * Exact match on the enum constant name; an unknown name gives null.
     */
    public static FeatureIntro findIntroByName(String name) {
        for (FeatureIntro fi : FeatureIntro.values()) {
            if (fi.name().equals(name)) {
                return fi;
            }
        }
        return null;
    }

    public static FeatureIntroManager getInstance() {
        if (instance == null) {
            instance = new FeatureIntroManager();
        }
        return instance;
    }

    /**
     * True when any intro, not just the one being considered, was shown less than 24 hours ago.
     */
    public static boolean hasRecentIntro() {
        for (FeatureIntro f : FeatureIntro.values()) {
            if (f.wasShownLessThan24hAgo()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            String encoded = featureIntro.encode();
            // The separator goes only between entries, so there is none at the start or end.
            if (sb.length() != 0) {
                sb.append(SEPARATOR);
            }
            sb.append(encoded);
        }
        return sb.toString();
    }

    /**
     * For a new user, every intro that can be shown now is marked as shown and given new-user
     * defaults, and every other intro waits to be shown. After an upgrade, only intros still in
     * their initial state become waiting.
     */
    public void checkUpgrade2() {
        boolean updated = false;
        String lastUpgradeState = TwsPersistentSettings.instance.getLastUpgradeState();
        CommonUtils2.logDebug("checkUpgrade() lastUpgradeState=" + lastUpgradeState);

        if (StringHelper.isNotEmpty(lastUpgradeState)) {
            for (FeatureIntro featureIntro : FeatureIntro.values()) {
                CommonUtils2.logDebug(" featureIntro=" + featureIntro);
                if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                    if (featureIntro.canBeShown()) {
                        CommonUtils2.logDebug(featureIntro.name() + " set as SHOWN, applyDefaults");
                        featureIntro.state(FeatureIntro.State.STATE_SHOWN);
                        featureIntro.applyDefaultsForNewUser();
                        updated = true;
                    } else {
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                        updated = true;
                    }
                } else if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.UPGRADE.codeName())) {
                    if (featureIntro.state() == FeatureIntro.State.STATE_INITIAL) {
                        CommonUtils2.logDebug(featureIntro.name() + " set as TO_BE_SHOWN");
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                        featureIntro.applyDefaultsForUpgradeUser();
                        updated = true;
                    }
                }
            }

            // Commits only if an intro's state changed.
            if (updated) {
                SharedPersistentStorage.getInstance().commit();
            }
            // Clearing the stored state makes later calls skip all of this, so each upgrade state
            // is applied once. It is cleared even when it matches neither code.
            TwsPersistentSettings.instance.setLastUpgradeState(null);
        }
    }

    @Override
    public void load(String value) {
        DelimitedTokenizer tok = new DelimitedTokenizer(value, SEPARATOR);
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            KeyValueMap map = new KeyValueMap(token);
            // Key 1 of each record holds the intro name; records naming no current intro are
            // skipped.
            FeatureIntro featureIntro = findIntroByName(map.getString(1));
            if (featureIntro != null) {
                featureIntro.init(map);
            }
        }
    }

    /**
     * 1) Feature Intros are not shown to Demo or Free users.
     *
     * 2) Choose only STATE_TO_BE_SHOWN Feature Intros if the corresponding
     * canBeShown() methods return true.
     *
     * 3) Sort Feature Intros by priority if there are more than one.
     *
     * 4) Do not show new FIs to the users that have been presented with one
     * recently (24 hours ago)
     *
     * @return FeatureIntro that must be shown to a user.
     */
    public FeatureIntro getTopFeatureIntro2() {
        // Returns before checkUpgrade2, so non-paid sessions leave the pending upgrade state in
        // place for a later paid login.
        if (!AppPlatformHolder.getSessionController().isPaidAccount()) {
            CommonUtils2.logDebug(" not allowed to display FeatureIntro for Demo or Free");
            return null;
        }
        checkUpgrade2();

        CommonUtils2.logDebug("getTopFeatureIntro()");
        List<FeatureIntro> canBeShown = new ArrayList<FeatureIntro>(FeatureIntro.values().length);
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            CommonUtils2.logDebug(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
            if (featureIntro.state() == FeatureIntro.State.STATE_TO_BE_SHOWN && featureIntro.canBeShown()) {
                canBeShown.add(featureIntro);
            }
        }

        Collections.sort(canBeShown, new Comparator<FeatureIntro>() {
            @Override
            public int compare(FeatureIntro lhs, FeatureIntro rhs) {
                // Descending order: with priorities 5 and 2 the intro with 5 comes first.
                // Collections.sort is stable, so equal priorities keep their declaration order.
                return rhs.priority() - lhs.priority();
            }
        });
        CommonUtils2.logDebug("getTopFeatureIntro() sorted=" + canBeShown);

        FeatureIntro result = null;
        if (!canBeShown.isEmpty()) {
            FeatureIntro toShow = canBeShown.get(0);
            // Only the top candidate is checked. If it needs the gap and some intro was shown 3
            // hours ago, nothing is shown, even if a lower candidate needs no gap.
            if (toShow.need24HourWait() && hasRecentIntro()) {
                CommonUtils2.logDebug(" not allowed to display multiple FeatureIntro dialogs in 24 h");
                result = null;
            } else {
                result = toShow;
            }
        }
        return result;
    }
}
