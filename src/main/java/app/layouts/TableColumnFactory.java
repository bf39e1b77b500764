/*
 * Maps string column keys to table column objects and installs that mapping as the application's
 * layout manager. install() passes a new instance to BaseLayoutManager.setInstance, then calls
 * LayoutTypes.register and constructs a ResourceStrings. createKnownColumn turns a key into a
 * column through a chain of exact string comparisons. Any key it does not recognise goes to the
 * BaseLayoutManager implementation. sharedColumn chooses, on each call, between a layout from the
 * current BaseLayoutManager instance and the page's own layout, based on a persisted setting.
 */
package app.layouts;

import app.columns.AskNbboColumn;
import app.columns.AskSizeColumn;
import app.columns.AvgDailyVolumeColumn;
import app.columns.AvgPriceColumn;
import app.columns.BidNbboColumn;
import app.columns.BidSizeColumn;
import app.columns.CalendarDaysColumn;
import app.columns.ChangePercentColumn;
import app.columns.ChangePriceColumn;
import app.columns.CloseColumn;
import app.columns.CostBasisColumn;
import app.columns.DailyPnlColumn;
import app.columns.DividendAmountColumn;
import app.columns.DividendDateColumn;
import app.columns.DividendYieldColumn;
import app.columns.GreekValueColumn;
import app.columns.HighColumn;
import app.columns.InTheMoneyColumn;
import app.columns.LastNbboColumn;
import app.columns.LowColumn;
import app.columns.MarketValueColumn;
import app.columns.OpenColumn;
import app.columns.OptimalActionColumn;
import app.columns.PositionColumn;
import app.columns.RealizedPnlColumn;
import app.columns.TimeValuePctColumn;
import app.columns.TotalBenefitsColumn;
import app.columns.UnrealizedPnlPercentColumn;
import app.columns.VolumeColumn;
import app.jaltavio.columns.ContractDetailsColumn;
import app.jaltavio.columns.FillPriceColumn;
import app.jaltavio.columns.OrderTypeColumn;
import app.optionchain.GreekColumnBase;
import app.optionchain.LastColumn;
import app.optionchain.TimeValueColumn;
import app.quotes.QuotePage;
import app.trades.ActionColumn;
import app.trades.AveragePriceColumn;
import app.trades.CommissionColumn;
import app.trades.ExchangeColumn;
import app.trades.QuantityColumn;
import app.trades.SymbolColumn;
import app.trades.TimeColumn;
import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioLastSizeColumn;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.PortfolioUnrealizedPnlColumn;
import atws.shared.activity.jaltavio.OrdersFillQtyColumn;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TablePositionColumn;

/**
 * Overrides createKnownColumn from BaseLayoutManager and adds two static helpers; all other layout
 * behaviour is inherited unchanged.
 */
public class TableColumnFactory extends BaseLayoutManager {

    /**
     * Each call creates a fresh factory and passes it to BaseLayoutManager.setInstance before
     * LayoutTypes.register runs. The ResourceStrings object is not stored anywhere, so only work
     * done in its constructor has any effect.
     */
    public static void install() {
        BaseLayoutManager.setInstance(new TableColumnFactory());
        LayoutTypes.register();
        new ResourceStrings();
    }

    @Override
    public TableColumn createKnownColumn(String key) {
        TableColumn r = null;
        // The t. keys map one to one onto app.trades column classes built with new, so every call
        // yields a fresh column object.
        if (key.equals("t.tm")) {
            r = new TimeColumn();
        } else if (key.equals("t.sy")) {
            r = new SymbolColumn();
        } else if (key.equals("t.ac")) {
            r = new ActionColumn();
        } else if (key.equals("t.qt")) {
            r = new QuantityColumn();
        } else if (key.equals("t.ap")) {
            r = new AveragePriceColumn();
        } else if (key.equals("t.ex")) {
            r = new ExchangeColumn();
        } else if (key.equals("t.co")) {
            r = new CommissionColumn();
        } else if (key.equals("o.sy")) {
            r = new ContractDetailsColumn();
        } else if (key.equals("o.ac")) {
            // This ActionColumn and the LastPriceColumn for o.lst are written fully qualified. The
            // unqualified names are imported from app.trades (used for t.ac) and
            // atws.shared.ui.table (used for rp.last), so dropping the package prefix would
            // silently pick the other class.
            r = new app.jaltavio.columns.ActionColumn();
        } else if (key.equals("o.ty")) {
            r = new OrderTypeColumn();
        } else if (key.equals("o.qt")) {
            r = new OrdersFillQtyColumn();
        } else if (key.equals("o.fp")) {
            r = new FillPriceColumn();
        } else if (key.equals("o.lst")) {
            r = new app.jaltavio.columns.LastPriceColumn();
        } else if (key.equals("p.sy")) {
            r = new PortfolioSymbolColumn();
        } else if (key.equals("p.lst")) {
            r = PortfolioLastColumn.createLastColumn();
        } else if (key.equals("p.lst.sz")) {
            r = PortfolioLastSizeColumn.createLastSizeColumn();
        } else if (key.equals("p.ch")) {
            r = ChangePriceColumn.createPortfolioColumn();
        } else if (key.equals("p.ch.pct")) {
            r = ChangePercentColumn.createPortfolioColumn();
        } else if (key.equals("p.time.val.pct")) {
            r = TimeValuePctColumn.createTimeValuePctColumn();
        } else if (key.equals("p.pos")) {
            r = PositionColumn.createPositionColumn();
        } else if (key.equals("p.unr.pnl")) {
            r = PortfolioUnrealizedPnlColumn.createUnrealizedPnlColumn();
        } else if (key.equals("p.mkt.val")) {
            r = MarketValueColumn.createMarketValueColumn();
        } else if (key.equals("p.volume")) {
            r = VolumeColumn.createPortfolioColumn();
        } else if (key.equals("p.avg.price")) {
            r = AvgPriceColumn.createPortfolioColumn();
        } else if (key.equals("p.bid")) {
            // These are fully qualified because BidColumn and AskColumn are imported from
            // atws.shared.ui.table for rp.bid and rp.ask. A third pair, from app.optionchain,
            // serves oc.b and oc.a.
            r = app.columns.BidColumn.createPortfolioColumn();
        } else if (key.equals("p.ask")) {
            r =  app.columns.AskColumn.createAskColumn();
        } else if (key.equals("p.open")) {
            r =  OpenColumn.liveColumn();
        } else if (key.equals("p.close")) {
            r =  CloseColumn.createPortfolioColumn();
        } else if (key.equals("p.high")) {
            r =  HighColumn.liveColumn();
        } else if (key.equals("p.low")) {
            r =  LowColumn.liveColumn();
        } else if (key.equals("p.bid.sz")) {
            r = BidSizeColumn.createPortfolioColumn();
        } else if (key.equals("p.ask.sz")) {
            r =  AskSizeColumn.createPortfolioColumn();
        } else if (key.equals("p.avg.vol")) {
            r =  AvgDailyVolumeColumn.createPortfolioColumn();
        } else if (key.equals("p.cost.basis")) {
            r =  CostBasisColumn.createPortfolioColumn();
        } else if (key.equals("p.daily.pnl")) {
            r =  DailyPnlColumn.createPortfolioColumn();
        } else if (key.equals("p.rlz.pnl")) {
            r =  RealizedPnlColumn.createRealizedPnlColumn();
        } else if (key.equals("p.urlzd.pnl.perc")) {
            r =  UnrealizedPnlPercentColumn.createPortfolioColumn();
        } else if (key.equals("p.dvdnd.yld")) {
            r =  DividendYieldColumn.liveColumn();
        } else if (key.equals("p.dvdnd.date")) {
            r =  DividendDateColumn.liveColumn();
        } else if (key.equals("p.dvdnd.amt")) {
            r =  DividendAmountColumn.liveColumn();
        } else if (key.equals("p.cldr.days")) {
            r =  CalendarDaysColumn.createPortfolioColumn();
        } else if (key.equals("pp.sy")) {
            r =  PortfolioSymbolColumn.createPartitionSymbolColumn();
        } else if (key.equals("pp.lst")) {
            r =  PortfolioLastColumn.createPartitionLastColumn();
        } else if (key.equals("pp.lst.sz")) {
            r =  PortfolioLastSizeColumn.createPartitionLastSizeColumn();
        } else if (key.equals("pp.ch")) {
            r =  ChangePriceColumn.createPositionColumn();
        } else if (key.equals("pp.ch.pct")) {
            r =  ChangePercentColumn.createPositionColumn();
        } else if (key.equals("pp.time.val.pct")) {
            r =  TimeValuePctColumn.createTimeValuePctPriorColumn();
        } else if (key.equals("pp.pos")) {
            r =  PositionColumn.createPositionPriorColumn();
        } else if (key.equals("pp.unr.pnl")) {
            r =  PortfolioUnrealizedPnlColumn.createPartitionUnrealizedPnlColumn();
        } else if (key.equals("pp.mkt.val")) {
            r =  MarketValueColumn.createMarketValuePriorColumn();
        } else if (key.equals("pp.volume")) {
            r =  VolumeColumn.createPositionColumn();
        } else if (key.equals("pp.bid")) {
            r =  app.columns.BidColumn.createPositionColumn();
        } else if (key.equals("pp.bid.sz")) {
            r =  BidSizeColumn.createPositionColumn();
        } else if (key.equals("pp.ask")) {
            r =  app.columns.AskColumn.createAskPriorColumn();
        } else if (key.equals("pp.ask.sz")) {
            r =  AskSizeColumn.createPositionColumn();
        } else if (key.equals("pp.open")) {
            r =  OpenColumn.previewColumn();
        } else if (key.equals("pp.close")) {
            r =  CloseColumn.createPositionColumn();
        } else if (key.equals("pp.high")) {
            r =  HighColumn.previewColumn();
        } else if (key.equals("pp.low")) {
            r =  LowColumn.previewColumn();
        } else if (key.equals("pp.avg.price")) {
            r =  AvgPriceColumn.createPositionColumn();
        } else if (key.equals("pp.avg.vol")) {
            r =  AvgDailyVolumeColumn.createPositionColumn();
        } else if (key.equals("pp.cost.basis")) {
            r =  CostBasisColumn.createPositionColumn();
        } else if (key.equals("pp.daily.pnl")) {
            r =  DailyPnlColumn.createPositionColumn();
        } else if (key.equals("pp.rlz.pnl")) {
            r =  RealizedPnlColumn.createRealizedPnlPriorColumn();
        } else if (key.equals("pp.urlzd.pnl.perc")) {
            r =  UnrealizedPnlPercentColumn.createPositionColumn();
        } else if (key.equals("pp.dvdnd.yld")) {
            r =  DividendYieldColumn.previewColumn();
        } else if (key.equals("pp.dvdnd.date")) {
            r =  DividendDateColumn.previewColumn();
        } else if (key.equals("pp.dvdnd.amt")) {
            r =  DividendAmountColumn.previewColumn();
        } else if (key.equals("pp.cldr.days")) {
            r =  CalendarDaysColumn.createPositionColumn();
        } else if (key.equals("oe.sy")) {
            r =  new OptionExerciseSymbolColumn();
        } else if (key.equals("rp.sy")) {
            r =  new RelatedPositionsSymbolColumn();
        } else if (key.equals("rp.pos")) {
            // The rp. quote keys use the imported atws.shared.ui.table classes, with
            // createRelativeBid and createRelativeAsk for bid and ask.
            r =  TablePositionColumn.createColumn();
        } else if (key.equals("rp.bid")) {
            r =  BidColumn.createRelativeBid();
        } else if (key.equals("rp.ask")) {
            r =  AskColumn.createRelativeAsk();
        } else if (key.equals("rp.last")) {
            r =  LastPriceColumn.createColumn();
        } else if (key.equals("q.delta")) {
            // Greek columns take one GreekColumnType per key under four prefixes. q. goes through
            // GreekColumn.newColumnForType, p. and pp. through GreekValueColumn.liveColumn and
            // previewColumn, and oc. through GreekColumnBase.create. For example, q.theta and
            // oc.theta both select THETA, but from different classes.
            r =  GreekColumn.newColumnForType(GreekColumn.GreekColumnType.DELTA);
        } else if (key.equals("q.theta")) {
            r =  GreekColumn.newColumnForType(GreekColumn.GreekColumnType.THETA);
        } else if (key.equals("q.gamma")) {
            r =  GreekColumn.newColumnForType(GreekColumn.GreekColumnType.GAMMA);
        } else if (key.equals("q.vega")) {
            r =  GreekColumn.newColumnForType(GreekColumn.GreekColumnType.VEGA);
        } else if (key.equals("p.delta")) {
            r =  GreekValueColumn.liveColumn(GreekColumn.GreekColumnType.DELTA);
        } else if (key.equals("p.theta")) {
            r =  GreekValueColumn.liveColumn(GreekColumn.GreekColumnType.THETA);
        } else if (key.equals("p.gamma")) {
            r =  GreekValueColumn.liveColumn(GreekColumn.GreekColumnType.GAMMA);
        } else if (key.equals("p.vega")) {
            r =  GreekValueColumn.liveColumn(GreekColumn.GreekColumnType.VEGA);
        } else if (key.equals("p.bid.nbbo.ec")) {
            r =  BidNbboColumn.createPortfolioColumn();
        } else if (key.equals("p.ask.nbbo.ec")) {
            r = AskNbboColumn.createAskNbboColumn();
        } else if (key.equals("p.lst.nbbo.ec")) {
            r =  LastNbboColumn.liveColumn();
        } else if (key.equals("p.in.the.money")) {
            r =  InTheMoneyColumn.liveColumn();
        } else if (key.equals("p.total.bfts")) {
            r =  TotalBenefitsColumn.createTotalBenefitsColumn();
        } else if (key.equals("p.opt.act")) {
            r =  OptimalActionColumn.liveColumn();
        } else if (key.equals("pp.delta")) {
            r =  GreekValueColumn.previewColumn(GreekColumn.GreekColumnType.DELTA);
        } else if (key.equals("pp.theta")) {
            r =  GreekValueColumn.previewColumn(GreekColumn.GreekColumnType.THETA);
        } else if (key.equals("pp.gamma")) {
            r =  GreekValueColumn.previewColumn(GreekColumn.GreekColumnType.GAMMA);
        } else if (key.equals("pp.vega")) {
            r =  GreekValueColumn.previewColumn(GreekColumn.GreekColumnType.VEGA);
        } else if (key.equals("pp.bid.nbbo.ec")) {
            r =  BidNbboColumn.createPositionColumn();
        } else if (key.equals("pp.ask.nbbo.ec")) {
            r =  AskNbboColumn.createAskNbboPriorColumn();
        } else if (key.equals("pp.lst.nbbo.ec")) {
            r =  LastNbboColumn.previewColumn();
        } else if (key.equals("pp.in.the.money")) {
            r =  InTheMoneyColumn.previewColumn();
        } else if (key.equals("pp.total.bfts")) {
            r =  TotalBenefitsColumn.createTotalBenefitsPriorColumn();
        } else if (key.equals("pp.opt.act")) {
            r =  OptimalActionColumn.previewColumn();
        } else if (key.equals("oc.b")) {
            r = app.optionchain.BidColumn.create();
        } else if (key.equals("oc.a")) {
            r = app.optionchain.AskColumn.create();
        } else if (key.equals("oc.l")) {
            r = LastColumn.create();
        } else if (key.equals("oc.delta")) {
            r = GreekColumnBase.create(GreekColumn.GreekColumnType.DELTA);
        } else if (key.equals("oc.theta")) {
            r = GreekColumnBase.create(GreekColumn.GreekColumnType.THETA);
        } else if (key.equals("oc.gamma")) {
            r = GreekColumnBase.create(GreekColumn.GreekColumnType.GAMMA);
        } else if (key.equals("oc.vega")) {
            r = GreekColumnBase.create(GreekColumn.GreekColumnType.VEGA);
        } else if (key.equals("oc.time.val")) {
            r = TimeValueColumn.createColumn();
        } else {
            // Any key not listed above, including an empty string, is passed to BaseLayoutManager,
            // and whatever it returns is returned unchanged.
            r = super.createKnownColumn(key);
        }
        return r;
    }

    // Depending on the sync-columns setting, returns the shared layout for the given ID or the page's own layout.
    public static Layout2 sharedColumn(QuotePage activity, String layoutId) {
        // TwsPersistentSettings.instance is read on every call, so changing the setting affects
        // later calls. When the setting is on, the layout comes from the manager currently
        // returned by BaseLayoutManager.getInstance, with "SharedLayout" as the second argument,
        // and activity is not used. When it is off, activity must be non-null.
        return TwsPersistentSettings.instance.isSyncColumnsLayout() ? BaseLayoutManager.getInstance().getOrCreateLayout(layoutId, "SharedLayout") : activity.getLayout();
    }

}
