/*
 * Bottom-sheet dialog that changes how one record's chart is drawn and requested. It offers
 * chart-type toggles, a period list and a bar-size list that exclude each other, and check rows
 * whose visibility comes from the record's capability registry and the allowed features. The
 * constructor builds the views and fills them from the current subscription's key through
 * loadSettings, and only then attaches listeners, so loading never persists or resubscribes. Most
 * later changes end in applySettingsToChart, which builds a fresh TimeSeriesKey from the widget
 * state in createChartRequest and resubscribes; the show-lines and show-trades checks only persist
 * and redraw. The nested ChartPeriod and BarSize classes map period and bar-size codes to display
 * strings through static registries.
 */
package atws.shared.chart;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.ToggleButtonGroup;
import atws.shared.util.BaseUIUtil;

import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import history.AlertController;
import history.TimeSeriesPan;

import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.StringIds;
import app.ids.StyleRes;
import app.ids.ViewIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import utils.Logger;
import utils.StringList;

/**
 * Bottom sheet dialog for selecting chart type, period, bar size and display options.
 */
public class ChartSettingsDialog extends BottomSheetDialog {
   /**
    * Lower bound in pixels for the sheet's peek height; configureBottomSheet never lets the peek
    * fall below it, however short the screen.
    */
   public static final int minPeekHeight = (int) AndroidResources.getDimension2(ResourceIds.chart_settings_min_peek_height);
   /**
    * Upper bound in pixels for the sheet width; on wider screens the sheet is narrowed to this
    * value.
    */
   public static final int maxWidth = (int) AndroidResources.getDimension2(ResourceIds.chart_settings_max_width);

   /**
    * Supplies the chart subscription and chart view; each settings change is pushed through it.
    */
   public final ChartAdapter chartHost;
   public final AbstractActivityLogic baseActivity;
   public final View contentView;

   public final Record record;
   /**
    * Fixed for the dialog's lifetime; it decides whether the trading row and extra panel are shown
    * and whether their listener and panel are created at all.
    */
   public final boolean tradingEnabled;
   public final boolean darkTheme;

   public final ToggleButtonGroup<ChartType> periodSelector;
   public final ChartItemAdapter periodAdapter;
   public final ChartItemAdapter barSizeAdapter;

   public final View barSizeRow;
   public final CompoundButton primaryCheck;
   public final CompoundButton showTradesCheck;
   public final CompoundButton showLinesCheck;

   public final View studiesRow;
   public final CompoundButton studiesCheck;
   public final CompoundButton tradingCheck;
   public final View indicatorsRow;
   public final CompoundButton indicatorsCheck;

   /**
    * Stays null unless tradingEnabled; onStop and the posted refresh check for null before using
    * it.
    */
   public ComponentLogger extraPanel;
   /**
    * Loaded from the subscription key, then overwritten by the type toggles and by the list
    * listeners when a selection forces BAR or LINE.
    */
   public ChartType chartType;


   public ChartSettingsDialog(Activity owner, final ChartAdapter chartAdapter, Record record, AbstractActivityLogic activity, boolean darkTheme) {
      super(owner, darkTheme ? StyleRes.chart_settings_dark : StyleRes.chart_settings_light);
      setOwnerActivity(owner);
      this.darkTheme = darkTheme;
      this.chartHost = chartAdapter;
      this.record = record;
      this.baseActivity = activity;

      String symbol = record.getSymbol();
      CapabilityRegistry capabilities = record.getCapabilityRegistry();
      boolean denied = capabilities.isDenied(capabilities.getDefaultName(symbol));

      AllowedFeatures allowed = Control.getInstance().getStatus();
      // Needs both the study-config feature and a denied default name; the same denied test
      // decides in createChartRequest whether allowed bar sizes go into the request.
      tradingEnabled = allowed.isStudyConfig() && denied;

      contentView = getLayoutInflater().inflate(LayoutIds2.chart_settings_dialog, null);

      ViewGroup group = (ViewGroup) contentView.findViewById(ViewIds.chart_type_group);
      // Empties the layout before ToggleButtonGroup fills it for ChartType.basicTypes.
      group.removeAllViews();
      periodSelector = new ToggleButtonGroup<>(periodToggleListener, 12, group, darkTheme, ChartType.basicTypes);

      RecyclerView listView = (RecyclerView) contentView.findViewById(ViewIds.period_list);
      listView.setHasFixedSize(true);
      StringList periods = capabilities.getAllowed(symbol);
      periodAdapter = new PointSeriesPainter(periods, getContext());
      listView.setAdapter(periodAdapter);

      RecyclerView barSizeList = (RecyclerView) contentView.findViewById(ViewIds.bar_size_list);
      barSizeList.setHasFixedSize(true);
      // Same listNames list that onToggle later uses to check whether a bar size is valid.
      StringList barSizes = capabilities.listNames(symbol);
      barSizeAdapter = new ChartRangeAdapter(barSizes, getContext());
      barSizeList.setAdapter(barSizeAdapter);

      barSizeRow = contentView.findViewById(ViewIds.reversed_row);
      // Row for primaryCheck; createChartRequest ignores that check whenever this row is hidden.
      barSizeRow.setVisibility(capabilities.isRequired() ? View.VISIBLE : View.GONE);

      primaryCheck = (CompoundButton) contentView.findViewById(ViewIds.reversed_check);

      View showTradesRow = contentView.findViewById(ViewIds.show_trades_row);
      BaseUIUtil.setVisible(showTradesRow, allowed.isChartTrader() && ChartTraderModel.isChartTraderSupported(record));
      showTradesCheck = (CompoundButton) contentView.findViewById(ViewIds.show_trades_check);
      // Initial state from persistent settings; loadSettings sets it again when the subscription
      // has a key.
      showTradesCheck.setChecked(TwsPersistentSettings.instance.isShowJaltaVio());

      View showLinesRow = contentView.findViewById(ViewIds.show_lines_row);
      BaseUIUtil.setVisible(showLinesRow, allowed.isChartTrader());
      showLinesCheck = (CompoundButton) contentView.findViewById(ViewIds.show_lines_check);
      showLinesCheck.setChecked(TwsPersistentSettings.instance.isLargerCharts());

      studiesRow = contentView.findViewById(ViewIds.studies_row);
      studiesRow.setVisibility(capabilities.isVisible(symbol) ? View.VISIBLE : View.GONE);
      studiesCheck = (CompoundButton) contentView.findViewById(ViewIds.studies_check);

      View tradingRow = contentView.findViewById(ViewIds.trading_row);
      BaseUIUtil.setVisible(tradingRow, tradingEnabled);
      View extraPanelContainer = contentView.findViewById(ViewIds.extra_panel_container);
      // The extra panel container shares the trading row's visibility.
      BaseUIUtil.setVisible(extraPanelContainer, tradingEnabled);
      tradingCheck = (CompoundButton) contentView.findViewById(ViewIds.trading_check);

      Vector<String> allowKeys = capabilities.getAllowKeys();
      indicatorsRow = contentView.findViewById(ViewIds.indicators_row);
      // Shown only when there are allow keys, the same keys createChartRequest puts into the
      // request.
      indicatorsRow.setVisibility(!allowKeys.isEmpty() ? View.VISIBLE : View.GONE);
      indicatorsCheck = (CompoundButton) contentView.findViewById(ViewIds.indicators_check);

      // Runs before any listener is attached, so its setChecked and setSelectedItem calls update
      // the widgets without persisting values or resubscribing.
      loadSettings();

      // Brings the persisted studies flag into line with the trading check that loadSettings
      // derived from the key's tags; for example, tags present but flag false stores true.
      if (tradingEnabled && tradingCheck.isChecked() != TwsPersistentSettings.instance.isChartStudies()) {
         TwsPersistentSettings.instance.setChartStudies(tradingCheck.isChecked());
      }

      // Picking a period clears the bar size. Null selections are ignored, which also keeps the
      // other list's clearing call from re-entering here.
      periodAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener() {
         @Override
         public void onSelectionChanged(SelectableAdapter adapter, int[] added, int[] removed) {
            if (adapter.getSelectedItem() != null) {
               barSizeAdapter.setSelectedItem(null);
               // Unless the current type is an extended one, a period selection switches the type
               // to BAR and the toggles are updated to match.
               if (chartType == null || !ChartType.isExtendedName(chartType.getName())) {
                  chartType = ChartType.BAR;
                  refreshPeriodSelector();
               }
               applySettingsToChart();
            }
         }
      });

      barSizeAdapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener() {
         @Override
         public void onSelectionChanged(SelectableAdapter adapter, int[] added, int[] removed) {
            String value = (String) adapter.getSelectedItem();
            if (value != null) {
               // Picking a bar size clears the period, mirroring the period listener.
               periodAdapter.setSelectedItem(null);
               String symbol = record.getSymbol();
               CapabilityRegistry capabilities = record.getCapabilityRegistry();

               // An extended type is kept only if the registry matches it to this bar size;
               // otherwise the type drops to LINE.
               if (chartType != null && ChartType.isExtendedName(chartType.getName()) && !capabilities.isMatch(symbol, value)) {
                  chartType = ChartType.LINE;
                  refreshPeriodSelector();
               }
               applySettingsToChart();
            }
         }
      });

      // Tapping anywhere on a row flips its check, and the check's listener does the work, so row
      // taps and checkbox taps behave the same.
      barSizeRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            primaryCheck.setChecked(!primaryCheck.isChecked());
         }
      });
      primaryCheck.setOnCheckedChangeListener(checkedListener);

      showTradesRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showTradesCheck.setChecked(!showTradesCheck.isChecked());
         }
      });
      showTradesCheck.setOnCheckedChangeListener(checkedListener);

      showLinesRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showLinesCheck.setChecked(!showLinesCheck.isChecked());
         }
      });
      showLinesCheck.setOnCheckedChangeListener(checkedListener);

      studiesRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            studiesCheck.setChecked(!studiesCheck.isChecked());
         }
      });
      studiesCheck.setOnCheckedChangeListener(checkedListener);

      indicatorsRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            indicatorsCheck.setChecked(!indicatorsCheck.isChecked());
         }
      });
      indicatorsCheck.setOnCheckedChangeListener(checkedListener);

      // The trading row gets no click handler or listener when trading is disabled; it is hidden
      // in that case.
      if (tradingEnabled) {
         tradingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               tradingCheck.setChecked(!tradingCheck.isChecked());
            }
         });
         tradingCheck.setOnCheckedChangeListener(checkedListener);
      }

      // Must come before configureBottomSheet, which reads the content view's parent; that parent
      // exists only once the dialog has placed the view.
      setContentView(contentView);
      configureBottomSheet(contentView);
      if (tradingEnabled) {
         // Attached after the content is set, into the container made visible for the same
         // tradingEnabled case.
         attachExtraPanel((ViewGroup) extraPanelContainer);
      }
      setCanceledOnTouchOutside(true);
   }

   /**
    * Sizes the sheet from the current display: peek is half the height in portrait and two thirds
    * in landscape, never below minPeekHeight, and width is capped at maxWidth. For a 1080x1920
    * portrait screen the peek is max(960, minPeekHeight); in landscape with height 1080 it is
    * max(720, minPeekHeight). The content view's parent must be a bottom-sheet container with
    * CoordinatorLayout params, or the casts and BottomSheetBehavior.from fail.
    */
   public static void configureBottomSheet(View contentView) {
      ViewParent parent = contentView.getParent();
      View containerView = (View) parent;
      BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(containerView);

      DisplayMetrics m = BaseUIUtil.getDisplayMetricsForContext(contentView.getContext());
      int height = m.heightPixels > m.widthPixels  // is portrait ?
              ? Math.max(m.heightPixels / 2, minPeekHeight)
              : Math.max(m.heightPixels * 2 / 3, minPeekHeight);
      behavior.setPeekHeight(height);
      // Dragging down cannot hide the sheet; it is dismissed by cancelling, including touches
      // outside.
      behavior.setHideable(false);

      ViewGroup.LayoutParams lp0 = containerView.getLayoutParams();
      CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) lp0;
      lp.width = Math.min(m.widthPixels, maxWidth);
   }

   public boolean isDarkTheme() {
      return darkTheme;
   }

   /**
    * Adjusts the lists so the newly toggled chart type has a usable selection, then updates the
    * toggles and resubscribes.
    */
   public final ToggleButtonGroup.ToggleHost<ChartType> periodToggleListener = new ToggleButtonGroup.ToggleHost<ChartType>() {
      @Override
      public void onToggle(ChartType period) {
         chartType = period;
         String symbol = record.getSymbol();
         CapabilityRegistry capabilities = record.getCapabilityRegistry();
         String currentSelection = barSizeAdapter.getSelectedItem();

         // For a non-extended type a bar size is always selected and the period cleared: the
         // current bar size, else one converted from the selected period, kept only if listNames
         // offers it, else the first listed. With no bar size and period P selected,
         // periodToBarSize(P) is used if listed, otherwise options.getString(0).
         if (!ChartType.isExtended(chartType)) {
            String selected = periodAdapter.getSelectedItem();
            if (currentSelection == null && selected != null) {
               currentSelection = AlertController.periodToBarSize(selected);
            }
            StringList options = capabilities.listNames(symbol);
            String selectedBarSize = currentSelection != null && options.contains(currentSelection) ? currentSelection : options.getString(0);
            barSizeAdapter.setSelectedItem(selectedBarSize);
            periodAdapter.setSelectedItem(null);
         } else if (currentSelection != null && !capabilities.isMatch(symbol, currentSelection)) {
            String rangeName = capabilities.getPreferred(symbol);
            barSizeAdapter.setSelectedItem(rangeName);
         }
         refreshPeriodSelector();
         applySettingsToChart();
      }

      @Override
      public Context context() {
         return getContext();
      }
   };

   /**
    * One handler for every check, which tells them apart by identity.
    */
   public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         // Show-lines changes only the chart size: the host activity resizes when it implements
         // ChartHostActivity, and the chart is refreshed without a new request.
         if (buttonView == showLinesCheck) {
            TwsPersistentSettings.instance.setLargerCharts(isChecked);
            Activity activity = getOwnerActivity();
            if (activity instanceof ChartSubscription.ChartHostActivity) {
               ChartSubscription.ChartHostActivity host = (ChartSubscription.ChartHostActivity) activity;
               host.updateChartSize();
            }
            chartHost.refreshChart();
         } else if (buttonView == showTradesCheck) {
            TwsPersistentSettings.instance.setShowJaltaVio(isChecked);
            ChartSubscription subscription = chartHost.getChartSubscription();
            if (subscription != null) {
               subscription.setFullScreenAndSync(isChecked);
            }
            chartHost.getChartView().invalidate();
         } else {
            if (buttonView == primaryCheck) {
               TwsPersistentSettings.instance.setChartOrth(isChecked);
            } else if (buttonView == studiesCheck) {
               TwsPersistentSettings.instance.setChartIndicators(isChecked);
            } else if (buttonView == indicatorsCheck) {
               TwsPersistentSettings.instance.setChartAnnotations(isChecked);
            } else if (buttonView == tradingCheck) {
               // Extra-panel updates are suspended while the studies flag is written and resumed
               // afterwards. The panel exists here because this listener is set on tradingCheck
               // only when tradingEnabled, the case in which the constructor builds it.
               extraPanel.suspendUpdates();
               TwsPersistentSettings.instance.setChartStudies(isChecked);
               extraPanel.resumeUpdates();
            }
            // The remaining checks are persisted first, then the request is rebuilt from the
            // current widget state.
            applySettingsToChart();
         }
      }
   };

   public boolean isTradingChecked() {
      return tradingCheck.isChecked();
   }

   /**
    * Goes through setChecked, so once the trading listener is installed this persists the flag and
    * resubscribes just like a tap.
    */
   public void setTradingChecked(boolean next) {
      tradingCheck.setChecked(next);
   }

   /**
    * No-op until the host has a subscription; otherwise builds a key from the current widgets and
    * passes it to subscribeToChartKey with true.
    */
   public final void applySettingsToChart() {
      ChartSubscription subscription = chartHost.getChartSubscription();
      if (subscription != null) {
         TimeSeriesKey info = createChartRequest();
         subscription.subscribeToChartKey(info, true);
      }
   }

   /**
    * Copies the subscription's key into the widgets; does nothing when there is no subscription or
    * no key. Empty period or label text becomes no selection. Each argument-based check is on only
    * when its array or list is non-empty: extra args of length 2 check studiesCheck, while null or
    * length 0 leave it off.
    */
   public void loadSettings() {
      ChartSubscription subscription = chartHost.getChartSubscription();
      if (subscription == null) {
         return;
      }

      TimeSeriesKey key = subscription.getTimeSeriesKey();
      if (key != null) {
         chartType = key.getMode();
         periodSelector.updateChecked(chartType);

         String period = key.getPeriod();
         periodAdapter.setSelectedItem(CommonUtils2.isEmptyText(period) ? null : period);

         String label = key.getLabel();
         barSizeAdapter.setSelectedItem(!CommonUtils2.isEmptyText(label) ? label : null);
         primaryCheck.setChecked(key.getReversed());
         studiesCheck.setChecked(key.getExtraArgs() != null && key.getExtraArgs().length > 0);
         indicatorsCheck.setChecked(key.getDefaultArgs() != null && key.getDefaultArgs().length > 0);

         // The trading check is left as it is when trading is disabled.
         if (tradingEnabled) {
            List<String> tags = key.getTags();
            tradingCheck.setChecked(tags != null && !tags.isEmpty());
         }

         showTradesCheck.setChecked(TwsPersistentSettings.instance.isShowJaltaVio());
         showLinesCheck.setChecked(TwsPersistentSettings.instance.isLargerCharts());
      }
   }

   @Override
   public void onStart() {
      // Calls stopScroll with true before the sheet shows, and onStop calls it with false, so the
      // two calls bracket the dialog's visible time.
      chartHost.getChartView().stopScroll(4L, true);
      super.onStart();
   }

   @Override
   public void onStop() {
      // The panel is closed when the dialog stops.
      if (extraPanel != null) {
         extraPanel.close();
      }
      chartHost.getChartView().stopScroll(4L, false);
      super.onStop();
   }

   /**
    * Builds the extra panel, whose changes resubscribe, and adds its view to the given container.
    * It then asks the activity's helper, which must be a ChartSubscription, to run a callback once
    * its pending subscription starts.
    */
   public final void attachExtraPanel(ViewGroup tradingRow) {
      extraPanel = new ComponentLogger(this, record.getSymbol(), new ChartSettingsHelper.ChangeListener() {
         @Override
         public void onChanged() {
            applySettingsToChart();
         }
      });

      View container = extraPanel.getView();
      tradingRow.addView(container);

      ChartSubscription ds = (ChartSubscription) baseActivity.getHelper();
      ds.startPendingSubscription(new Runnable() {
         @Override
         public void run() {
            // The callback may arrive after dismissal; isShowing skips it then. The refresh is
            // posted to the decor view so it runs in that view's message queue after current work.
            if (isShowing()) {
               Window window = getWindow();
               View decorView = window.peekDecorView();
               decorView.post(new Runnable() {
                  @Override
                  public void run() {
                     if (extraPanel != null) {
                        extraPanel.suspendUpdates();
                        extraPanel.refreshView();
                     }
                  }
               });
            }
         }
      });
   }

   /**
    * Reads display metrics afresh, so calling it after the display size changes recomputes peek
    * height and width.
    */
   public void refreshLayout() {
      configureBottomSheet(contentView);
   }

   public final void refreshPeriodSelector() {
      periodSelector.updateChecked(chartType);
   }

   /**
    * Builds the key from the current widgets. Each optional part is included only when its check
    * is on and its row visible, so a checked but hidden row adds nothing: studies give the
    * registry's rights, indicators the allow keys, primaryCheck the reversed flag. Allowed bar
    * sizes go in only when the default name is denied. Both list selections are passed, and
    * because each list's listener clears the other, at most one is normally set.
    */
   public final TimeSeriesKey createChartRequest() {
      CapabilityRegistry capabilities = record.getCapabilityRegistry();
      String symbol = record.getSymbol();
      String[] isSpecialTypes = studiesCheck.isChecked() && studiesRow.getVisibility() == View.VISIBLE
              ? capabilities.getRights(symbol).toStringArray()
              : null;
      String[] indicatorsAnnotations = indicatorsCheck.isChecked() && indicatorsRow.getVisibility() == View.VISIBLE
              ? capabilities.getAllowKeys().toStringArray()
              : null;
      boolean drawReversed = primaryCheck.isChecked() && barSizeRow.getVisibility() == View.VISIBLE;

      String defaultSourcePrice = capabilities.getDefaultName(symbol);
      List<String> studiesConfig = capabilities.isDenied(defaultSourcePrice)
              ? ChartSubscription.getAllowedBarSizes(symbol)
              : null;
      CommonUtils2.logDebug("ChartSettingsDialog.createRequest()" +
              " defaultSourcePrice=" + defaultSourcePrice +
              " studiesConfig=" + studiesConfig);
      return new TimeSeriesKey(record.getContract(), defaultSourcePrice,
              barSizeAdapter.getSelectedItem(), periodAdapter.getSelectedItem(), chartType,
              isSpecialTypes, indicatorsAnnotations, studiesConfig, drawReversed,
              StudyPeriodHelper.isAutoSubscribe(symbol), TimeSeriesPan.NONE);
   }

   /**
    * Display item for a period code; its label and description are resolved once, at construction,
    * from string resources.
    */
   public static class ChartPeriod implements ChartItemAdapter.ChartItem {
      /**
       * Shared static registry keyed by code; getOrCreate also adds to it at run time.
       */
      public static final Map<String, ChartPeriod> registry = new HashMap<>();

      public final String key;
      public final String label;
      public final String description;

      static {
         register("2h", StringIds.period_2h, StringIds.period_2h_description);

         register("1d", StringIds.period_1d, StringIds.period_1d_description);
         register("2d", StringIds.period_2d, StringIds.period_2d_description);

         register("1w", StringIds.period_1w, StringIds.period_1w_description);
         register("1m", StringIds.period_1m, StringIds.period_1m_description);
         register("3m", StringIds.period_3m, StringIds.period_3m_description);
         register("6m", StringIds.period_6m, StringIds.period_6m_description);
         register("1y", StringIds.period_1y, StringIds.period_1y_description);
         register("2y", StringIds.period_2y, StringIds.period_2y_description);
         register("5y", StringIds.period_5y, StringIds.period_5y_description);
      }

      public ChartPeriod(String key, int text, int description) {
         this.key = key;
         // -1 means no resource, so the code itself is shown; an unregistered "7d" displays as
         // "7d".
         this.label = text == -1 ? key : AndroidResources.getString(text);
         this.description = description == -1 ? key : AndroidResources.getString(description);
      }

      public static void register(String k, int text, int description) {
         registry.put(k, new ChartPeriod(k, text, description));
      }

      /**
       * Returns null for an unregistered code.
       */
      public static ChartPeriod find(String key) {
         return registry.get(key);
      }

      /**
       * Unlike find, never returns null: an unknown code is logged, given a fallback item that
       * shows the code itself, and stored so later calls return it without logging again.
       */
      public static ChartPeriod getOrCreate(String key) {
         ChartPeriod value = registry.get(key);
         if (value == null) {
            CommonUtils2.logErrorMessage("no translation for ChartPeriod[" + key + "]");
            value = new ChartPeriod(key, -1, -1);
            registry.put(key, value);
         }
         return value;
      }

      @Override
      public String tag() {
         return key;
      }

      @Override
      public String getText() {
         return label;
      }

      @Override
      public String getDescription() {
         return description;
      }
   }

   /**
    * Same scheme as ChartPeriod for bar-size codes, but with its own registry, so a code such as
    * "1d" maps to different items in the two classes.
    */
   public static class BarSize implements ChartItemAdapter.ChartItem {
      public static final Map<String, BarSize> registry = new HashMap<>();

      public final String key;
      public final String label;
      public final String description;

      static {
         register("1min", StringIds.bar_size_1min, StringIds.bar_size_1min_description);
         register("2min", StringIds.bar_size_2min, StringIds.bar_size_2min_description);
         register("5min", StringIds.bar_size_5min, StringIds.bar_size_5min_description);
         register("15min", StringIds.bar_size_15min, StringIds.bar_size_15min_description);
         register("30min", StringIds.bar_size_30min, StringIds.bar_size_30min_description);
         register("1h", StringIds.bar_size_1h, StringIds.bar_size_1h_description);
         register("4h", StringIds.bar_size_4h, StringIds.bar_size_4h_description);
         register("1d", StringIds.bar_size_1d, StringIds.bar_size_1d_description);
         // The 1w and 1m bar sizes reuse the period string resources.
         register("1w", StringIds.period_1w, StringIds.period_1w_description);
         register("1m", StringIds.period_1m, StringIds.period_1m_description);
      }

      public BarSize(String key, int text, int description) {
         this.key = key;
         this.label = text == -1 ? key : AndroidResources.getString(text);
         this.description = description == -1 ? key : AndroidResources.getString(description);
      }

      public static void register(String k, int text, int description) {
         registry.put(k, new BarSize(k, text, description));
      }

      public static BarSize find(String key) {
         return registry.get(key);
      }

      /**
       * Same fallback as ChartPeriod.getOrCreate: unknown codes are logged once and cached with
       * the code as their text.
       */
      public static BarSize getOrCreate(String key) {
         BarSize value = registry.get(key);
         if (value == null) {
            CommonUtils2.logErrorMessage("no translation for BarSize[" + key + "]");
            value = new BarSize(key, -1, -1);
            registry.put(key, value);
         }
         return value;
      }

      @Override
      public String tag() {
         return key;
      }

      @Override
      public String getText() {
         return label;
      }

      @Override
      public String getDescription() {
         return description;
      }
   }
}
