/*
 * Shows a bottom sheet that explains mid price orders with help text, an example image matching
 * the theme, and a help link resolved through the order edit subscription. For a new order, when
 * price cap presets are allowed, it also shows a price cap spinner, an offset editor and an offset
 * type spinner. These are filled from the preset response that the subscription holds. Apply
 * writes the chosen fields into the preset and the subscription's order state, while
 * apply-and-save writes them as the order request instead. Cancelling the dialog asks for
 * confirmation whenever the inputs differ from the preset. Back and skip hide the sheet rather
 * than dismissing it.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.lorrevik.OrderEditSubscription;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import atws.activity.base.SharedBaseFragment;
import atws.app.R;
import atws.shared.activity.orders.PriceCapFields;
import atws.shared.activity.orders.PriceCapGetPresetResponse;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.editor.DoubleStepAdapter;
import atws.shared.ui.editor.AlertController;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.ThemeUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;
import control.OrderSide;

import java.util.List;

import utils.LabelValue;

/**
 * Bottom sheet explaining mid price orders.
 * For new orders it also lets the user set a price cap preset.
 */
public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {

    /**
     * Option value that is selected when no default matches. When applyPriceCap maps the current
     * choice to it, the offset inputs are disabled.
     */
    static final private String NONE = "NONE";
    private TwsSpinnerEditor m_offsetEditor;
    private Spinner m_priceCapSpinner;
    private Spinner m_offsetTypeSpinner;
    private OrderSide m_orderSide;
    private BottomSheetBehavior<FrameLayout> m_behavior;
    /**
     * Copied from the fragment's isDataDelayed. While it is true, Apply is drawn at half alpha and
     * only shows a tooltip.
     */
    private boolean m_delayedData;
    private Button m_skipBtn;
    /**
     * Taken from the subscription's getTradeState and left unchanged when that returns null. While
     * it is null, the preset container is hidden and isPresetEnabled is false.
     */
    private PriceCapGetPresetResponse m_priceCapPreset;
    private View m_presetsContainer;
    private FrameLayout m_presetsContainerOuter;
    private View m_applyBtn;
    /**
     * The discard confirmation is kept so that onDestroy can close it and onSaveInstanceState can
     * record whether it is showing.
     */
    private AlertDialog m_alert;
    /**
     * Defaults restored from saved state; null means each editor falls back to the preset's own
     * value.
     */
    private String m_defaultPriceCap = null;
    private Double m_defaultOffset = null;
    private String m_defaultOffsetType = null;
    private View m_content;
    private LinkTextView m_helpText;
    private ImageView m_orderExampleImage;
    private TextView m_priceCapText;

    /**
     * Matches savePriceCapPreset except that it sends the fields through setOrderState instead of
     * setOrderRequest.
     */
    private void applyPriceCapValue() {
        if (isPresetEnabled()) {
            PriceCapFields pcf = createPriceCapData();
            m_priceCapPreset.setFields(pcf);

            OrderEditFragment fr = orderEditFragment();
            if (fr != null) {
                fr.markPriceCapAsChangedByUser();
                fr.getSubscription().setOrderState(pcf);
            }
        }
    }

    private PriceCapFields createPriceCapData() {
        // The spinners hold labels, and applyPriceCap and applyModifier turn the chosen label into
        // a stored value. An empty offset editor yields a null offset and so a null modifier cap.
        String priceCapValue = m_priceCapPreset.applyPriceCap((String) m_priceCapSpinner.getSelectedItem());
        Double offset = (Double) m_offsetEditor.getSelection();
        String modifierCap = offset != null ? Double.toString(offset) : null;
        String modifierValue = m_priceCapPreset.applyModifier((String) m_offsetTypeSpinner.getSelectedItem());
        return new PriceCapFields(priceCapValue, modifierCap, modifierValue);
    }

    private boolean dialogIsShown() {
        return m_alert != null && m_alert.isShowing();
    }

    /**
     * Runs for every cancel of the sheet. Only when the current inputs differ from the preset's
     * fields does it ask Yes/No; otherwise it dismisses at once, allowing state loss.
     */
    private void discardDialog() {
        if (isPresetEnabled()) {
            PriceCapFields data = createPriceCapData();
            boolean changesDiscarded = !data.equals(m_priceCapPreset.getFields());
            if (changesDiscarded) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b
                        .setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Answering No or cancelling the alert brings a hidden sheet back
                                // to collapsed, so the user sees the edits again.
                                if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                    m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                    m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                            }
                        });
                m_alert = b.create();
                m_alert.show();
                return;
            }
        }
        dismissAllowingStateLoss();
    }

    private void initPriceCapEditor(Spinner priceCapSpinner, PriceCapGetPresetResponse priceCapPreset,
            String defaultPriceCap) {
        if (priceCapSpinner == null || priceCapPreset == null) {
            return;
        }
        // The saved default is preferred, then the preset's getModifierValue.
        String sp = defaultPriceCap;
        if (sp == null) {
            sp = priceCapPreset.getModifierValue();
        }
        // The last option whose value equals the chosen value wins. With no match, the index of
        // the NONE option is used, or 0 when no NONE exists; for options [A, NONE, B] and no
        // match, index 1 is selected.
        int selectedEntry = -1;
        int noneEntryIndex = 0;
        List<LabelValue> options = priceCapPreset.getPriceCapDependencies();
        String[] strings = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            LabelValue v = options.get(i);
            strings[i] = v.getLabel();

            if (CommonUtils2.equalStrings(sp, v.getValue())) {
                selectedEntry = i;
            }
            if (NONE.equals(v.getValue())) {
                noneEntryIndex = i;
            }
        }
        priceCapSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, strings));
        priceCapSpinner.setSelection(selectedEntry > -1 ? selectedEntry : noneEntryIndex);
    }

    private void initPriceOffsetEditor(
            TwsSpinnerEditor<DoubleStepAdapter> StickyEditor,
            PriceCapGetPresetResponse priceCapPreset,
            Double defaultOffset) {
        if (StickyEditor == null || priceCapPreset == null) {
            return;
        }
        // The saved offset is preferred, then the preset's primary value parsed as a double. A
        // parse failure is logged and leaves the offset at 0.0.
        double offset = 0.0;
        try {
            offset = defaultOffset == null ?
                    Double.parseDouble(priceCapPreset.getPrimaryValue()) :
                    defaultOffset;
        } catch (NumberFormatException e) {
            CommonUtils2
                    .logMessage("Could not parse default price cap offset from presets. Offset value=" + priceCapPreset.getPrimaryValue());
        }
        // The cast truncates to 10737418, so the adapter receives -10737418 and 10737417 as its
        // bounds, followed by 0.01 and 2.
        int max = (int) 1.073741823E7;
        StickyEditor.setAdapter(new AlertController(getActivity(), -max, max - 1, 0.01, 2));
        StickyEditor.setSelection(Double.toString(offset));
    }

    private void initPriceOffsetTypeEditor(Spinner priceOffsetTypeSpinner, PriceCapGetPresetResponse priceCapPreset,
            String defaultOffsetType) {
        if (priceOffsetTypeSpinner == null || priceCapPreset == null) {
            return;
        }
        String sp = defaultOffsetType;
        if (sp == null) {
            sp = priceCapPreset.getExtraValue();
        }
        // Unlike the price cap spinner there is no NONE fallback: an unmatched value selects index
        // 0.
        int selectedEntry = 0;
        List<LabelValue> options = priceCapPreset.getModifierDependencies();
        String[] strings = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            LabelValue v = options.get(i);
            strings[i] = v.getLabel();
            if (CommonUtils2.equalStrings(sp, v.getValue())) {
                selectedEntry = i;
            }
        }
        priceOffsetTypeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, strings));
        priceOffsetTypeSpinner.setSelection(selectedEntry);
    }

    private void initSavePresetButtons() {
        // Apply-and-save stores the fields as the order request and closes the sheet.
        m_content.findViewById(R.id.applySaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePriceCapPreset();
                dismiss();
            }
        });
        m_applyBtn = m_content.findViewById(R.id.applyButton);
        m_applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With delayed data, Apply shows a tooltip over the outer preset container and
                // leaves the sheet open.
                if (m_delayedData) {
                    atws.shared.ui.tooltip.Tooltip.show(m_presetsContainerOuter, TooltipFactory.getInstance()
                            .create(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), v);
                } else {
                    applyPriceCapValue();
                    dismiss();
                }
            }
        });
    }

    /**
     * All three inputs exist only after the new-order branch of onCreateView, so this is false for
     * the plain help sheet.
     */
    private boolean isPresetEnabled() {
        return m_priceCapSpinner != null && m_offsetEditor != null && m_offsetTypeSpinner != null && m_priceCapPreset != null;
    }

    private OrderEditFragment orderEditFragment() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            return ((OrderEditActivity) activity).fragment();
        }
        return null;
    }

    /**
     * Refreshes the preset before the layout is inflated; the editor setups return early here
     * because the views are still null.
     */
    private void restoreData(Bundle savedInstanceState) {
        setPresetFromSubscription();
        if (savedInstanceState != null) {
            m_defaultPriceCap = savedInstanceState.getString("atws.activity.order.midprice.price.cap");
            // Double.MAX_VALUE marks a missing offset, so a stored offset of exactly that value
            // would also read as no default.
            double doubleValue = savedInstanceState.getDouble("atws.activity.order.midprice.offset", Double.MAX_VALUE);
            m_defaultOffset = doubleValue == Double.MAX_VALUE ? null : Double.valueOf(doubleValue);
            m_defaultOffsetType = savedInstanceState.getString("atws.activity.order.midprice.offset.type");
        } else {
            m_defaultPriceCap = null;
            m_defaultOffset = null;
            m_defaultOffsetType = null;
        }
    }

    private void savePriceCapPreset() {
        if (isPresetEnabled()) {
            PriceCapFields pci = createPriceCapData();
            m_priceCapPreset.setFields(pci);

            OrderEditFragment fr = orderEditFragment();
            if (fr != null) {
                fr.markPriceCapAsChangedByUser();
                fr.getSubscription().setOrderRequest(pci);
            }
        }
    }

    /**
     * Called from restoreData and again at the end of onCreateView. Only the second call, when the
     * views exist, fills the three editors.
     */
    private void setPresetFromSubscription() {
        OrderEditFragment fr = orderEditFragment();
        if (fr != null) {
            PriceCapGetPresetResponse priceCapPreset = fr.getSubscription().getTradeState();
            if (priceCapPreset != null) {
                m_priceCapPreset = priceCapPreset;
            }
            m_delayedData = fr.isDataDelayed();
        }
        if (m_presetsContainer != null) {
            BaseUIUtil.setVisible(m_presetsContainer, m_priceCapPreset != null);
        }
        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);
        if (m_applyBtn != null && m_delayedData) {
            m_applyBtn.setAlpha(0.5f);
        }
    }

    private void skipPriceCapSetting() {
        // Hiding the sheet makes BottomSheetDialog cancel itself, which routes through
        // discardDialog.
        m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every cancel passes through the discard check, and the back button only hides the sheet.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void cancel() {
                discardDialog();
            }

            @Override
            public void onBackPressed() {
                skipPriceCapSetting();
            }
        };
        // True only when the discard alert was showing when the state was saved.
        final boolean show = savedInstanceState != null && savedInstanceState.getBoolean("atws.activity.order.midprice.show_dialog");
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                m_behavior = BottomSheetBehavior.from(bottomSheet);
                // Peek height is five sixths of the screen height; a 1920-pixel screen gives 1600.
                m_behavior.setPeekHeight(BaseUIUtil.getScreenHeight(getContext()) * 5 / 6);
                // Hiding the restored sheet triggers cancel and so discardDialog, which shows the
                // alert again if the restored inputs still differ from the preset.
                if (show && !dialogIsShown()) {
                    m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreData(savedInstanceState);
        m_content = inflater.inflate(R.layout.mid_price_help, null);

        // Without arguments isNewOrder stays false, so the method returns before m_orderSide is
        // read.
        boolean isNewOrder = false;
        Bundle args = getArguments();
        if (args != null) {
            m_orderSide = OrderSide.get(args.getChar("atws.act.contractdetails.orderSide"));
            isNewOrder = args.getBoolean("atws.activity.order.midprice.is.new.order", false);
        }

        m_helpText = m_content.findViewById(R.id.help_text);
        Spanned spanned = Html.fromHtml(AndroidResources.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));

        m_helpText.stripUnderLines();
        Spanned link = BaseUIUtil.fromHtml(AndroidResources.getString(R.string.ZERO_SPREAD_HELP_LINK));
        m_helpText.setText(TextUtils.concat(spanned, " ", link), TextView.BufferType.SPANNABLE);
        // The URL for "mid_price_more" is fetched through the subscription and opened only on
        // success. Nothing happens when the host is not an order editor.
        m_helpText.linkClickCallback(() -> {
                    SharedBaseFragment fr = orderEditFragment();
                    if (fr != null) {
                        OrderEditSubscription oes = (OrderEditSubscription) fr.getSubscription();
                        oes.requestLink("mid_price_more", LinksUtils.getHelpUrl(),
                                new LinksUtils.UrlFetchCallback() {
                                    @Override
                                    public void onSuccess(String url) {
                                        BaseUIUtil.openUrl(url);
                                    }
                                });
                    }
                }
                , true);

        m_orderExampleImage = m_content.findViewById(R.id.order_example_image);
        m_orderExampleImage.setImageResource(ThemeUtils.isDarkMode(getContext()) ? R.drawable.midprice_help_dark : R.drawable.midprice_help_light);
        m_presetsContainer = m_content.findViewById(R.id.mid_price_preset_container);
        m_presetsContainerOuter = m_content.findViewById(R.id.mid_price_preset_container_outer);

        // This return leaves the three inputs null, so apply, save, discard and state saving skip
        // all preset work.
        if (!Control.getInstance().getAllowedFeatures().priceCapPresetsEnabled() || !isNewOrder) {
            m_presetsContainer.setVisibility(View.GONE);
            return m_content;
        }

        BaseUIUtil.setVisible(m_presetsContainer, m_priceCapPreset != null);
        m_priceCapText = m_content.findViewById(R.id.price_cap_text);
        m_priceCapText.setText(m_orderSide.isBuy()
                ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);

        m_priceCapSpinner = m_content.findViewById(R.id.priceCapSpinner);
        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the option that maps to NONE disables the offset editor and offset type
                // spinner and clears the offset text selection; any other choice re-enables them.
                if (m_priceCapPreset != null) {
                    String value = (String) m_priceCapSpinner.getAdapter().getItem(i);
                    boolean noCap = CommonUtils2.equalStrings(m_priceCapPreset.applyPriceCap(value), NONE);
                    m_offsetEditor.setEnabled(!noCap);
                    m_offsetTypeSpinner.setEnabled(!noCap);
                    if (!m_offsetEditor.isEnabled()) {
                        Selection.removeSelection(m_offsetEditor.getText());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        TextView priceCapOffsetText = m_content.findViewById(R.id.offset_text);
        priceCapOffsetText.setText(m_orderSide.isBuy() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
        m_offsetEditor = m_content.findViewById(R.id.priceCapOffsetEditor);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);

        m_offsetTypeSpinner = m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);

        initSavePresetButtons();

        m_skipBtn = m_content.findViewById(R.id.skip_btn);
        m_skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipPriceCapSetting();
            }
        });

        // Runs after every input exists, so the editors are filled and the apply button is dimmed
        // for delayed data.
        setPresetFromSubscription();
        return m_content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The alert is closed here so that it does not outlive the fragment.
        if (dialogIsShown()) {
            m_alert.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (isPresetEnabled()) {
            // The stored values are the mapped option values, which initPriceCapEditor and
            // initPriceOffsetTypeEditor compare against option values on restore.
            outState.putString("atws.activity.order.midprice.price.cap",
                    m_priceCapPreset.applyPriceCap((String) m_priceCapSpinner.getSelectedItem()));
            Double offset = (Double) m_offsetEditor.getSelection();
            // an empty offset is left out; restoreData treats a missing value as no default
            if (offset != null) {
                outState.putDouble("atws.activity.order.midprice.offset", offset);
            }
            outState.putString("atws.activity.order.midprice.offset.type",
                    m_priceCapPreset.applyModifier((String) m_offsetTypeSpinner.getSelectedItem()));
        }
        // onCreateDialog reads this flag to rebuild the discard alert.
        outState.putBoolean("atws.activity.order.midprice.show_dialog", dialogIsShown());
    }
}
