package atws.impact.options;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;

/**
 * Option chain settings: picks the simple or the detailed column set. A change is saved and the
 * chain is rebuilt with the new columns.
 */
public class ImpactOptionSettingFragment extends Fragment {

    public enum ColumnMode {
        SIMPLE("simple", R.string.IMPACT_OPTIONS_COLUMN_MODE_SIMPLE),
        DETAILED("detailed", R.string.IMPACT_OPTIONS_COLUMN_MODE_DETAILED);

        private final String m_codeName;
        private final int m_labelId;

        ColumnMode(String codeName, int labelId) {
            m_codeName = codeName;
            m_labelId = labelId;
        }

        public String codeName() {
            return m_codeName;
        }

        /** The saved mode; an empty or unknown setting is the simple one. */
        public static ColumnMode current() {
            String saved = TwsPersistentSettings.instance.getImpactOptionsColumnMode();
            return DETAILED.m_codeName.equals(saved) ? DETAILED : SIMPLE;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup group = new RadioGroup(inflater.getContext());
        TypedValue background = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        group.setBackgroundColor(background.data);
        group.setClickable(true);
        ColumnMode current = ColumnMode.current();
        for (ColumnMode mode : ColumnMode.values()) {
            RadioButton button = new RadioButton(inflater.getContext());
            button.setId(View.generateViewId());
            button.setText(mode.m_labelId);
            button.setTag(mode);
            group.addView(button);
            if (mode == current) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            ColumnMode mode = (ColumnMode) g.findViewById(checkedId).getTag();
            if (mode != ColumnMode.current()) {
                TwsPersistentSettings.instance.setImpactOptionsColumnMode(mode.codeName());
                Fragment parent = getParentFragment();
                if (parent instanceof ImpactOptionChainFragment) {
                    ((ImpactOptionChainFragment) parent).reloadColumns();
                }
            }
        });
        return group;
    }
}
