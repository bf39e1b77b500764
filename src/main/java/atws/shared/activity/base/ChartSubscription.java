/*
 * Connects one chart for a contract and its record to the time-series manager, an orders model and
 * the host's paint callback. onSubscribe calls subscribeToChart, which builds a TimeSeriesKey from
 * the record's capabilities and persisted settings. subscribeToChartKey then queues work on the
 * BackgroundWorker that either repaints the already loaded series or resets state and subscribes
 * the TimeSeriesDataProcessor. Data and errors reach that processor, are re-posted to the worker,
 * checked against the current key, and turned by renderChart into ChartPaintData for m_print.
 * Nothing is painted until attachActivity or onBeforeStart sets m_print, and resetChart clears it
 * again.
 */
package atws.shared.activity.base;

import account.AllocationAccount;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.app.BackgroundWorker;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartPaintCallback;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartSettingsHelper;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.TwsPersistentSettings;
import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.StudyConfigs;
import app.chart.model.TimeSeriesKey;
import utils.CommonUtils2;
import app.connection.logic.Action;
import app.contract3.ComboContract;
import control.AllowedFeatures;
import control.Control;
import control.OrderSide;
import control.PriceRule;
import control.Record;
import history.SeriesListener;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import history.TimeSeriesPan;
import app.ids.ResourceIds;
import app.ids.StringIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.jaltavio.ContractJaltaVioModel;
import app.model.RowList;
import app.resources.AndroidResources;
import utils.VectorList;

/**
 * Keyed by a ComboContract with a Record as its parameter. It also implements ChartPaintCallback:
 * getWidth, getHeight and getLookAndFeel forward to m_print, and ChartBitmapThread receives this
 * object as its callback.
 */
public class ChartSubscription<T extends Activity> extends KeyedSubscriber<T, ComboContract, Record> implements ChartPaintCallback {

	/**
	 * Activities that implement this supply the paint callback in attachActivity, and decide
	 * through subscribeInBind whether bindActivity starts the chart subscription at once.
	 */
	public interface ChartHostActivity {
		ChartPaintCallback getChartPaintCallback();

		boolean subscribeInBind();

		void updateChartSize();
	}

	/**
	 * Counterpart for delegates, read in onBeforeStart.
	 */
	public interface ChartPaintCallbackHolder {

		ChartPaintCallback getChartPaintCallback();
	}

	/**
	 * Resolved once when the class loads; used whenever a series arrives with no ticks or the view
	 * has no size.
	 */
	public static final String noDataMessage = AndroidResources.getString(StringIds.noChartData);

	/**
	 * The host's paint callback; null while detached, in which case painting is skipped and the
	 * reported width and height are 0.
	 */
	public ChartPaintCallback m_print;
	public final AbstractActivityLogic m_parent;
	/**
	 * Last status or error text sent with state notifications; onData sets it to null and
	 * renderChart sets it to noDataMessage for empty series.
	 */
	public String m_message;
	// task for loading the study and group configurations
	public ChartSubscription<T>.PendingSubscription m_pendingSubscription;
	// bitmap thread that we currently running
	public ChartBitmapThread m_bitmapThread;
	// chart size will be used to check if we have to cancel bitmap thread
	public int m_chartWidth, m_chartHeight;
	// initial value is null
	public TimeSeriesData m_data;
	// size of small chart in pixels
	public int m_dimensionPx = (int) AndroidResources.getDimension2(ResourceIds.smallChartSize);
	/**
	 * Chart trader model; m_chartListener is added to it in bindActivity and removed in
	 * resetChart.
	 */
	public final ChartTraderModel m_chartView;
	public ContractJaltaVioModel m_ordersModel;
	/**
	 * Kept so cancelOrdersListener can remove exactly this listener from m_ordersModel.
	 */
	public Runnable m_ordersListener;
	/**
	 * Its key is the key of the current request; results, errors and paint data tagged with any
	 * other key are dropped.
	 */
	public final ChartSubscription<T>.TimeSeriesDataProcessor m_dataProcessor = new TimeSeriesDataProcessor();
	public final boolean m_fullScreen;
	public final ChartTraderModel.LineListener m_chartListener;
	public static boolean debugMode = false;
	/**
	 * Chooses the rendering path in renderChart: a ChartBitmapThread when true, direct delivery
	 * through onChartData when false.
	 */
	public static boolean useBitmapThread = false;
	/**
	 * Volatile because the orders listener writes a fresh snapshot while the background worker
	 * reads it in syncWithOrdersModel.
	 */
	public volatile VectorList m_ordersCopy;
	/**
	 * True only when onSubscribe itself started the orders model, so onUnsubscribe stops only what
	 * this object started.
	 */
	public boolean m_ordersSubscribed;
	public Bundle m_bundle = new Bundle();

	public ChartSubscription(AbstractActivityLogic parent, boolean fullScreen, ChartView.Mode mode) {
		this(parent, fullScreen, new ChartTraderModel(mode));
	}

	/**
	 * The line listener repaints on every line event, and forwards to m_print only lines that have
	 * an order side or a selected button. updateChartMode runs last, so the view's flag is set and
	 * an orders sync is queued before first use.
	 */
	public ChartSubscription(AbstractActivityLogic parent, boolean fullScreen, ChartTraderModel model) {
		m_parent = parent;
		m_fullScreen = fullScreen;
		m_chartListener = new ChartTraderModel.LineListener() {
			@Override
			public void onLineEvent(ChartTraderLine line, MotionEvent event) {
				// Repaint comes first so even events that are not forwarded redraw the chart; it
				// does nothing while m_data is null.
				renderChart(m_data);
				if (line == null || m_print == null) {
					return;
				}
				if (line.getSide() != OrderSide.NONE || line.getSelectedButton() != null) {
					m_print.onLineEvent(line, event);
				}
			}
		};
		m_chartView = model;
		updateChartMode();
	}

	/**
	 * Left empty; line events reach the host through m_chartListener instead.
	 */
	@Override
	public void onLineEvent(ChartTraderLine line, MotionEvent event) {

	}

	// create chart hourglass for waiting while `group/study configs` are loaded.
	public class LoadingHourglassState extends StateDialogSubscription.ProgressState {

		/**
		 * A progress state with an hourglass whose cancel action is given by the caller;
		 * PendingSubscription passes m_markCanceledAction, so cancelling only marks the request as
		 * canceled.
		 */
		public LoadingHourglassState(StateDialogSubscription owner, boolean showHourGlass, Runnable cancelAction) {
			owner.super(showHourGlass, cancelAction);
		}

		public void finishLoading() {
			startAction();
		}

		@Override
		public String toString() {
			return "ChartSubscription.LoadingHourglassState";
		}
	}

	/**
	 * A state that waits 300 ms on a java.util.Timer thread before calling onTimerExpired, so a
	 * short wait shows nothing.
	 */
	public abstract class TimerState extends StateDialogSubscription.State {

		public Timer m_timer;

		public TimerState(StateDialogSubscription owner) {
			owner.super();
		}

		@Override
		public boolean clearCurrentState() {
			// Cancelling and nulling the timer stops a scheduled task, and the null check in the
			// task skips one that already started, so the hourglass cannot appear after the state
			// is cleared.
			if (m_timer != null) {
				m_timer.cancel();
				m_timer = null;
			}
			return super.clearCurrentState();
		}

		public abstract void onTimerExpired();

		@Override
		public void onRun() {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (m_timer != null) {
						onTimerExpired();
					}
				}
			};
			m_timer = new Timer("TimerState");
			// If the study configs load within 300 ms, cancel clears this state first and the
			// hourglass is never created.
			m_timer.schedule(task, 300L);
		}

		public void completeTimerState() {
			startAction();
		}

		@Override
		public void onResume() {
			// ignore resumed calls.
		}

		@Override
		public void onStop() {
		}
	}

	/**
	 * Waits for StudyConfigs before running an action. It shows an hourglass only after the 300 ms
	 * timer and cancels itself on disconnect. m_canceled records a user cancel of the hourglass,
	 * and m_active records that the wait has ended.
	 */
	public class PendingSubscription {

		public LoadingHourglassState m_subscription;
		public TimerState m_timerState;
		public Runnable m_markCanceledAction = new Runnable() {
			@Override
			public void run() {
				m_canceled = true;
			}
		};
		public boolean m_canceled;
		public boolean m_active;

		// cancels pending subscription : dismisses progress and resets state action
		public void cancel() {
			if (m_timerState != null) {
				m_timerState.clearCurrentState();
				m_timerState = null;
			}
			BackgroundWorker.getInstance().enqueue(m_cancelAction);
		}

		/**
		 * True once the wait has ended (action run or skipped) or the user canceled.
		 * startPendingSubscription replaces the instance only in that case.
		 */
		public boolean isPending() {
			return m_canceled || m_active;
		}

		// action for canceling subscription on background worker thread.
		public final Runnable m_cancelAction = new Runnable() {
			@Override
			public void run() {
				// The null check makes a second cancel a no-op, for example a disconnect followed
				// later by the configs loading. postCheckStates is called only when a state was
				// actually cleared.
				if (m_subscription != null) {
					m_subscription.clearCurrentState();
					m_subscription = null;
					m_parent.postCheckStates();
				}
			}
		};

		// ensures that the studyConfig is loaded and runs the specified action.
		// if not, starts the timer task to run action.
		public void subscribe(final Runnable onReady) {
			// Fast path: the action runs synchronously on the caller's thread and no timer or
			// listener is set up.
			if (StudyConfigs.isLoaded()) {
				onReady.run();
				m_active = true;
			} else {
				// One-shot connection listener: it removes itself on the first Control event,
				// whether or not that event is a disconnect. Only a disconnect cancels the wait
				// and marks it ended.
				final Action action = new Action() {
					@Override
					public void execute() {
						Control.getInstance().removeListener(this);
						if (!Control.getInstance().isConnected()) {
							getLogger().err("Disconnected while waiting Studies config. cancel and dismiss");
							PendingSubscription.this.cancel();
							m_active = true;
						}
					}
				};
				Control.getInstance().addListener(action);
				m_timerState = new TimerState(m_parent) {
					@Override
					public void onTimerExpired() {
						m_subscription = new LoadingHourglassState(m_parent, true, m_markCanceledAction);
						m_subscription.finishLoading();
					}

					@Override
					public String toString() {
						return "ChartSubscription.TimerState";
					}
				};
				// The timer state starts at once, so the hourglass follows after 300 ms unless the
				// configs arrive first.
				m_timerState.completeTimerState();
				// When the configs arrive: drop the connection listener, dismiss the timer and
				// hourglass, then run the action unless the user canceled the hourglass meanwhile.
				StudyConfigs.runWhenLoaded(new Runnable() {
					@Override
					public void run() {
						Control.getInstance().removeListener(action);
						PendingSubscription.this.cancel();
						if (m_canceled) {
							getLogger().warning("got StudyConfig but request already canceled");
						} else {
							onReady.run();
						}
						m_active = true;
					}
				});
			}
		}
	}

	/**
	 * While an earlier request is still waiting, this call is dropped and its action never runs.
	 * For example, two calls before the configs load run only the first action.
	 */
	public void startPendingSubscription(final Runnable action) {
		if (m_pendingSubscription == null || m_pendingSubscription.isPending()) {
			m_pendingSubscription = new PendingSubscription();
			m_pendingSubscription.subscribe(new Runnable() {
				@Override
				public void run() {
					// The configs just loaded are persisted and the first run is marked before the
					// caller's action runs.
					TwsPersistentSettings.instance.setChartStudyConfig(StudyConfigs.lastStudyConfig);
					TwsPersistentSettings.instance.setChartStudyGroupConfig(StudyConfigs.lastGroupConfig);
					ChartSettingsHelper.markFirstRun();
					action.run();
				}
			});
		}
	}

	public static Control getControl() {
		return Control.getInstance();
	}

	/**
	 * Takes a period label, not a symbol. It writes both the default full-chart period and the
	 * current period, and empty or null input writes nothing.
	 */
	public void persistSymbol(String symbol) {
		if (CommonUtils2.isNotEmpty(symbol)) {
			TwsPersistentSettings.instance.setDefaultFullChartPeriod(symbol);
			TwsPersistentSettings.instance.setChartPeriod(symbol);
		}
	}

	/**
	 * Period and bar size are stored as alternatives: a label clears the bar size and a bar size
	 * clears the period. If both are set, the bar size wins because it is written last. The chart
	 * type is always stored.
	 */
	public void persistTimeSeriesKey(TimeSeriesKey key) {
		String label = key.getLabel();
		if (CommonUtils2.isNotEmpty(label)) {
			TwsPersistentSettings.instance.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
			TwsPersistentSettings.instance.setChartPeriod(label);
			TwsPersistentSettings.instance.setChartBarSize(null);
		}
		String barSize = key.getPeriod();
		if (CommonUtils2.isNotEmpty(barSize)) {
			TwsPersistentSettings.instance.setChartBarSize(barSize);
			TwsPersistentSettings.instance.setChartPeriod(null);
		}
		TwsPersistentSettings.instance.setChartType(key.getMode().getName());
	}

	/**
	 * Detaches the listener from any previous model first. The new listener snapshots the rows on
	 * its calling thread and, once chart data exists, queues an orders sync and a repaint on the
	 * worker.
	 */
	public void setOrdersModel(ContractJaltaVioModel ordersModel) {
		cancelOrdersListener();
		m_ordersModel = ordersModel;
		m_ordersModel.addListener(m_ordersListener = new Runnable() {
			@Override
			public void run() {
				TimeSeriesData data = m_data;
				RowList rowList = m_ordersModel.getRows();
				if (ChartTraderModel.isDebugLogging()) {
					CommonUtils2.logDebug("orders changed (num=" + rowList.size() + ") - chart repaint? m_data=" + data);
				}
				// The snapshot gives the worker a stable copy to read, independent of later row
				// changes.
				m_ordersCopy = new VectorList(rowList);
				if (data != null) {
					BackgroundWorker.getInstance().enqueue(new Runnable() {
						@Override
						public void run() {
							syncWithOrdersModel();
							renderChart(m_data);
						}
					});
				}
			}
		});
	}

	public final void cancelOrdersListener() {
		if (m_ordersListener != null && m_ordersModel != null) {
			m_ordersModel.removeListener(m_ordersListener);
		}
	}

	/**
	 * Sets the view's flag at once; the orders sync itself runs on the background worker.
	 */
	public void setFullScreenAndSync(boolean isFullScreen) {
		m_chartView.setShowJaltaVio(isFullScreen);
		BackgroundWorker.getInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				requestOrdersSync();
			}
		});
	}

	private void requestOrdersSync() {
		syncWithOrdersModel();
	}

	/**
	 * Needs a price rule (which exists only after chart data arrives), an orders model and a rows
	 * snapshot. If any of these is missing it logs a warning and skips. The orders are placed
	 * against the data's minimum and maximum price.
	 */
	public final void syncWithOrdersModel() {
		VectorList copy = m_ordersCopy;
		PriceRule priceRule = getPriceRule();
		if (priceRule != null) {
			if (m_ordersModel != null) {
				if (copy != null) {
					m_chartView.syncWithOrders(copy, priceRule, m_data.getMinPrice(), m_data.getMaxPrice());
				} else {
					getLogger().warning(".syncWithOrdersModel() no ordersCopy - ignore");
				}
			} else {
				getLogger().warning(".syncWithOrdersModel() no ordersModel ignore");
			}
		} else {
			getLogger().warning(".syncWithOrdersModel() no priceRule - ignore");
		}
	}

	public Bundle getBundle() {
		return m_bundle;
	}

	public void setBundle(Bundle bundle) {
		m_bundle = bundle;
	}

	/**
	 * Acts only on a live thread; a finished thread stays referenced until it is replaced.
	 */
	public final void stopBitmapThread() {
		if (m_bitmapThread != null && m_bitmapThread.isAlive()) {
			m_bitmapThread.cancel();
			m_bitmapThread.interrupt();
			m_bitmapThread = null;
		}
	}

	/**
	 * Does nothing without an account. The symbol and description are read only for the debug log
	 * line.
	 */
	public final void requestAlerts() {
		AllocationAccount account = getControl().getAccount();
		if (account != null) {
			String shortSymbol = getParam().getDisplayName();
			String contractDescription1 = getParam().getContractDescription();
			if (ChartTraderModel.isDebugLogging()) {
				CommonUtils2.logDebug("requestAlerts " + " shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription1 + " ...");
			}
			m_chartView.subscribeForAlerts(account);
		}
	}

	/**
	 * In tradingView mode no time-series subscription is made, but the view is still told that a
	 * chart was requested.
	 */
	public void subscribeToChart() {
		if (getParam() != null) {
			TimeSeriesKey timeSeriesKey = getTimeSeriesKey();
			if (timeSeriesKey != null) {
				if (m_chartView.getMode() != ChartView.Mode.tradingView) {
					subscribeToChartKey(timeSeriesKey, false);
				}
				m_chartView.notifyChartRequested();
			} else {
				getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
			}
		} else {
			getLogger().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
		}
	}

	/**
	 * Combo contracts with legs return before anything is persisted or queued. The rest runs on
	 * the background worker and takes one of three paths: a pan reload, a repaint of the current
	 * series, or a new request.
	 */
	public void subscribeToChartKey(final TimeSeriesKey key, final boolean persist) {
		ComboContract dataSource = key.getDataSource();
		if (dataSource != null && dataSource.hasLegs()) {
			return;
		}
		if (persist) {
			persistTimeSeriesKey(key);
		}
		BackgroundWorker worker = BackgroundWorker.getInstance();
		if (worker != null) {
			worker.enqueue(new Runnable() {
				// The bar count depends on the activity and the small-chart size m_dimensionPx.
				public final int getMaxBars(TimeSeriesKey key) {
					return ChartPainter.getMaxBarsCount(m_parent.activity(), m_dimensionPx, key);
				}

				public final void loadData() {
					// Marked before subscribing so the first onData for this request refreshes the
					// view once.
					m_dataProcessor.markRefreshNeeded();
					getControl().getTimeSeriesManager().subscribe(key, getMaxBars(key), SourceWidget.QUOTE_DETAILS, m_dataProcessor);
				}

				@Override
				public void run() {
					if (m_parent.isDestroyed()) {
						getLogger().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
						return;
					}
					// The size is read when the task runs, not when it was queued; it is 0 while
					// no paint callback is attached.
					int chartWidth = ChartSubscription.this.getWidth();
					int chartHeight = ChartSubscription.this.getHeight();
					if (Control.isDebugEnabled()) {
						CommonUtils2.logMessageWithFlag("Subscribe to chart:", true);
					}
					TimeSeriesKey loadedTimeSeriesKey = m_dataProcessor.getTimeSeriesKey();
					TimeSeriesManager timeSeriesManager = getControl().getTimeSeriesManager();
					// True when the manager's current request already matches this key, bar count
					// and source widget.
					boolean subscribed = timeSeriesManager.matchesCurrent(key, getMaxBars(key), SourceWidget.QUOTE_DETAILS);
					// Pan requests always reload and keep the current data and message, so the
					// chart is not blanked while older bars load.
					if (key.getPan().isPan()) {
						loadData();
					} else if (CommonUtils2.equalObjects(key, loadedTimeSeriesKey) && subscribed) {
						if (Control.isDebugEnabled()) {
							CommonUtils2.logMessageWithFlag("Chart keys are equal:" + key.getKey(), true);
						}
						if (m_print != null) {
							// repaint only when the chart size or chart type changed
							if (m_data != null || m_message != null) {
								// Example: the chart was painted at 300x200 and the view now
								// reports 300x400, so it is repainted. Because resetChart and
								// onChartLayout zero the stored size, the next call always takes
								// this branch.
								if (m_chartHeight != chartHeight || m_chartWidth != chartWidth || key.getMode() != loadedTimeSeriesKey.getMode()) {
									m_dataProcessor.update(key, m_fullScreen);
									if (Control.isDebugEnabled()) {
										if (m_chartWidth != chartWidth) {
											CommonUtils2.logMessageWithFlag("Chart width changed form:" + m_chartWidth + " to:" + chartWidth, true);
										} else if (m_chartHeight != chartHeight) {
											CommonUtils2.logMessageWithFlag("Chart height changed form:" + m_chartHeight + " to:" + chartHeight, true);
										} else {
											CommonUtils2.logMessageWithFlag("Chart bitmap is empty", true);
										}
									}
									stopBitmapThread();
									m_chartWidth = chartWidth;
									m_chartHeight = chartHeight;
									if (m_data != null) {
										// A series with no ticks, or a view without size, shows
										// the no-data message instead of a painting.
										if (m_data.getTickCount() > 0 && m_chartWidth > 0 && m_chartHeight > 0) {
											renderChart(m_data);
										} else {
											m_message = noDataMessage;
										}
									}

									if (m_message != null) {
										notifyDelegateNoFlag();
									}
								}
							}
						} else {
							if (Control.isDebugEnabled()) {
								CommonUtils2.logMessageWithFlag("Delegate is null", true);
							}
						}
					} else {
						if (Control.isDebugEnabled()) {
							CommonUtils2.logMessageWithFlag("New chart data requested for period:" + key.getKey(), true);
						}
						// The processor's key is switched first so late callbacks for the old key
						// are dropped. Data is then cleared, a loading message is sent with the
						// flag set, and finally the request is made.
						m_dataProcessor.update(key, m_fullScreen);
						stopBitmapThread();
						m_message = AndroidResources.getFormattedString(StringIds.chartRequested, key.resolveLabelWithBars());
						m_data = null;
						notifyDelegateWithFlag(true);
						loadData();
					}
				}
			});
		} else {
			getLogger().err(".subscribeToChart ignored. worker is null");
		}
	}

	// toggles between line and candle chart and resubscribes with the new type
	public ChartType switchChartType() {
		TimeSeriesKey timeSeriesKey = getTimeSeriesKey();
		String[] noExtraArgs = null;
		if (timeSeriesKey != null) {
			ChartType currentType = timeSeriesKey.getMode();
			ChartType newType = ChartType.LINE;
			if (currentType == newType) {
				newType = ChartType.CANDLE;
			}
			Record record = getParam();
			String shortSymbol = record.getSymbolName();
			CapabilityRegistry cap = record.getCapabilities();
			String canonical = cap.getDefaultName(shortSymbol);
			String period = timeSeriesKey.getLabel();
			if (newType == ChartType.CANDLE && !cap.isMatch(shortSymbol, period)) {
				// Throws IllegalArgumentException when listMatches returns an empty list.
				String nearest = findNearestBarSize(period, cap.listMatches(shortSymbol));
				if (!CommonUtils2.isEmptyText(nearest)) {
					CommonUtils2.logMessageWithFlag("bar chart does not support selected line timePeriod=" + period
							+ "; switching to nearest supported " + nearest, true);
					period = nearest;
				}
			}
			subscribeToChartKey(timeSeriesKey.withChartType(newType, period, canonical,
					m_chartView.getMode().wantVolume(newType) ? cap.getRights(shortSymbol).toStringArray() : noExtraArgs), true);
			return newType;
		}
		return null;
	}

	public void refreshChart() {
		renderChart(m_data);
	}

	public void detachChart() {
		cancelOrdersListener();
	}

	/**
	 * Clearing the processor's key guarantees the key comparison fails, so subscribeToChart takes
	 * the new-request path after the manager is reset.
	 */
	public void reconnectChart() {
		m_dataProcessor.update(null, m_fullScreen);
		getControl().getTimeSeriesManager().reset();
		subscribeToChart();
	}

	/**
	 * Uses the processor's key, not the data's, to choose the volume flag and chart type, and
	 * returns without painting when either the key or the data is null. Volume is drawn only when
	 * the key carries extra arguments.
	 */
	public final void renderChart(TimeSeriesData data) {
		TimeSeriesKey seriesKey = m_dataProcessor.getTimeSeriesKey();
		if (seriesKey == null || data == null) {
			return;
		}
		String[] extraArgs = seriesKey.getExtraArgs();
		boolean useVolume = extraArgs != null && extraArgs.length > 0;
		ChartPaintData msgOrPainter;
		data.prepare();
		if (data.getTickCount() > 0) {
			ChartPainter painter = new ChartPainter(data, useVolume, seriesKey.getMode(), false, m_chartView, getParam());
			msgOrPainter = new ChartPaintData.WithPainter(painter, useVolume, m_fullScreen, true, m_chartView.getMode());
			msgOrPainter.setSnapshot(data.getRequestStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
		} else {
			// The no-data text is also stored in m_message, so later state notifications repeat
			// it.
			msgOrPainter = new ChartPaintData(m_message = noDataMessage);
		}

		if (useBitmapThread) {
			// The field is overwritten here; onData and subscribeToChartKey stop the previous
			// thread before they render.
			m_bitmapThread = new ChartBitmapThread(this, data, getKey(), msgOrPainter, m_dimensionPx);
			m_bitmapThread.start();
			if (Control.isDebugEnabled()) {
				CommonUtils2.logMessageWithFlag("Bitmap thread started:" + seriesKey.getDataSource() + " " + data.describe(), true);
			}
		} else {
			// The data's own key is passed, and onChartData delivers only if it still equals the
			// processor's key.
			onChartData(data.getSeriesKey(), msgOrPainter);
			if (Control.isDebugEnabled()) {
				CommonUtils2.logMessageWithFlag("Will use realtime chart painting:" + seriesKey.getDataSource() + " " + data.describe(), true);
			}
		}
	}

	/**
	 * Builds a fresh key on every call from the current record, contract and persisted settings;
	 * returns null with a warning if the record or contract is missing.
	 */
	public TimeSeriesKey getTimeSeriesKey() {
		final Record record = getParam();
		ComboContract contract = getKey();
		if (contract != null && record != null) {
			return createTimeSeriesKey(record, contract);
		}
		getLogger().warning(getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + record + "; conidEx=" + contract);
		return null;
	}

	public ChartTraderModel getChartViewInstance() {
		return m_chartView;
	}

	/**
	 * "1d" when AllowedFeatures.isImpact() is true, otherwise "2h"; used when no period is
	 * persisted.
	 */
	public final String getDefaultTimePeriod() {
		return AllowedFeatures.isImpact() ? "1d" : "2h";
	}

	public ContractJaltaVioModel getOrdersModelInstance() {
		return m_ordersModel;
	}

	public List<String> getAvailableTimePeriods(TimeSeriesKey timeSeriesKey) {
		return this.getParam().getTimePeriodOrBarSizeList(timeSeriesKey);
	}

	/**
	 * A backward pan keeps the current period and label and ignores value. Otherwise value
	 * replaces whichever one the key uses: with bar size "5min" and value "1h", period becomes
	 * "1h" and label becomes null. If both end up empty, nothing is subscribed.
	 */
	public final void updateTimeSeriesKeyPan(String value, boolean safeBackward) {
		TimeSeriesKey timeSeriesKey = getTimeSeriesKey();
		if (timeSeriesKey != null) {
			TimeSeriesPan pan = TimeSeriesPan.NONE;
			String label;
			String period;
			if (safeBackward) {
				pan = TimeSeriesPan.BACKWARD;
				period = timeSeriesKey.getPeriod();
				label = timeSeriesKey.getLabel();
			} else if (timeSeriesKey.getPeriod() != null) { // BarSize selected
				period = value;
				label = null;
			} else { // Time period selected
				period = null;
				label = value;
			}
			if (CommonUtils2.isEmptyText(label) && CommonUtils2.isEmptyText(period)) {
				getLogger().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + value);
				return;
			}
			// In the bar-size case the label is null, so nothing is stored here;
			// subscribeToChartKey then persists the bar size.
			persistSymbol(label);
			TimeSeriesKey newTimeSeriesKey = timeSeriesKey.withLabelAndPeriod(label, period, pan);
			subscribeToChartKey(newTimeSeriesKey, true);
		} else {
			getLogger().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
		}
	}

	public void updateTimeSeriesKey(String value) {
		updateTimeSeriesKeyPan(value, false);
	}

	public void subscribeTimeSeriesPan() {
		updateTimeSeriesKeyPan(null, true);
	}

	// converts a bar size like "5min" or "2h" into minutes
	public static Integer parseBarSize(String value) {

		Integer barSize = null;
		String timeValue = null;
		if (value.endsWith("min")) {
			timeValue = value.substring(0, value.indexOf("min"));
			barSize = 1;
		} else if (value.endsWith("h")) {
			timeValue = value.substring(0, value.indexOf("h"));
			barSize = 60;
		} else if (value.endsWith("d")) {
			timeValue = value.substring(0, value.indexOf("d"));
			barSize = 60 * 24;
		} else if (value.endsWith("w")) {
			timeValue = value.substring(0, value.indexOf("w"));
			barSize = 60 * 24 * 7;
		} else if (value.endsWith("m")) {
			timeValue = value.substring(0, value.indexOf("m"));
			barSize = 60 * 24 * 30;
		} else if (value.endsWith("y")) {
			timeValue = value.substring(0, value.indexOf("y"));
			barSize = 60 * 24 * 365;
		}
		if (CommonUtils2.isNotEmpty(timeValue)) {
			try {
				int size = Integer.parseInt(timeValue);
				return size * barSize;
			} catch (NumberFormatException e) {
				CommonUtils2.logWarning("Can't parse string to number. String: " + timeValue);
				return null;
			}
		}
		return null;
	}

	/**
	 * A single entry is returned without parsing, and an empty list throws. An unparseable current
	 * size counts as 0, which selects the smallest parsed entry. Example: "40min" against
	 * ["30min","1h","1d"] gives differences 10, 20 and 1400, so "30min" is returned. Entries with
	 * equal minutes collapse to the last one, and null is returned when no entry parses.
	 */
	public static String findNearestBarSize(String currentSize, final List<String> availableSizes) {

		if (availableSizes.size() == 1) {
			return availableSizes.get(0);
		} else if (availableSizes.size() == 0) {
			throw new IllegalArgumentException("No allowed sizes for bar chart");
		}
		Integer current = currentSize != null ? parseBarSize(currentSize) : null;
		if (current == null) {
			current = 0;
		}
		Map<Integer, String> valueMap = new HashMap<Integer, String>();
		for (String item : availableSizes) {
			Integer value = parseBarSize(item.toLowerCase());
			if (value != null) {
				valueMap.put(value, item);
			}
		}
		String resSize = null;
		int delta = Integer.MAX_VALUE;
		for (Integer key : valueMap.keySet()) {
			int diff = Math.abs(current - key);
			if (diff < delta) {
				resSize = valueMap.get(key);
				delta = diff;
			}
		}
		return resSize;
	}

	/**
	 * Reached from renderChart or the bitmap thread. It re-posts to the worker and drops paint
	 * data whose key no longer matches the current request.
	 */
	@Override
	public void onChartData(final TimeSeriesKey key, final ChartPaintData paintData) {
		BackgroundWorker.getInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils2.equalObjects(key, m_dataProcessor.getTimeSeriesKey())) {
					m_message = paintData.getMessage();
					notifyDelegateChart(paintData);
				}
			}
		});
	}

	/**
	 * The type comes from settings, or otherwise LINE for explicit symbols and BAR for others.
	 * Explicit symbols with a single bar size, or with no persisted bar size, get a period-based
	 * key. Otherwise a bar-size key is built and its period is null.
	 */
	public TimeSeriesKey createTimeSeriesKey(final Record record, final ComboContract contract) {
		final String shortSymbol = record.getSymbolName();
		final CapabilityRegistry cap = record.getCapabilities();
		final ChartType typeHint = cap.isExplicit(shortSymbol) ? ChartType.LINE : ChartType.BAR;
		ChartType persistedType = null;
		{ // Set Chart Type
			String chartTypeCode = TwsPersistentSettings.instance.getChartType();
			if (chartTypeCode != null) {
				persistedType = ChartType.byName(chartTypeCode);
			}
			if (persistedType == null) {
				persistedType = typeHint;
			}
		}
		ChartView.Mode mode = m_chartView.getMode();
		boolean withAnnotations = mode.wantExtras();
		boolean withVolume = mode.wantVolume(persistedType);

		{ // Set Period (if line) & Bar Size (if bar)
			final String defaultPeriod = getDefaultTimePeriod();
			String period = TwsPersistentSettings.instance.getChartPeriod(defaultPeriod);
			String persistedBarSize = TwsPersistentSettings.instance.getChartBarSize();
			{ // Handle persisted bar size
				boolean forceContext = TwsPersistentSettings.instance.isChartOrth() && cap.isRequired();
				boolean noVolume = !TwsPersistentSettings.instance.isChartIndicators();
				boolean noAnnotations = !TwsPersistentSettings.instance.isChartAnnotations();
				String canonical = cap.getDefaultName(shortSymbol);
				// Stays null unless the canonical name is denied and the mode wants extras;
				// getAllowedBarSizes may also return null.
				List<String> allowedBarSizes = cap.isDenied(canonical) && withAnnotations ? getAllowedBarSizes(shortSymbol) : null;
				List<String> available = cap.getAllowed(shortSymbol);
				List<String> names = cap.listNames(shortSymbol);
				final boolean isExplicit = cap.isExplicit(shortSymbol);
				final boolean multiBar = available.size() > 1 || !isExplicit;

				final String barSize;
				ChartType type;
				// Inside this test multiBar reduces to having more than one allowed bar size,
				// because isExplicit is already true.
				if (isExplicit && (!multiBar || !CommonUtils2.isNotEmpty(persistedBarSize))) {
					type = persistedType;
					barSize = null;
					List<String> supportedBarSizes = persistedType != ChartType.LINE ? cap.listMatches(shortSymbol) : names;
					if (CommonUtils2.isEmptyText(period)) {
						// With no period, the last supported entry is used; a period that is not
						// supported is replaced by the nearest one.
						period = supportedBarSizes.get(supportedBarSizes.size() - 1);
					} else if (!supportedBarSizes.contains(period)) {
						period = findNearestBarSize(period, supportedBarSizes);
					}
					// Falls back to a line chart when there is only one bar size or the period
					// does not match the symbol's capabilities.
					if (!multiBar || !cap.isMatch(shortSymbol, period)) {
						type = ChartType.LINE;
					}
				} else {
					// a line type falls back to bar here
					type = persistedType == ChartType.LINE ? ChartType.BAR : persistedType;
					// Keeps the persisted bar size only if it is allowed, otherwise uses the
					// nearest allowed one; findNearestBarSize throws when none are allowed.
					barSize = CommonUtils2.isEmptyText(persistedBarSize) || !available.contains(persistedBarSize)
							? findNearestBarSize(persistedBarSize, available)
							: persistedBarSize;
					period = null;
				}

				// Extra arguments and annotations are added only when the user setting is on and
				// the view mode asks for them.
				String[] extraArgs = (!noVolume && withVolume) ? cap.getRights(shortSymbol).toStringArray() : null;
				String[] annotations = (!noAnnotations && withAnnotations) ? cap.getAllowKeys().toStringArray() : null;
				return new TimeSeriesKey(contract, canonical, period, barSize, type, extraArgs, annotations, allowedBarSizes, forceContext, StudyPeriodHelper.isAutoSubscribe(shortSymbol), TimeSeriesPan.NONE);
			}
		}
	}

	/**
	 * Returns null unless a symbol is given, the study config status is set and studies are
	 * enabled in settings.
	 */
	public static List<String> getAllowedBarSizes(String symbol) {
		if (symbol != null && getControl().getStatus().isStudyConfig() && TwsPersistentSettings.instance.isChartStudies()) {
			return StudyConfigs.listNames(symbol);
		}
		return null;
	}

	/**
	 * Re-posted to the worker and dropped if the key has changed. The message is sent without the
	 * loading flag.
	 */
	@Override
	public void onChartMessage(final String message, final TimeSeriesKey key) {
		BackgroundWorker.getInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils2.equalObjects(key, m_dataProcessor.getTimeSeriesKey())) {
					m_message = message;
					notifyDelegateNoFlag();
				}
			}
		});
	}

	@Override
	public int getWidth() {
		ChartPaintCallback print = m_print;
		return print != null ? print.getWidth() : 0;
	}

	@Override
	public int getHeight() {
		ChartPaintCallback print = m_print;
		return print != null ? print.getHeight() : 0;
	}

	@Override
	public ChartLookAndFeel getLookAndFeel() {
		ChartPaintCallback print = m_print;
		return print != null ? print.getLookAndFeel() : ChartLookAndFeel.DEFAULT;
	}

	// live orders are shown only in chart trader, for full screen chart or exit strategy / post trade modes
	public final void updateChartMode() {
		boolean order = Control.getInstance().getStatus().isChartTrader();
		final ChartView.Mode mode = m_chartView.getMode();
		boolean exitArrow = mode == ChartView.Mode.lorreVik || mode == ChartView.Mode.lorreVikNoParabola || mode == ChartView.Mode.postTradeExperience;
		boolean jaltaVioInChart = order && (TwsPersistentSettings.instance.isShowJaltaVio() || exitArrow);
		setFullScreenAndSync(jaltaVioInChart);
	}

	/**
	 * Reads the small-chart size from this activity's resources, attaches the line listener and
	 * refreshes the mode. It subscribes only when the host activity asks through subscribeInBind.
	 */
	public final void bindActivity(Activity activity) {
		if (activity != null) {
			m_dimensionPx = (int) activity.getResources().getDimension(ResourceIds.smallChartSize);
			m_chartView.addListener(m_chartListener);
			updateChartMode();
			boolean subscribe = activity instanceof ChartHostActivity && ((ChartHostActivity) activity).subscribeInBind();
			if (subscribe) {
				subscribeToChart();
			}
		} else {
			getLogger().err(".bindInt: activity is null");
		}
	}

	/**
	 * Zeroing the stored size means the next subscribe with an unchanged key sees a size change
	 * and repaints.
	 */
	public final void resetChart() {
		m_chartView.removeListener(m_chartListener);
		m_print = null;
		m_chartHeight = 0;
		m_chartWidth = 0;
	}

	/**
	 * Called when the chart view was laid out again: the painted size no longer holds, so the next
	 * subscribe sees a size change and repaints at the new size.
	 */
	public void onChartLayout() {
		stopBitmapThread();
		m_chartHeight = 0;
		m_chartWidth = 0;
	}

	public final void clearChartView() {
		m_chartView.unsubscribeForAlerts();
	}

	/**
	 * Does nothing while detached; isLoading is carried in the paint data to the host.
	 */
	public final void notifyDelegateWithMessage(final TimeSeriesKey key, final String message, final boolean isLoading) {
		ChartPaintCallback print = m_print;
		if (print != null) {
			print.onChartData(key, new ChartPaintData(message, isLoading));
		}
	}

	@Override
	public String getLoggerTag() {
		return "ChartSubscription";
	}

	/**
	 * Null until chart data has arrived.
	 */
	public PriceRule getPriceRule() {
		TimeSeriesData data = m_data;
		return data != null ? data.getChartData().getPriceRule() : null;
	}

	public final void notifyDelegateNoFlag() {
		notifyDelegateWithFlag(false);
	}

	/**
	 * The key is rebuilt from the current record and settings, not taken from the processor.
	 */
	public final void notifyDelegateWithFlag(boolean flag) {
		notifyDelegateState(getTimeSeriesKey(), flag);
	}

	/**
	 * Nothing is sent when the record or the key is missing.
	 */
	public final void notifyDelegateState(final TimeSeriesKey key, final boolean loading) {
		if (getParam() != null) {
			if (key != null) {
				notifyDelegateWithMessage(key, m_message, loading);
			}
		} else {
			getLogger().warning(".notifyDelegateMessage ignored null params");
		}
	}

	public final void notifyDelegateMessage(final TimeSeriesKey key, final String message) {
		if (getParam() != null) {
			notifyDelegateWithMessage(key, message, false);
		} else {
			getLogger().warning(".notifyDelegateMessage ignored null params");
		}
	}

	/**
	 * Paint data is tagged with the processor's current key.
	 */
	public final void notifyDelegateChart(final ChartPaintData paintData) {
		final ChartPaintCallback print = m_print;
		if (print != null) {
			print.onChartData(m_dataProcessor.getTimeSeriesKey(), paintData);
		}
	}

	/** The chart's record under its key. */
	public void setRecord(String key, Record record) {
		// The key string is wrapped in a new ComboContract.
		setKeyAndParam(new ComboContract(key), record);
	}

	@Override
	public boolean canSubscribe(final ComboContract contract) {
		ChartPaintCallback print = m_print;
		return print != null ? print.canSubscribe(contract) : true;
	}

	@Override
	public void onSubscribe() {
		m_chartView.setRecord(getParam());
		if (m_ordersModel != null && !m_ordersModel.isLoaded()) {
			m_ordersModel.onStart();
			m_ordersSubscribed = true;
		}
		subscribeToChart();
		requestAlerts();
	}

	@Override
	public void onUnsubscribe(final ComboContract keyedBy) {
		BackgroundWorker.getInstance().enqueue(new Runnable() {
			@Override
			public void run() {
				stopBitmapThread();
				getControl().getTimeSeriesManager().unsubscribe(m_dataProcessor);
				m_dataProcessor.update(null, m_fullScreen);
				m_message = null;
				m_data = null;
			}
		});
		clearChartView();
		if (m_ordersSubscribed && m_ordersModel != null) {
			if (m_ordersModel.isLoaded()) {
				m_ordersModel.onStop();
				m_ordersSubscribed = false;
			}
		}
	}

	@Override
	public void attachActivity(final T activity) {
		if (activity instanceof ChartHostActivity) {
			m_print = ((ChartHostActivity) activity).getChartPaintCallback();
			bindActivity(activity);
		}
	}

	@Override
	public void detachActivity(final T activity) {
		resetChart();
	}

	@Override
	public void onBeforeStart(final BaseActivityDelegate delegate) {
		if (delegate instanceof ChartPaintCallbackHolder) {
			m_print = ((ChartPaintCallbackHolder) delegate).getChartPaintCallback();
			bindActivity(delegate.getActivity());
		}
	}

	@Override
	public void onAfterStop(final BaseActivityDelegate delegate) {
		resetChart();
		super.onAfterStop(delegate);
	}

	/**
	 * Listener for the time-series manager. Each callback is re-posted to the background worker
	 * and ignored unless its key equals timeSeriesKey. Equality and hash depend on the mutable key
	 * and fullScreen, so they change whenever update is called.
	 */
	public class TimeSeriesDataProcessor implements SeriesListener {

		public volatile TimeSeriesKey timeSeriesKey;
		public volatile boolean fullScreen;
		/**
		 * Written in loadData and read in onData, both on the background worker.
		 */
		public boolean refreshNeeded = true;

		@Override
		public void onError(final TimeSeriesKey requestedTimeSeriesKey, final TimeSeriesKey fallbackTimeSeriesKey, final String errorMessage) {
			BackgroundWorker.getInstance().enqueue(new Runnable() {
				@Override
				public void run() {
					if (CommonUtils2.equalObjects(timeSeriesKey, requestedTimeSeriesKey)) {
						if (fallbackTimeSeriesKey == null) {
							m_data = null;
							m_message = errorMessage;
							notifyDelegateState(timeSeriesKey, false);
						} else {
							notifyDelegateMessage(fallbackTimeSeriesKey, errorMessage);
						}
					}
				}
			});
		}

		@Override
		public void onData(final TimeSeriesKey key, final TimeSeriesData data) {
			BackgroundWorker.getInstance().enqueue(new Runnable() {
				@Override
				public void run() {
					if (CommonUtils2.equalObjects(timeSeriesKey, key)) { // Check if key did not change since request
						m_data = data;
						if (m_data != null) {
							if (ChartTraderModel.isDebugLogging()) {
								CommonUtils2.logDebug("got chart data, " + (m_ordersCopy == null ? "ordersCopy==null" : "orders num=" + m_ordersCopy.size()));
							}
							if (m_ordersModel != null) {
								syncWithOrdersModel();
							}
							if (refreshNeeded) {
								m_chartView.refresh();
								// Reset so later updates of the same request do not refresh the
								// view again.
								refreshNeeded = false;
							}
						}
						m_message = null;
						if (m_print != null) {
							stopBitmapThread();
							int tickCount = m_data != null ? m_data.getTickCount() : 0;
							CommonUtils2.logDebug("got " + tickCount + " chart bars");
							if (tickCount > 0) {
								renderChart(m_data);
							} else {
								// onChartMessage re-posts once more and checks the key again
								// before notifying.
								onChartMessage(noDataMessage, key);
							}
						}
					}
				}
			});
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			final TimeSeriesDataProcessor dataProcessor = (TimeSeriesDataProcessor) o;
			return CommonUtils2.equalObjects(timeSeriesKey, dataProcessor.timeSeriesKey) && fullScreen == dataProcessor.fullScreen;
		}

		public TimeSeriesKey getTimeSeriesKey() {
			return timeSeriesKey;
		}

		public void update(TimeSeriesKey key, boolean isFullScreen) {
			this.timeSeriesKey = key;
			this.fullScreen = isFullScreen;
		}

		public void markRefreshNeeded() {
			refreshNeeded = true;
		}

		@Override
		public int hashCode() {
			// Matches equals: 31 is added for fullScreen and the key's hash, or 0 for a null key.
			return (fullScreen ? 31 : 0) + (timeSeriesKey != null ? timeSeriesKey.hashCode() : 0);
		}

		@Override
		public String toString() {
			// The identity hash tells apart instances that are equal by key and flag.
			return "TimeSeriesDataProcessor[#" + System.identityHashCode(this) + " " + hashCode() + "; fullScreen=" + fullScreen + "; m_key=" + timeSeriesKey + "]";
		}
	}
}
