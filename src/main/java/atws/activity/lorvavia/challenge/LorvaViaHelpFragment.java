/*
 * Shows the help text. One of two string resources is chosen by AllowedFeatures.isImpact. Brand
 * substitutions are applied and the result is preprocessed, then rendered from HTML with a list
 * tag handler. Links in it respond to taps.
 */
package atws.activity.lorvavia.challenge;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.ListTagHandler;

import control.AllowedFeatures;

import app.locale.LocalizedStrings;

import app.resources.AndroidResources;

public class LorvaViaHelpFragment extends LorvaViaBaseFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_help_fragment, container, false);
        final TextView contentTextView = view.findViewById(R.id.contentTextView);
        // Impact builds use their own help text; all others use the second-generation description
        // string.
        final String description = AndroidResources.getString(AllowedFeatures.isImpact() ? R.string.IMPACT_LORVAVIA_HELP_DESCRIPTION : R.string.LORVAVIA_HELP_DESCRIPTION_2);
        contentTextView.setText(Html.fromHtml(preprocessHtml(LocalizedStrings.applyBrandSubstitutions(description)), null, ListTagHandler.createForActivity(getActivity())));
        // Without LinkMovementMethod, URL spans produced by Html.fromHtml would be shown but could
        // not be tapped.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        //skip for LorvaViaHelp fragment.
    }
}
