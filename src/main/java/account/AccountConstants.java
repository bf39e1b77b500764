/*
 * Builds a set of account-related constants and a monitor that watches account records. Each
 * string and each ComboContract is made from a negative id and the "ACCOUNT" suffix. An
 * ExcessLiquidityMonitor subscribes its recordMonitor to the record of each of its keys and
 * forwards every change to its AccountRecordListener. All registered monitors share one static set
 * and one selection listener. The listener is added to Control on the first registration and
 * removed on the last. When the selected account changes, every active monitor is unsubscribed and
 * then resubscribed, with a market data request after each step.
 */
package account;

import android.util.ArraySet;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import control.Control;
import control.Record;
import control.RecordSource;

import utils.StringUtils;

public class AccountConstants {

	/**
	 * Each string comes from StringUtils.formatIdWithSuffix with its negative id and the "ACCOUNT"
	 * suffix.
	 */
	public static final String textMinus10 = StringUtils.formatIdWithSuffix(-10, "ACCOUNT");
	public static final String textMinus20 = StringUtils.formatIdWithSuffix(-20, "ACCOUNT");
	public static final String textMinus11 = StringUtils.formatIdWithSuffix(-11, "ACCOUNT");
	public static final String textMinus12 = StringUtils.formatIdWithSuffix(-12, "ACCOUNT");
	public static final String textMinus13 = StringUtils.formatIdWithSuffix(-13, "ACCOUNT");
	public static final String textMinus25 = StringUtils.formatIdWithSuffix(-25, "ACCOUNT");
	public static final String textMinus14 = StringUtils.formatIdWithSuffix(-14, "ACCOUNT");
	public static final String textMinus24 = StringUtils.formatIdWithSuffix(-24, "ACCOUNT");
	public static final String textMinus46 = StringUtils.formatIdWithSuffix(-46, "ACCOUNT");
	public static final String textMinus21 = StringUtils.formatIdWithSuffix(-21, "ACCOUNT");
	public static final String textMinus22 = StringUtils.formatIdWithSuffix(-22, "ACCOUNT");
	public static final String textMinus23 = StringUtils.formatIdWithSuffix(-23, "ACCOUNT");
	public static final String textMinus26 = StringUtils.formatIdWithSuffix(-26, "ACCOUNT");
	public static final String textMinus45 = StringUtils.formatIdWithSuffix(-45, "ACCOUNT");
	public static final String textMinus99 = StringUtils.formatIdWithSuffix(-99, "ACCOUNT");
	public static final String textMinus30 = StringUtils.formatIdWithSuffix(-30, "ACCOUNT");
	public static final String textMinus31 = StringUtils.formatIdWithSuffix(-31, "ACCOUNT");
	public static final String textMinus32 = StringUtils.formatIdWithSuffix(-32, "ACCOUNT");
	public static final String textMinus42 = StringUtils.formatIdWithSuffix(-42, "ACCOUNT");
	/**
	 * These keys use the same id-plus-"ACCOUNT" form as the strings above. -22 appears both as a
	 * string here and as a key.
	 */
	public static final ComboContract fieldMinus36 = new ComboContract(-36, "ACCOUNT");
	public static final ComboContract fieldMinus33 = new ComboContract(-33, "ACCOUNT");
	public static final ComboContract fieldMinus38 = new ComboContract(-38, "ACCOUNT");
	public static final ComboContract fieldMinus35 = new ComboContract(-35, "ACCOUNT");
	public static final ComboContract fieldMinus40 = new ComboContract(-40, "ACCOUNT");
	public static final ComboContract fieldMinus37 = new ComboContract(-37, "ACCOUNT");
	public static final ComboContract fieldMinus41 = new ComboContract(-41, "ACCOUNT");
	public static final ComboContract fieldMinus34 = new ComboContract(-34, "ACCOUNT");
	public static final ComboContract fieldMinus39 = new ComboContract(-39, "ACCOUNT");
	public static final ComboContract fieldMinus22 = new ComboContract(-22, "ACCOUNT");
	public static final ComboContract fieldMinus44 = new ComboContract(-44, "ACCOUNT");

	/**
	 * Receives the values that notifyListener takes from a changed record: its contract, account
	 * number, alias, notice value and parsed notice.
	 */
	public interface AccountRecordListener {
		void onNotice(final ComboContract accountColIds, final String accountNumber, final String alias, final String noticeValue, final AccountNotice notice);

	}

	public static class ExcessLiquidityMonitor {

		/** Store all ExcessLiquidityMonitor that is registered */
		public static ArraySet<ExcessLiquidityMonitor> activeMonitors = new ArraySet<>();
		/** Used for any instance of ExcessLiquidityMonitor. Listener the account changes */
		public static final AccountSelectionListener selectionListener = new ExcessLiquiditySelectionListener();

		/**
		 * The constructor stores the caller's array as is, so later changes to it change which
		 * records get subscribed.
		 */
		public final ComboContract[] accountKeys;

		public final AccountRecordListener listener;
		/**
		 * This is returned as the recordMonitor's contract. It names the account number, alias and
		 * notice fields.
		 */
		public final FlagSet liquidityData = new FlagSet(MarketField.ACCOUNT_NUMBER, MarketField.ALIAS, MarketField.NOTICE);
		/**
		 * A single RecordSource per monitor. The same object is subscribed to and unsubscribed
		 * from every key's record, so each change arrives through onRecordChanged.
		 */
		public final RecordSource recordMonitor = new RecordSource() {
			@Override
			public void onRecordChanged(final Record r) {
				notifyListener(r);
			}

			@Override
			public FlagSet getContract() {
				return liquidityData;
			}
		};

		public ExcessLiquidityMonitor(final ComboContract[] liquidityKey, final AccountRecordListener listener) {
			this.accountKeys = liquidityKey;
			this.listener = listener;
		}

		/**
		 * The listener is used without a null check, so a monitor built with a null listener
		 * throws NullPointerException on the first record change.
		 */
		public final void notifyListener(final Record r) {
			listener.onNotice(r.getContract(), r.getAccountNumber(), r.getAlias(), r.getNoticeValue(), r.getAccountNotice());

		}

		/**
		 * The work runs only when add returns true. Registering twice does not subscribe twice,
		 * and the selection listener is attached only when the set grows from empty to one.
		 */
		public void register() {
			if (activeMonitors.add(this)) {
				refreshIfEnabled();

				if (activeMonitors.size() == 1) {
					Control.getInstance().addAccountListener(selectionListener);
				}
			}
		}

		/**
		 * Market data is requested at most once, and only if at least one key's subscription
		 * reported a change.
		 */
		public void refreshIfEnabled() {
			final Control control = Control.getInstance();
			if (isEnabledFor(control)) {
				control.requestAllMarketData();
			}
		}

		/**
		 * This mirrors register. Removing a monitor that is not in the set does nothing.
		 */
		public void unregister() {
			if (activeMonitors.remove(this)) {
				refreshIfDisabled();

				// the last unregistered monitor resets the account Listener from Control
				if (activeMonitors.isEmpty()) {
					Control.getInstance().removeAccountListener(selectionListener);
				}
			}
		}

		public void refreshIfDisabled() {
			final Control control = Control.getInstance();

			if (isDisabledFor(control)) {
				control.requestAllMarketData();
			}
		}

		public static ArraySet<ExcessLiquidityMonitor> getActiveMonitors() {
			return activeMonitors;
		}

		public static boolean isAnyEnabled() {
			return isEnabledForAny();
		}

		public static boolean isAnyDisabled() {
			return isDisabledForAny();
		}

		/**
		 * Despite the name, this subscribes recordMonitor to each key's record. The |= operator
		 * still evaluates every call, so all keys are subscribed. For example, keys A and B
		 * returning true and false give true.
		 */
		public final boolean isEnabledFor(Control control) {
			boolean changed = false;

			for (final ComboContract key : accountKeys) {
				changed |= control.getRecord(key).subscribeWithFlag(recordMonitor, true);
			}
			return changed;
		}

		/**
		 * This unsubscribes recordMonitor from each key's record and reports whether any call
		 * returned true. Every key is processed, as in isEnabledFor.
		 */
		public final boolean isDisabledFor(Control control) {

			boolean changed = false;

			for (final ComboContract key : accountKeys) {
				changed |= control.getRecord(key).unsubscribeWithFlag(recordMonitor, true);
			}
			return changed;
		}

		/**
		 * This resubscribes every active monitor and returns true if any of them reported a
		 * change.
		 */
		public static boolean isEnabledForAny() {
			boolean changed = false;
			final Control control = Control.getInstance();
			for (final ExcessLiquidityMonitor excessLiquidityMonitor : activeMonitors) {
				changed |= excessLiquidityMonitor.isEnabledFor(control);
			}
			return changed;
		}

		public static boolean isDisabledForAny() {
			boolean changed = false;
			final Control control = Control.getInstance();
			for (final ExcessLiquidityMonitor excessLiquidityMonitor : activeMonitors) {
				changed |= excessLiquidityMonitor.isDisabledFor(control);
			}
			return changed;
		}

		/**
		 * Requests data only when at least one monitor is registered.
		 */
		public static void refreshAccounts() {
			if (!activeMonitors.isEmpty()) {
				Control.getInstance().requestAllMarketData();
			}
		}

		/**
		 * Swaps in a new empty set without calling unregister on the old monitors. It also removes
		 * the selection listener whether or not one was added.
		 */
		public static void resetMonitors() {
			activeMonitors = new ArraySet<>();
			Control.getInstance().removeAccountListener(selectionListener);
		}
	}

	public static class ExcessLiquiditySelectionListener implements AccountSelectionListener {

		@Override
		public void accountSelected(final AllocationAccount account) {
			if (!ExcessLiquidityMonitor.getActiveMonitors().isEmpty()) {
				final Control control = Control.getInstance();

				ExcessLiquidityMonitor.isAnyDisabled();
				control.requestAllMarketData();

				ExcessLiquidityMonitor.isAnyEnabled();
				control.requestAllMarketData();
			}
		}
	}

}
