/*
 * Defines the table layouts the app can show: every public static field holds an anonymous
 * LayoutType subclass, and its parseLayout override builds a Layout2. A Layout2 is built from an
 * id, the owning type, a symbol slot (a single column or a list), a main column list and a
 * right-hand list of columns or row adapters. Column widths mostly come from integer resources via
 * AndroidResources; a few options layouts use literal numbers. Some layouts build their id with
 * BaseLayoutManager.uniqueLayoutId from the incoming string, some pass a fixed name to it, and
 * some use the incoming string as the id unchanged. Feature and permission checks on
 * ClientController and AllowedFeatures are read on every parse, so a layout parsed later can
 * differ from one parsed earlier.
 */
package app.layouts;

import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.ExerciseRowColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.portfolio.PortfolioCashTable;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioOrderRow;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.PortfolioUnrealizedPnlColumn;
import atws.activity.selectcontract.ContractRow;
import atws.activity.selectcontract.SymbolIconColumn;
import atws.activity.trades.TradeNoticeAdapter;
import atws.app.R;
import atws.impact.options.AskBidPriceColumn;
import atws.impact.options.AskSizeColumn;
import atws.impact.options.BidSizeColumn;
import atws.impact.options.BreakEvenColumn;
import atws.impact.options.ImpactExpiryColumn;
import atws.impact.options.ImpactIvColumn;
import atws.impact.options.ImpactStrikeColumn;
import atws.impact.options.ImpactSymbolColumn;
import atws.impact.options.VolumeOpenInterestColumn;
import atws.impact.portfolio.ImpactPortfolioTripleColumn;
import atws.shared.activity.jaltavio.OrdersFillQtyColumn;
import atws.shared.ui.table.AbstractRecordColumn;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.ChangePercentColumn;
import atws.shared.ui.table.ChangePriceColumn;
import atws.shared.ui.table.DailyPnlColumn;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.MarketValueColumn;
import atws.shared.ui.table.ScreenWidthColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.UnrealizedPnlColumn;
import atws.shared.ui.table.VolumeColumn;

import app.columns.GreekValueColumn;
import app.columns.PositionColumn;

import control.AllowedFeatures;

import app.impact.dividends.DeclarationDateColumn;
import app.impact.dividends.DividendAmountColumn;
import app.impact.dividends.ExDividendDateColumn;

import app.impact.ImpactOrderTable;

import app.partitions.ContractImageColumn;
import app.partitions.ImpactMarketValueColumn;
import app.partitions.ImpactPositionTextColumn;
import app.partitions.ImpactSymbolRow;
import app.partitions.ImpactValueColumn;
import app.partitions.ImpactWatchColumn;
import app.partitions.ImpactWatchColumn2;
import app.partitions.PartitionedPortfolioColumn;

import app.impact.columns.ImpactColumn;
import app.impact.columns.LegsTableAdapter;

import app.contract2.DescriptionColumn;
import app.contract2.SymbolColumn;
import app.contract2.ImpactEffectColumn;
import app.contract2.ImpactPriceChangeColumn;
import app.contract2.ImpactWatchlistColumn;
import app.contract2.RecentContractColumn;
import impactsearch.SwapHoldingSymbolColumn;

import app.trades.impact.ImpactOrderRowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.jaltavio.LiveOrderLayoutColumn;

import app.contracts.TransactionRowFactory;

import app.optionchain.LastColumn;

import app.impact.columns2.OptionIvPercentileColumn;

import app.jaltavio.columns.ActionColumn;
import app.jaltavio.columns.ContractDetailsColumn;
import app.jaltavio.columns.FillPriceColumn;
import app.jaltavio.columns.OrderTypeColumn;

import partitions.PortfolioModelsAdapter;

import app.platform.ClientController;

import app.quotes2.ColoredTextAdapter;
import quotes.WatchlistSymbolColumn;

import torvitec.TorviTecRowFactory;
import torvitec.ScheduledOrderRowFactory;


import app.resources.AndroidResources;

import scanners.quotes.PriceColumn;
import scanners.quotes.MarketCapPeColumn;
import scanners.quotes.SelectionColumn;
import scanners.quotes.InstrumentColumn;

import app.trades.AveragePriceColumn;
import app.trades.CommissionColumn;
import app.trades.ExchangeColumn;
import trades.NewTradesFirstColumn;
import trades.NewTradesSecondColumn;
import trades.NewTradesThirdColumn;
import app.trades.QuantityColumn;
import app.trades.TimeColumn;

import app.text.CommonUtils2;

/**
 * Static initializers run in the order the fields are written, the first time the class is
 * touched, so no layout field exists until something such as register() loads the class; a new
 * layout needs only a new field here to take part.
 */
public class LayoutTypes {
    /** Each layout type below registers itself under its id as this class loads; this loads it. */
    public static void register() {
    }

    /**
     * Plain quote watchlist: a watchlist symbol column, four fixed market data columns, and a
     * right-hand list whose middle part depends on the user's P&L permission.
     */
    public static LayoutType WATCHLIST = new LayoutType("WATCHLIST") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            // Passed to Layout2 as a single column, not as a list, unlike layouts such as TRADES
            // that fill the symbol slot with a list.
            WatchlistSymbolColumn symCol = new WatchlistSymbolColumn();

            // The order added here is the order given to Layout2: last price, price change,
            // percent change, volume.
            List mainCols = new ArrayList<>();
            mainCols.add(LastPriceColumn.createColumn());
            mainCols.add(ChangePriceColumn.createColumn());
            mainCols.add(ChangePercentColumn.createColumn());
            mainCols.add(VolumeColumn.createColumn());

            List rightCols = new ArrayList<>();
            // The colored-text adapter is added to the right-hand list first, so it comes ahead of
            // the optional P&L columns.
            rightCols.add(new ColoredTextAdapter());
            ClientController ctrl = ClientController.getInstance();
            // Checked on each parse, so whether the three P&L columns are present depends on the
            // permission at the time the layout is built; when it is refused, the right-hand list
            // holds only the colored-text adapter and the screen width column.
            if (ctrl.isPnlAllowed()) {
                rightCols.add(new MarketValueColumn());
                rightCols.add(new UnrealizedPnlColumn());
                rightCols.add(new DailyPnlColumn());
            }

            // Added after the optional P&L columns in both cases, so it stays the last entry
            // whether the list has two or five entries.
            rightCols.add(new ScreenWidthColumn());

            // The incoming layout string goes through the layout manager to produce the id, so the
            // stored id can differ from layoutStr.
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * Produces a layout with no columns in any slot; the incoming string becomes the id unchanged,
     * with no call to the layout manager.
     */
    public static LayoutType MARKET_DATA_PANEL = new LayoutType("MARKET_DATA_PANEL") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List symCols = new ArrayList();
            List mainCols = new ArrayList();
            List rightCols = new ArrayList();
            return new Layout2(layoutStr, this, symCols, mainCols, rightCols);
        }
    };

    /**
     * Impact quote watchlist, built with the two-argument LayoutType constructor set to true; the
     * symbol, last and change widths all come from the impact_* integer resources.
     */
    public static LayoutType IMPACT_WATCHLIST = new LayoutType("IMPACT_WATCHLIST", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            // Fully qualified because LastPriceColumn and ChangePercentColumn are also imported
            // from the shared table package; the short names there would pick the shared versions
            // instead of the impact ones.
            mainCols.add(new app.impact.columns.LastPriceColumn("iq.l", AndroidResources.getInteger(R.integer.impact_last_column_width_perc)));
            mainCols.add(new app.impact.columns.ChangePercentColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());
            rightCols.add(new ImpactColumn());
            // The right-hand list ends with the screen width column, as in WATCHLIST, after the
            // legs adapter and the impact column.
            rightCols.add(new ScreenWidthColumn());


            // Unlike WATCHLIST, the incoming layoutStr is used as the id directly, without
            // uniqueLayoutId.
            return new Layout2(layoutStr, this, new app.impact.columns.SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc)), mainCols, rightCols);

        }
    };
    /**
     * Search results for recent contracts: the RECENT variants pair a RecentContractColumn with a
     * LegsTableAdapter, while the INDUSTRY variants pair a plain SymbolColumn with a
     * DescriptionColumn; the main columns are the same in both.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_RECENT = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            mainCols.add(new ImpactWatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());

            return new Layout2(layoutStr, this, new RecentContractColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };

    /**
     * Options variant of the recent search; its widths are literals rather than resources, 25 for
     * each main column and 50 for the symbol column, which together make 100.
     */
    public static final LayoutType IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new OptionIvPercentileColumn("is.iv.p", 25));
            mainCols.add(new app.impact.columns2.VolumeColumn("is.opt.vol.avg", 25));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());
            rightCols.add(new ImpactColumn());

            // The third argument supplies the symbol header text from the SYMBOL string resource,
            // and the column key differs from the "q.sy" used by the other recent search layouts.
            return new Layout2(layoutStr, this, new RecentContractColumn("is.s.s", 50, AndroidResources.getString(R.string.SYMBOL)), mainCols, rightCols);
        }
    };

    /**
     * Same main columns as IMPACT_SEARCH_CONTRACTS_RECENT; only the symbol column class and the
     * right-hand list differ.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_INDUSTRY = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));
            mainCols.add(new ImpactWatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };

    /**
     * The NO_ADD variants drop the ImpactWatchlistColumn and keep only the effect column, but the
     * symbol column width resource stays the same.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());

            return new Layout2(layoutStr, this, new RecentContractColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };
    /**
     * Matches IMPACT_SEARCH_CONTRACTS_INDUSTRY except that the watchlist column is left out of the
     * main list.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };
    /**
     * Swap search adds a price change column ahead of the effect column and uses the _small symbol
     * width resource, presumably to make room; the right-hand list adds the impact column after
     * the description.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_FOR_SWAP = new LayoutType("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactPriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());
            rightCols.add(new ImpactColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), mainCols, rightCols);

        }
    };

    /**
     * Same column set and widths as IMPACT_SEARCH_CONTRACTS_FOR_SWAP; only the symbol column class
     * differs, so a change to one swap layout usually needs the same change in the other.
     */
    public static LayoutType IMPACT_SWAP_HOLDINGS_CONTRACTS = new LayoutType("IMPACT_SWAP_HOLDINGS_CONTRACTS", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactPriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));
            mainCols.add(new ImpactEffectColumn("is.e", AndroidResources.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());
            rightCols.add(new ImpactColumn());

            return new Layout2(layoutStr, this, new SwapHoldingSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), mainCols, rightCols);
        }
    };

    /**
     * The GLOBAL_SEARCH layouts follow the IMPACT_SEARCH ones but leave out the
     * ImpactEffectColumn, and the recent and industry forms use the global_search symbol width
     * resource.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_RECENT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactWatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());

            return new Layout2(layoutStr, this, new RecentContractColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };

    public static LayoutType GLOBAL_SEARCH_CONTRACTS_INDUSTRY = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactWatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_search_add_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };

    /**
     * The main list is left empty, so the only cells come from the recent symbol column and the
     * legs adapter.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());

            return new Layout2(layoutStr, this, new RecentContractColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };
    /**
     * Empty main list again; only the symbol column and the description on the right remain.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };
    /**
     * The global swap search keeps the price change column but drops the effect column, while
     * reusing the impact_search _small symbol width.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_FOR_SWAP = new LayoutType("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactPriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());
            rightCols.add(new ImpactColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), mainCols, rightCols);

        }
    };
    /**
     * Same as GLOBAL_SEARCH_CONTRACTS_FOR_SWAP apart from the swap holding symbol column.
     */
    public static LayoutType GLOBAL_SWAP_HOLDINGS_CONTRACTS = new LayoutType("GLOBAL_SWAP_HOLDINGS_CONTRACTS", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactPriceChangeColumn("is.pc", AndroidResources.getInteger(R.integer.impact_search_last_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());
            rightCols.add(new ImpactColumn());

            return new Layout2(layoutStr, this, new SwapHoldingSymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_search_contract_column_width_perc_small)), mainCols, rightCols);
        }
    };
    /**
     * Impact portfolio row: a value column and a triple column in the main list, with the position
     * text on the right.
     */
    public static LayoutType IMPACT_PORTFOLIO = new LayoutType("IMPACT_PORTFOLIO", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactValueColumn("ip.m", AndroidResources.getInteger(R.integer.impact_last_column_width_perc)));
            // Uses the same "iq.c" key and change width resource as the change column of
            // IMPACT_WATCHLIST, although the column class is different.
            mainCols.add(new ImpactPortfolioTripleColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new ImpactPositionTextColumn());

            return new Layout2(layoutStr, this, new ImpactSymbolRow("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc)), mainCols, rightCols);

        }
    };

    /**
     * Partitioned form of IMPACT_PORTFOLIO: every width comes from a _for_pp resource, and a
     * PartitionedPortfolioColumn follows the position text on the right.
     */
    public static LayoutType IMPACT_PARTITIONED_PORTFOLIO = new LayoutType("IMPACT_PARTITIONED_PORTFOLIO", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactValueColumn("ip.m", AndroidResources.getInteger(R.integer.impact_last_column_width_perc_for_pp)));
            mainCols.add(new ImpactPortfolioTripleColumn("iq.c", AndroidResources.getInteger(R.integer.impact_change_column_width_perc_for_pp)));

            List rightCols = new ArrayList<>();
            rightCols.add(new ImpactPositionTextColumn());
            rightCols.add(new PartitionedPortfolioColumn());


            return new Layout2(layoutStr, this, new ImpactSymbolRow("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_width_perc_for_pp)), mainCols, rightCols);

        }
    };

    /**
     * Dividend table with three date and amount columns and no symbol column.
     */
    public static final LayoutType IMPACT_DIVIDENDS = new LayoutType("IMPACT_DIVIDENDS", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new DeclarationDateColumn());
            mainCols.add(new ExDividendDateColumn());
            mainCols.add(new DividendAmountColumn());

            // Collections.emptyList() is immutable, so the symbol slot cannot be added to later;
            // the right-hand slot gets a new, empty, mutable list instead.
            return new Layout2(layoutStr, this, Collections.emptyList(), mainCols, new ArrayList());

        }
    };

    /**
     * Built with the two-argument constructor set to false; the whole row content comes from a
     * ContractRow constructed with true, next to a symbol icon column.
     */
    public static LayoutType RECENT_CONTRACTS = new LayoutType("RECENT_CONTRACTS", false) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new ContractRow(true));

            return new Layout2(layoutStr, this, new SymbolIconColumn("q.sy", AndroidResources.getInteger(R.integer.global_search_contract_column_width_perc)), mainCols, rightCols);

        }
    };

    /**
     * Classic portfolio: symbol column plus four main columns, the last of which is chosen from
     * the daily P&L setting.
     */
    public static LayoutType PORTFOLIO = new LayoutType("PORTFOLIO") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            PortfolioSymbolColumn symCol = new PortfolioSymbolColumn();
            mainCols.add(PortfolioLastColumn.createLastColumn());
            mainCols.add(app.columns.ChangePriceColumn.createPortfolioColumn());
            mainCols.add(PositionColumn.createPositionColumn());
            ClientController ctrl = ClientController.getInstance();
            // Exactly one of the two P&L columns is added, so the main list always has four
            // entries, with the P&L column fourth.
            if (ctrl.isDailyPnlEnabled()) {
                mainCols.add(app.columns.DailyPnlColumn.createPortfolioColumn());
            } else {
                mainCols.add(PortfolioUnrealizedPnlColumn.createUnrealizedPnlColumn());
            }

            // The id is built from the fixed name "PORTFOLIO" instead of layoutStr, so the
            // incoming string has no effect on this layout.
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PORTFOLIO");
            // No right-hand list is supplied; null is passed in that position.
            return new Layout2(id, this, symCol, mainCols, null);
        }
    };

    /**
     * Trade list whose symbol slot is a two-column list, time then symbol, followed by five trade
     * detail columns.
     */
    public static LayoutType TRADES = new LayoutType("TRADES") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List symCol = new ArrayList<>();
            symCol.add(new TimeColumn());
            // The trades package SymbolColumn is named in full because a different SymbolColumn is
            // imported from the contract2 package.
            symCol.add(new app.trades.SymbolColumn());

            List mainCols = new ArrayList<>();
            mainCols.add(new app.trades.ActionColumn());
            mainCols.add(new QuantityColumn());
            mainCols.add(new AveragePriceColumn());
            mainCols.add(new ExchangeColumn());
            mainCols.add(new CommissionColumn());

            List rightCols = new ArrayList<>();
            // The adapter receives a new empty String array.
            rightCols.add(new TradeNoticeAdapter(new String[0]));

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * The three new trades columns are passed in the symbol-slot position and the main slot is an
     * immutable empty list; the right-hand list is new and empty.
     */
    public static LayoutType TRADES_NEW = new LayoutType("TRADES_NEW") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new NewTradesFirstColumn());
            mainCols.add(new NewTradesSecondColumn());
            mainCols.add(new NewTradesThirdColumn());

            List rightCols = new ArrayList<>();

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, mainCols, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Impact trades put a single symbol column in the symbol-slot position and leave the rest of
     * the row to the ImpactOrderRowBinder on the right.
     */
    public static LayoutType IMPACT_TRADES = new LayoutType("IMPACT_TRADES") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new app.trades.SymbolColumn());

            List rightCols = new ArrayList<>();
            rightCols.add(new ImpactOrderRowBinder());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, mainCols, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Row-factory layouts: an empty list goes in the symbol slot, an immutable empty list in the
     * main slot, and a single row factory on the right supplies the row content.
     */
    public static LayoutType IMPACT_CARBON_OFFSETS = new LayoutType("IMPACT_CARBON_OFFSETS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new TransactionRowFactory());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, mainCols, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Same shape as IMPACT_CARBON_OFFSETS, with the scheduled order row factory as the only
     * right-hand entry.
     */
    public static LayoutType IMPACT_RECURRING_INVESTMENTS = new LayoutType("IMPACT_RECURRING_INVESTMENTS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new ScheduledOrderRowFactory());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, mainCols, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Same shape again, with a different row factory.
     */
    public static LayoutType RECURRING_INVESTMENTS = new LayoutType("RECURRING_INVESTMENTS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();

            List rightCols = new ArrayList<>();
            rightCols.add(new TorviTecRowFactory());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, mainCols, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Order list: a contract details column as the symbol slot, four order columns, and a live
     * order column on the right.
     */
    public static LayoutType ORDERS = new LayoutType("ORDERS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            ContractDetailsColumn symCol = new ContractDetailsColumn();

            List mainCols = new ArrayList<>();
            mainCols.add(new ActionColumn());
            mainCols.add(new OrderTypeColumn());
            mainCols.add(new OrdersFillQtyColumn());
            mainCols.add(new FillPriceColumn());

            List rightCols = new ArrayList<>();
            // The live order column gets the configurable-columns style constant from LayoutType.
            rightCols.add(new LiveOrderLayoutColumn(LayoutType.LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE));

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * Impact orders keep the contract details symbol column but leave the main slot empty and let
     * ImpactOrderTable fill the right-hand side.
     */
    public static LayoutType IMPACT_ORDERS = new LayoutType("IMPACT_ORDERS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            ContractDetailsColumn symCol = new ContractDetailsColumn();

            List rightCols = new ArrayList<>();
            rightCols.add(new ImpactOrderTable());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, symCol, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Partitioned form of PORTFOLIO: the same four-column shape, but the symbol, last, change,
     * position and P&L columns all come from the partition or position factory methods, and a
     * models adapter is added on the right.
     */
    public static LayoutType PARTITIONED_PORTFOLIO = new LayoutType("PARTITIONED_PORTFOLIO") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            PortfolioSymbolColumn symCol = PortfolioSymbolColumn.createPartitionSymbolColumn();

            mainCols.add(PortfolioLastColumn.createPartitionLastColumn());
            mainCols.add(app.columns.ChangePriceColumn.createPositionColumn());
            // The position prior factory is used here, where PORTFOLIO uses the plain position
            // factory.
            mainCols.add(PositionColumn.createPositionPriorColumn());

            ClientController ctrl = ClientController.getInstance();
            // Same daily P&L choice as PORTFOLIO, so the main list always ends with exactly one
            // P&L column.
            if (ctrl.isDailyPnlEnabled()) {
                mainCols.add(app.columns.DailyPnlColumn.createPositionColumn());
            } else {
                mainCols.add(PortfolioUnrealizedPnlColumn.createPartitionUnrealizedPnlColumn());
            }

            // The id comes from the fixed name, but layoutStr is never read here.
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PARTITIONED_PORTFOLIO");

            List rightCols = new ArrayList<>();
            rightCols.add(new PortfolioModelsAdapter());

            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * One cash-row type serves two portfolios: layoutStr selects which cash table goes into the
     * right-hand list.
     */
    public static LayoutType CASH_ROW = new LayoutType("CASH_ROW") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            // the cash table variant depends on which portfolio asked for the layout
            List rightCols = new ArrayList<>();
            // The partitioned cash table comes from the createCashTable factory, while the plain
            // portfolio form uses the constructor; any other string matches neither branch and
            // leaves the right-hand list empty.
            if (CommonUtils2.equalStrings("PARTITIONED_PORTFOLIO_CASH_ROW", layoutStr)) {
                rightCols.add(PortfolioCashTable.createCashTable());
            } else if (CommonUtils2.equalStrings("PORTFOLIO_CASH_ROW", layoutStr)) {
                rightCols.add(new PortfolioCashTable());
            }

            // The id is built from "CASH_ROW" whichever string selected the table, so layoutStr
            // affects only the table choice, not the id.
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "CASH_ROW");
            return new Layout2(id, this, Collections.EMPTY_LIST, Collections.EMPTY_LIST, rightCols);
        }
    };

    /**
     * Order row shown inside the portfolio: contract details symbol column, no main columns, and a
     * PortfolioOrderRow on the right; the id comes from a fixed name.
     */
    public static LayoutType PORTFOLIO_ORDER_ROW = new LayoutType("PORTFOLIO_ORDER_ROW") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            ContractDetailsColumn symCol = new ContractDetailsColumn();

            List rightCols = new ArrayList<>();
            rightCols.add(new PortfolioOrderRow());

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "PORTFOLIO_ORDER_ROW");
            return new Layout2(id, this, symCol, Collections.EMPTY_LIST, rightCols);
        }
    };

    public static LayoutType IMPACT_PARTITIONED_CASH_ROW = new LayoutType("IMPACT_PARTITIONED_CASH_ROW") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            // column order and symbol column flag depend on the enabled feature set
            List mainCols = new ArrayList<>();
            // With the compact cash row feature, the watch column comes first and uses the
            // non-_for_pp width; without it, the market value column comes first and the watch
            // column is the ImpactWatchColumn2 form built with true.
            if (AllowedFeatures.useCompactCashRow()) {
                mainCols.add(new ImpactWatchColumn("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc)));
                mainCols.add(new ImpactMarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
            } else {
                mainCols.add(new ImpactMarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
                mainCols.add(new ImpactWatchColumn2("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc_for_pp), true));
            }
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            List rightCols = new ArrayList<>();
            rightCols.add(new PartitionedPortfolioColumn());
            // The flag passed to ContractImageColumn is the negation of the same compact-row
            // check, so it is true in the non-compact arrangement.
            return new Layout2(id, this, new ContractImageColumn("ic.s",
                    AndroidResources.getInteger(R.integer.impact_cash_symbol_column_width_perc_for_pp),
                    !AllowedFeatures.useCompactCashRow()), mainCols, rightCols);
        }
    };

    /**
     * Non-partitioned cash row: the same branching as IMPACT_PARTITIONED_CASH_ROW, but with
     * non-_for_pp widths, false for ImpactWatchColumn2, and an immutable empty right-hand list
     * instead of a PartitionedPortfolioColumn.
     */
    public static LayoutType IMPACT_CASH_ROW = new LayoutType("IMPACT_CASH_ROW") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            if (AllowedFeatures.useCompactCashRow()) {
                mainCols.add(new ImpactWatchColumn("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc)));
                mainCols.add(new ImpactMarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc)));
            } else {
                mainCols.add(new ImpactMarketValueColumn("ip.cm", AndroidResources.getInteger(R.integer.impact_cash_value_column_width_perc)));
                mainCols.add(new ImpactWatchColumn2("ip.e", AndroidResources.getInteger(R.integer.impact_cash_more_column_width_perc), false));
            }
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);

            return new Layout2(id, this, new ContractImageColumn("ic.s",
                    AndroidResources.getInteger(R.integer.impact_cash_symbol_column_width_perc),
                    !AllowedFeatures.useCompactCashRow()), mainCols, Collections.EMPTY_LIST);
        }
    };

    /**
     * Option chain with an empty symbol list, bid, ask and last main columns, and no right-hand
     * entries.
     */
    public static LayoutType OPTION_CHAIN = new LayoutType("OPTION_CHAIN") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List symCol = new ArrayList<>();

            List mainCols = new ArrayList<>();
            // The option chain BidColumn and AskColumn are named in full because the shared table
            // package's BidColumn and AskColumn are imported under the short names.
            mainCols.add(app.optionchain.BidColumn.create());
            mainCols.add(app.optionchain.AskColumn.create());
            mainCols.add(LastColumn.create());

            List rightCols = new ArrayList<>();

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, layoutStr);
            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * Exercise row: position and live delta columns, an option exercise symbol column, and an
     * ExerciseRowColumn on the right; the id comes from the fixed name "OPTION_EXERCISE".
     */
    public static LayoutType OPTION_EXERCISE = new LayoutType("OPTION_EXERCISE") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(PositionColumn.createPositionColumn());
            mainCols.add(GreekValueColumn.liveColumn(GreekColumn.GreekColumnType.DELTA));

            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "OPTION_EXERCISE");
            OptionExerciseSymbolColumn symCol = new OptionExerciseSymbolColumn();

            List rightCols = new ArrayList<>();
            rightCols.add(new ExerciseRowColumn());

            return new Layout2(id, this, symCol, mainCols, rightCols);
        }
    };

    /**
     * Impact option expiration: market value and option last price main columns, with the expiry
     * column on the right.
     */
    public static LayoutType IMPACT_OPTION_EXPIRATION = new LayoutType("IMPACT_OPTION_EXPIRATION") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            // mainCols
            List mainCols = new ArrayList<>();
            mainCols.add(new ImpactValueColumn("ip.m",
                    AndroidResources.getInteger(R.integer.impact_mkt_value_column_options_with_perc)));
            // The impact options LastPriceColumn is named in full so it is not confused with the
            // shared LastPriceColumn imported above.
            mainCols.add(new atws.impact.options.LastPriceColumn("io.l",
                    AndroidResources.getInteger(R.integer.impact_last_column_options_with_perc)));
            // rightCols
            List rightCols = new ArrayList<>();
            rightCols.add(new ImpactExpiryColumn());

            // The incoming layoutStr is the id, with no uniqueLayoutId call.
            return new Layout2(layoutStr, this,
                    new ImpactSymbolColumn("q.sy",
                            AndroidResources.getInteger(R.integer.impact_symbol_column_options_with_perc)),
                    mainCols,
                    rightCols);
        }
    };

    /**
     * Related positions on contract details: the main columns come from buildColumns, no
     * right-hand list is passed, and the id uses a fixed name.
     */
    public static LayoutType RELATED_POSITIONS = new LayoutType("RELATED_POSITIONS") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List<TableColumn> mainCols = buildColumns();
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS");
            RelatedPositionsSymbolColumn symCol = new RelatedPositionsSymbolColumn();
            return new Layout2(id, this, symCol, mainCols, null);
        }

        // A new list is built on each call, in the order market value, expanded last, relative
        // bid, relative ask; it is public but declared only on this anonymous subclass.
        public List<TableColumn> buildColumns() {
            List<TableColumn> mainCols = new ArrayList<>();
            mainCols.add(MarketValueColumn.createColumn());
            mainCols.add(LastPriceColumn.createExpandedFactory());
            mainCols.add(BidColumn.createRelativeBid());
            mainCols.add(AskColumn.createRelativeAsk());
            return mainCols;
        }

    };

    /**
     * Second related positions form with its own symbol column class from the relatedpositions
     * package.
     */
    public static LayoutType RELATED_POSITIONS_CD4 = new LayoutType("RELATED_POSITIONS_CD4") {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List<TableColumn> mainCols = buildColumns();
            String id = BaseLayoutManager.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS_CD4");
            app.activity.relatedpositions.RelatedPositionsSymbolColumn symCol = new app.activity.relatedpositions.RelatedPositionsSymbolColumn();
            return new Layout2(id, this, symCol, mainCols, null);
        }

        // Returns a new empty list on each call, so this layout consists of its symbol column
        // alone.
        public List<TableColumn> buildColumns() {
            List<TableColumn> mainCols = new ArrayList<>();
            return mainCols;
        }

    };

    /**
     * Simple impact option chain: strike as the symbol column, then break-even and bid/ask main
     * columns, with an empty right-hand list.
     */
    public static LayoutType IMPACT_OPTION_CHAIN_SIMPLE = new LayoutType("IMPACT_OPTION_CHAIN_SIMPLE", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            ImpactStrikeColumn symCol = new ImpactStrikeColumn("io.st", AndroidResources.getInteger(R.integer.impact_option_strike_width_perc2));

            // Arrays.asList over an array gives a fixed-size list, so adding or removing a main
            // column later throws UnsupportedOperationException; to change the column set, edit
            // the array itself.
            return new Layout2(layoutStr, this, symCol, Arrays.asList(new AbstractRecordColumn[]{new BreakEvenColumn("io.be", AndroidResources.getInteger(R.integer.impact_option_break_width_perc2)),
                    new AskBidPriceColumn("io.ba", AndroidResources.getInteger(R.integer.impact_option_bidask_width_perc2))}),
                    new ArrayList());
        }
    };

    /**
     * Detailed impact option chain: IV, volume/open interest, bid size and ask size beside the
     * strike; the first column has its own _first width resource and the other three share one.
     */
    public static LayoutType IMPACT_OPTION_CHAIN_DETAILED = new LayoutType("IMPACT_OPTION_CHAIN_DETAILED", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List columns = new ArrayList<>();
            columns.add(new ImpactIvColumn("io.ic", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc_first)));
            columns.add(new VolumeOpenInterestColumn("io.vo", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));

            columns.add(new BidSizeColumn("io.bs", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));
            columns.add(new AskSizeColumn("io.as", AndroidResources.getInteger(R.integer.impact_option_detailed_width_perc)));

            ImpactStrikeColumn symCol = new ImpactStrikeColumn("io.st", AndroidResources.getInteger(R.integer.impact_option_strike_width_perc));

            return new Layout2(layoutStr, this, symCol, columns, new ArrayList());
        }
    };

    /**
     * Impact list quotes: percent change and add-to-watchlist main columns, a description on the
     * right, and list-specific width resources.
     */
    public static LayoutType IMPACT_LIST_QUOTES = new LayoutType("IMPACT_LIST_QUOTES", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {

            // The third argument replaces the default header with the IMPACT_LAST_CHANGE_PERC
            // string resource.
            ImpactPriceChangeColumn perc = new ImpactPriceChangeColumn("is.pc",
                    AndroidResources.getInteger(R.integer.impact_change_column_list_width_perc), AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC));

            List mainCols = new ArrayList<>();
            mainCols.add(perc);
            mainCols.add(new ImpactWatchlistColumn("is.a", AndroidResources.getInteger(R.integer.impact_add_column_list_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), mainCols, rightCols);
        }
    };

    /**
     * Same as IMPACT_LIST_QUOTES without the add-to-watchlist column.
     */
    public static LayoutType IMPACT_SCANNER_INSTRUMENTS_NO_ADD = new LayoutType("IMPACT_SCANNER_INSTRUMENTS_NO_ADD", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            ImpactPriceChangeColumn perc = new ImpactPriceChangeColumn("is.pc",
                    AndroidResources.getInteger(R.integer.impact_change_column_list_width_perc), AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC));

            List mainCols = new ArrayList<>();
            mainCols.add(perc);

            List rightCols = new ArrayList<>();
            rightCols.add(new DescriptionColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", AndroidResources.getInteger(R.integer.impact_symbol_column_list_width_perc)), mainCols, rightCols);
        }
    };

    /**
     * Scanner results built with the false flag; the three lists are passed by position, so the
     * selection and instrument list fills the symbol slot, the market cap and price list fills the
     * main slot, and the ContractRow list fills the right-hand slot.
     */
    public static LayoutType SCANNER_INSTRUMENTS = new LayoutType("SCANNER_INSTRUMENTS", false) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new SelectionColumn("q.se", AndroidResources.getInteger(R.integer.selection_column_width_perc)));
            mainCols.add(new InstrumentColumn("q.sy", AndroidResources.getInteger(R.integer.scanner_symbol_column_list_width_perc)));

            List rightCols = new ArrayList<>();
            rightCols.add(new MarketCapPeColumn("q.mkt.cap", AndroidResources.getInteger(R.integer.mkt_column_width_perc)));
            rightCols.add(new PriceColumn("q.ch", AndroidResources.getInteger(R.integer.last_change_column_width_perc)));

            List footerCols = new ArrayList<>();
            footerCols.add(new ContractRow());

            // The names footerCols and rightCols do not match the slots these lists fill in
            // Layout2.
            return new Layout2(layoutStr, this, mainCols, rightCols, footerCols);
        }

    };

    /**
     * Same main and right-hand columns as IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS, with a plain
     * SymbolColumn keyed "q.sy" in place of the recent contract column; the literal widths 25 + 25
     * + 50 again total 100.
     */
    public static LayoutType MOST_ACTIVE_OPTIONS = new LayoutType("MOST_ACTIVE_OPTIONS", true) {
        @Override
        public Layout2 parseLayout(String layoutStr) {
            List mainCols = new ArrayList<>();
            mainCols.add(new OptionIvPercentileColumn("is.iv.p", 25));
            mainCols.add(new app.impact.columns2.VolumeColumn("is.opt.vol.avg", 25));

            List rightCols = new ArrayList<>();
            rightCols.add(new LegsTableAdapter());
            rightCols.add(new ImpactColumn());

            return new Layout2(layoutStr, this, new SymbolColumn("q.sy", 50), mainCols, rightCols);

        }

    };
}
