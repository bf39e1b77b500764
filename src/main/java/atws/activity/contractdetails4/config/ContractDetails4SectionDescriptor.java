/*
 * Catalogues the sections of the contract details screen as enum constants. Each constant ties a
 * code name to a fragment factory, a visibility rule, the market data fields and partition tags it
 * needs, and the screen positions it may occupy. Callers pick candidates through the static list
 * getters, the position streams or byCodeName, and test each with sectionAllowed against a record
 * and tab. They build the fragment with createFragment and its arguments with
 * prepareFragmentBundle, which merges in the per-constant extraArgs. sectionMktDataFlags starts
 * from a base set shaped by the underlying-mode flag and the NATIVE or WEB type, and constants
 * extend it, while web sections can resolve REST request parameters through the CdSection lookup.
 */
package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.combo.webapp.WebAppComboFragment;
import atws.activity.contractdetails.BondDataField;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsMarketField;
import atws.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4AsxFragment;
import atws.activity.contractdetails4.section.ContractDetails4BaseWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4BookFragment;
import atws.activity.contractdetails4.section.ContractDetails4CalendarFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsCompanyWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsEtfProfileWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsFundMetricsWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsFundProfileWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsHoldingsWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4FundamentalsMainWebappFragment;
import atws.activity.contractdetails4.section.ContractDetails4CalteLorFragment;
import atws.activity.contractdetails4.section.ContractDetails4HotNewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4LegsFragment;
import atws.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4NewsFragment;
import atws.activity.contractdetails4.section.ContractDetails4OptionsSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4PerformanceSectionFragment;
import atws.activity.contractdetails4.section.ContractDetails4PositionSectionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondCharacteristicsFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondDescriptionFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondGeneralInfoFragment;
import atws.activity.contractdetails4.section.bonds.ContractDetails4BondNextOptFragment;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import atws.activity.contractdetails4.section.related.ContractDetails4RelatedPositionsFragment;
import atws.shared.chart.StudyPeriodHelper;
import atws.shared.persistent.CdSection;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.util.PortfolioUtils;
import atws.shared.web.WebRequestParams;

import app.platform.ClientController;

import column.WebAppColumnsDescriptorWrapper;

import control.AllowedFeatures;
import control.Control;
import control.MarketDataAvailability;
import control.Record;

import app.contract3.SecType;

import app.text.CommonUtils2;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import portfolio.TagSet;

import common.BaseUtils;
import utils.PairData;

import app.caltelor.CalteLorUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Sections shown on the contract details screen.
 *
 */
public enum ContractDetails4SectionDescriptor {
    /**
     * Container entry with no fragment and no sectionAllowed override. It exists to request the
     * broad header and quote field set below.
     */
    MAIN_CONTAINER("main_container_section") {
        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // The base set is empty here, since this constant uses the one-argument constructor,
            // which makes it NATIVE without underlying mode.
            FlagSet set = super.sectionMktDataFlags(model);
            // Fixed header, quote, statistics and Greeks fields, requested for every security type
            // before the conditional additions below.
            set.addAll(Arrays.asList(MarketField.SYMBOL,
                    MarketField.COMPANY_NAME, MarketField.EXCHANGE, MarketField.CURRENCY, MarketField.CONTRACT_DESCRIPTION, MarketField.CONTRACT_DETAILS,
                    MarketField.MARKET_DATA_TYPE, MarketField.UNDERLYING_SYMBOL, MarketField.UNDERLYING_CONID, MarketField.TRADING_STATUS,
                    MarketField.HALTED, MarketField.MIN_TICK, MarketField.MULTIPLIER, MarketField.EXPIRY,
                    MarketField.DAYS_TO_EXPIRY, MarketField.ACCOUNT_POSITION, MarketField.LAST_TRADE_TIME, MarketField.TRADING_CLASS,
                    MarketField.BID, MarketField.ASK, MarketField.LAST_TRADE_PRICE,
                    MarketField.BID_SIZE, MarketField.ASK_SIZE, MarketField.LAST_SIZE, MarketField.VOLUME,
                    MarketField.HIGH, MarketField.LOW, MarketField.WEEK_52_HIGH, MarketField.WEEK_52_LOW,
                    MarketField.CHANGE,
                    MarketField.CHANGE_PERCENT,
                    MarketField.AVG_VOLUME, MarketField.MARKET_CAP,
                    MarketField.DIVIDEND_YIELD, MarketField.PE_RATIO,
                    MarketField.BID_EXCHANGE, MarketField.ASK_EXCHANGE, MarketField.IMPLIED_VOLATILITY, MarketField.HISTORICAL_VOLATILITY,
                    MarketField.DELTA, MarketField.MARK_PRICE, MarketField.OPTION_VOLUME,
                    MarketField.OPEN_INTEREST, MarketField.ETF_NAV,
                    MarketField.NEWS_SENTIMENT, MarketField.SPREAD, MarketField.EPS,
                    MarketField.SECTOR, MarketField.INDUSTRY, MarketField.ESG_SCORE, MarketField.ANALYST_RATING, MarketField.SHORT_INTEREST,
                    MarketField.PRE_MARKET_PRICE, MarketField.POST_MARKET_PRICE, MarketField.BETA, MarketField.EARNINGS_DATE, MarketField.MARKET_CAP,
                    MarketField.EX_DIVIDEND_DATE, MarketField.LOT_SIZE, MarketField.PRICE_INCREMENT));

            // Info bar fields are merged only when the account's allowed features grant quote info
            // permission.
            if (Control.getInstance().getAllowedFeatures().isQuoteInfoPermissions()) {
                set.merge(ContractDetailsActivity2.ContractInfoBar.infoBarFlags);
            }

            // Extended bid, ask and last are added only for security types that
            // ContractDetailsModel.isEnabledFor accepts.
            if (ContractDetailsModel.isEnabledFor(model.getRecord().getSecType())) {
                set.add(MarketField.EXTENDED_BID).add(MarketField.EXTENDED_ASK).add(MarketField.EXTENDED_LAST).add(MarketField.SHORT_INTEREST);
            }
            return set;
        }

        @Override
        public Fragment createFragment() {
            // This entry supplies no fragment and returns null, so any caller building fragments
            // from every constant must handle null.
            return null;
        }
    },
    /**
     * Like MAIN_CONTAINER, it has no fragment and keeps the inherited sectionAllowed, which
     * rejects every record and tab.
     */
    TAB_CONTAINER("tab_container") {
        @Override
        public Fragment createFragment() {
            return null;
        }
    },
    CHART("chart") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4ChartSectionFragment();
        }

        // Requires a record that StudyPeriodHelper.isRecordEditable accepts. It then passes in
        // option mode, for any non-derivative, or outside option mode for anything but a bag.
        // Example: a bag outside option mode fails the last two clauses, because a bag counts as
        // derivative, and is rejected. An option outside option mode passes the third clause.
        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return StudyPeriodHelper.isRecordEditable(r)
                    && (r.isOptionMode()
                    || isNotDerivative(r)
                    || (!r.isOptionMode() && !SecType.isBag(SecType.fromCode(r.getSecType()))));
        }

        // Adds the model's DEFAULT_COLUMNS and five chart fields on top of the empty NATIVE base.
        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model)
                    .merge(ContractDetailsModel.DEFAULT_COLUMNS)
                    .merge(new FlagSet(
                            MarketField.SHORTABLE,
                            MarketField.VOLATILITY,
                            MarketField.SHARES_OUTSTANDING,
                            MarketField.PRIOR_CLOSE,
                            MarketField.OPEN
                    ));
        }
    },
    /**
     * WEB section with underlying mode, so its base flags hold the underlying conid and symbol
     * plus any cached webapp flags.
     */
    HOT_NEWS("hot_news", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4HotNewsFragment();
        }

        // Shown for futures or non-derivatives, and only while news is not restricted for the
        // client.
        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return (SecType.fromCode(r.getSecType()) == SecType.FUTURES || isNotDerivative(r))
                    && !ClientController.getInstance().isNewsRestricted();
        }

        // Delegates to the static resolver, which returns null when no CdSection or URLs exist for
        // this code name.
        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }
    },
    /**
     * Margin section, whose fields depend on the margin info feature flag.
     */
    MARGIN("margins") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4MarginSectionFragment();
        }

        // The three clauses are ORed: it passes for an option-like or bag record in option mode,
        // for any non-derivative, or whenever option mode is off.
        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return (r.isOptionMode() && isOptionFOPWarrantCombo(r))
                    || (isNotDerivative(r))
                    || (!r.isOptionMode());
        }

        // Margin fields come from ContractDetailsMarketField.MARGIN_FLAGS, each mapped through
        // mktDataFlag. They are requested only when AllowedFeatures.isMarginInfo is on.
        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            FlagSet res = super.sectionMktDataFlags(model);
            if (AllowedFeatures.isMarginInfo()) {
                for (ContractDetailsMarketField marketField : ContractDetailsMarketField.MARGIN_FLAGS) {
                    res.add(marketField.mktDataFlag());
                }
            }
            return res;
        }
    },
    ASX_PRODUCT("asx") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4AsxFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // A null tab is rejected before the switch, because switching on a null enum reference
            // throws NullPointerException.
            if (tab == null) {
                return false;
            }
            switch (tab) {
                // On the options tab, any option-like or bag record qualifies unless its type is
                // crypto.
                case options:
                    return isOptionFOPWarrantCombo(r) && SecType.fromCode(r.getSecType()) != SecType.CRYPTO;
                // On the quote tab, the record must be outside option mode, non-derivative and not
                // crypto. Every other tab falls to the default and is rejected.
                case quote:
                    return !r.isOptionMode()
                            && isNotDerivative(r)
                            && SecType.fromCode(r.getSecType()) != SecType.CRYPTO;
                default:
                    return false;
            }
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Only the ASX info field is added to the empty NATIVE base.
            return super.sectionMktDataFlags(model).add(MarketField.ASX_INFO);
        }
    },
    IBOT("ibot") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4AskIbotSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Needs the IBot shortcuts feature and option mode off. Once option mode is off, the
            // ORed group is satisfied by its third clause, so the outcome rests on those two
            // checks.
            AllowedFeatures allowedFeatures = Control.getInstance().getAllowedFeatures();
            return allowedFeatures.isIbotShortcuts()
                    && !r.isOptionMode()
                    && ((r.isOptionMode() && isOptionFOPWarrantCombo(r))
                    || (isNotDerivative(r))
                    || (!r.isOptionMode()));
        }
    },
    /**
     * WEB section with underlying mode, sharing HOT_NEWS's REST resolution.
     */
    CALENDAR_COMPACT("calendar_compact", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4CalendarFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Futures or non-derivatives qualify, minus crypto and index. Example: a stock passes
            // all three tests, a futures record passes through the first clause, and an index
            // record is rejected by the last test whatever the first gives.
            return (isNotDerivative(r) || SecType.fromCode(r.getSecType()) == SecType.FUTURES)
                    && !SecType.isCrypto(SecType.fromCode(r.getSecType()))
                    && SecType.fromCode(r.getSecType()) != SecType.INDEX;
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }
    },
    /**
     * WEB section without underlying mode, so its base flags are only the cached webapp flags.
     */
    OPTIONS("options", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4OptionsSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Visibility rests only on PortfolioUtils.hasMatchingTag for the record, and the tab
            // is ignored.
            return PortfolioUtils.hasMatchingTag(r);
        }

        @Override
        public Bundle extraArgs(Record rec, SectionPosition sectionPosition) {
            // Starts from the base bundle carrying the UI position. It then passes that bundle to
            // WebAppComboFragment.prepareStartArgs with the record's conidEx, underlying symbol
            // and security type and two null arguments, and returns whatever that call returns.
            final Bundle bundle = super.extraArgs(rec, sectionPosition);

            return WebAppComboFragment.prepareStartArgs(bundle,
                    rec.getConidEx(),
                    rec.getUnderlyingSymbol(),
                    rec.getSecType(),
                    null,
                    null);
        }
    },
    FUTURES("futures") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4CalteLorFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Shown when CalteLorUtils.canShowSpreads accepts the record.
            return CalteLorUtils.canShowSpreads(r);
        }

        @Override
        public Bundle extraArgs(Record rec, SectionPosition sectionPosition) {
            // Keeps the UI position entry and adds the arguments CalteLorUtils.createArgs builds
            // from the record. putAll overwrites any key with the same name.
            final Bundle bundle = super.extraArgs(rec, sectionPosition);
            bundle.putAll(CalteLorUtils.createArgs(rec));
            return bundle;
        }
    },
    /**
     * Unlike the other underlying-mode web sections, it does not override restWebAppDataHolder, so
     * the inherited method returns null.
     */
    NEWS("contract_news", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4NewsFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Visible only when the record's supported sections map has the key 'contract_news'.
            return isWebSectionAllowed(r, this);
        }
    },
    /**
     * WEB section with underlying mode that feeds the fundamentals summary on the quote tab.
     */
    FUNDAMENTALS_MAIN("main", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsMainWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Limited to the quote tab outside option mode. The record must also list 'main' among
            // its supported sections.
            return !r.isOptionMode()
                    && tab == ContractDetails4TabDescriptor.quote
                    && isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // FUNDAMENTALS_INFO joins a base that already holds the underlying fields and the
            // cached webapp flags.
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    /**
     * Same shape as FUNDAMENTALS_MAIN without the tab and option mode checks: allowed on any tab
     * when the record supports 'company'.
     */
    FUNDAMENTALS_COMPANY("company", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsCompanyWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    /**
     * The holdings, fund profile, fund metrics and ETF profile constants share one shape. Each is
     * a WEB section without underlying mode, gets its visibility from the record's supported
     * sections keyed by its own code name, gets REST parameters from the shared resolver, and adds
     * FUNDAMENTALS_INFO to the base flags.
     */
    FUNDAMENTALS_HOLDINGS("fund_holdings", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsHoldingsWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Checks the key 'fund_holdings' in the record's supported sections.
            return isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    FUNDAMENTALS_FUND_PROFILE("mf_profile", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsFundProfileWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Checks the key 'mf_profile' in the record's supported sections.
            return isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    FUNDAMENTALS_FUND_METRICS("mf_metrics", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsFundMetricsWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Checks the key 'mf_metrics' in the record's supported sections.
            return isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    FUNDAMENTALS_ETF_PROFILE("etf_profile", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsEtfProfileWebappFragment();
        }

        @Override
        public WebRequestParams restWebAppDataHolder(Record rec) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(rec, this);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Checks the key 'etf_profile' in the record's supported sections.
            return isWebSectionAllowed(r, this);
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.FUNDAMENTALS_INFO);
        }
    },
    TIME_AND_SALES("sales_dbook") {
        @Override
        public Fragment createFragment() {
            return new Fragment();
        }

        // sectionAllowed returns false for every record and tab, so any filter built on it never
        // admits this entry.
        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return false;
        }
    },
    /**
     * Position section, shown for every record and placed only in the bottom sheet.
     */
    POSITION("position") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4PositionSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return true;
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Feature flags are read once and reused for the four optional fields below.
            final AllowedFeatures allowedFeatures = Control.getInstance().getAllowedFeatures();
            // Fixed position, cost and PnL fields requested for every record.
            final FlagSet flagSet = super.sectionMktDataFlags(model)
                    .add(MarketField.POSITION)
                    .add(MarketField.AVERAGE_PRICE)
                    .add(MarketField.MARKET_VALUE)
                    .add(MarketField.UNREALIZED_PNL)
                    .add(MarketField.MARK_PRICE)
                    .add(MarketField.REALIZED_PNL)
                    .add(MarketField.DAYS_TO_EXPIRY)
                    .add(MarketField.TRADING_CLASS)
                    .add(MarketField.ACCOUNT_POSITION)
                    .add(MarketField.LAST_TRADE_TIME)
                    .add(MarketField.COST_BASIS);

            // The choice between bond yield and last price comes from passing the model's chart
            // periods value to SecType.isBond.
            if (SecType.isBond(model.getChartPeriods())) {
                flagSet.add(MarketField.BOND_YIELD);
            } else {
                flagSet.add(MarketField.LAST_PRICE);
            }

            // Daily PnL and its percentage are requested together under the client's daily PnL
            // setting. sectionPartitionFlags applies the same gate to its extra tag.
            if (ClientController.getInstance().isDailyPnlEnabled()) {
                flagSet.add(MarketField.DAILY_PNL);
                flagSet.add(MarketField.DAILY_PNL_PERCENT);
            }
            // Each remaining feature flag adds one field independently of the others.
            if (allowedFeatures.isPositionAggregationContext()) {
                flagSet.add(MarketField.POSITION_AGGREGATION);
            }
            if (allowedFeatures.isShowPositionAggregationContext()) {
                flagSet.add(MarketField.POSITION_AGGREGATION_CONTEXT);
            }
            if (allowedFeatures.isPhysicalDelivery()) {
                flagSet.add(MarketField.PHYSICAL_DELIVERY);
            }
            if (allowedFeatures.isTaxOptimizerWebApp()) {
                flagSet.add(MarketField.TAX_OPTIMIZER_INFO);
            }
            return flagSet;
        }

        @Override
        public TagSet sectionPartitionFlags(ContractDetailsModel model) {
            // Eleven fixed portfolio tags, built as a new TagSet on each call.
            final TagSet tagSet = new TagSet("c", "cs", "fp", "p", "ap",
                    "fupl", "uplp", "rpl", "mv", "a", "cb");

            // A twelfth tag is added under the same daily PnL gate that the market data flags use.
            if (ClientController.getInstance().isDailyPnlEnabled()) {
                tagSet.add("dpl");
            }
            return tagSet;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            // Overrides the MAIN default, so getBottomSheetSections picks this section up and
            // positions other than the bottom sheet do not.
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }
    },
    /**
     * Always allowed and bottom sheet only. It requests nothing beyond the empty NATIVE base.
     */
    ORDERS("orders") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4OrdersSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return true;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }
    },
    /**
     * WEB section without underlying mode, so its base holds only the cached webapp flags.
     */
    ANALYSIS("analysis", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4PerformanceSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Needs option mode off, the performance details feature, and a market data
            // availability that MarketDataAvailability.isDelayedOnly accepts.
            return !r.isOptionMode()
                    && AllowedFeatures.isPerformanceDetails()
                    && MarketDataAvailability.isDelayedOnly(r.getMarketDataAvailability());
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // LAST_PRICE joins the cached webapp flags supplied by the WEB base.
            return super.sectionMktDataFlags(model).add(MarketField.LAST_PRICE);
        }
    },
    /**
     * The four bond constants share the same bond-only visibility test and differ only in their
     * fragment and in the BondDataField group they request.
     */
    BOND_NEXT_OPTION("bond_next_option") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondNextOptFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // is available for bonds only, doesn't matter is there appropriate data or not
            return SecType.isBond(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Requests the single field that BondDataField.NEXT_OPTION maps to through
            // mktDataField.
            return super.sectionMktDataFlags(model).add(BondDataField.NEXT_OPTION.mktDataField());
        }
    },
    BOND_DESCRIPTION("bond_description") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondDescriptionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // is available for bonds only, doesn't matter is there appropriate data or not
            return SecType.isBond(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Description flags come from the extended description list, with EXCLUDE_NEXT_OPTION
            // passed to descriptionSectionExtendedList and the result turned into flags by
            // createFlagsList.
            return super.sectionMktDataFlags(model).merge(BondDataField.createFlagsList(BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)));
        }
    },
    BOND_CHARACTERISTICS("bond_characteristics") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondCharacteristicsFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // is available for bonds only, doesn't matter is there appropriate data or not
            return SecType.isBond(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Flags come from BondDataField.CONTRACT_DETAILS_4_FEATURES through createFlagsList.
            return super.sectionMktDataFlags(model).merge(BondDataField.createFlagsList(BondDataField.CONTRACT_DETAILS_4_FEATURES));
        }
    },
    BOND_GENERAL_INFORMATION("bond_general_information") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondGeneralInfoFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // is available for bonds only, doesn't matter is there appropriate data or not
            return SecType.isBond(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Flags come from BondDataField.GENERAL_EXTENDED through createFlagsList.
            return super.sectionMktDataFlags(model).merge(BondDataField.createFlagsList(BondDataField.GENERAL_EXTENDED));
        }
    },
    BOOK("book") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4BookFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // Needs the record's book permission, with false passed as the fallback to
            // booleanOrDefault, and a record that PortfolioUtils.isModifiable accepts.
            return BaseUtils.booleanOrDefault(r.bookAllowed(), false) && PortfolioUtils.isModifiable(r);
        }
    },
    /**
     * The only constant declared for two positions, so it is offered both in the main area and in
     * the bottom sheet stream.
     */
    CRYPTO_CLARIFICATION("crypto_clarification") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4ClarificationSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // allowed to be visible only for cryptos.
            return SecType.isCrypto(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Adds last trade time and last price to the empty NATIVE base.
            return super.sectionMktDataFlags(model)
                    .add(MarketField.LAST_TRADE_TIME)
                    .add(MarketField.LAST_PRICE);
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET);
        }
    },
    LEGS("legs") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4LegsFragment();
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            // allowed to be visible only for bags regardless of leg contracts
            return SecType.isBag(SecType.fromCode(r.getSecType()));
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Requests the combo legs field, which the legs fragment needs for bag records.
            return super.sectionMktDataFlags(model).add(MarketField.COMBO_LEGS);
        }
    },
    /**
     * Top panel source with no fragment. The inherited sectionAllowed rejects it, but
     * getTopPanelSections still selects it through its TOP position.
     */
    MKT_DATA("mkt_data") {
        @Override
        public Fragment createFragment() {
            return null;
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            // Six fixed quote fields requested for every record.
            final FlagSet flagSet = super.sectionMktDataFlags(model)
                    .add(MarketField.EXCHANGE)
                    .add(MarketField.BID)
                    .add(MarketField.ASK)
                    .add(MarketField.LAST_TRADE_PRICE)
                    .add(MarketField.UNDERLYING_SYMBOL)
                    .add(MarketField.SPREAD);
            // When WebAppColumnsDescriptorWrapper.hasColumn accepts the model's chart periods
            // value, the column indexes of the market data panel layout for that value's code are
            // added too.
            if (WebAppColumnsDescriptorWrapper.hasColumn(model.getChartPeriods())) {
                flagSet.addAll(BaseLayoutManager.getMarketDataPanelLayout(model.getChartPeriods().getCode()).getColumnIndexes());
            }
            return flagSet;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            // TOP is the only position declared here, and no other constant declares it.
            return Arrays.asList(SectionPosition.TOP);
        }
    },
    /**
     * Always allowed, bottom sheet only, and requests the related positions field.
     */
    RELATED_POSITIONS("related_pos") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4RelatedPositionsFragment();
        }

        @Override
        public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
            return super.sectionMktDataFlags(model).add(MarketField.RELATED_POSITIONS);
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
            return true;
        }
    };

    /**
     * Bundle key under which prepareFragmentBundle stores the section's fragment tag.
     */
    public static final String SECTION_NAME_KEY = "contract_detail4_section_name";
    /**
     * Code name returned by fragmentTag and iServerCodeName and matched by byCodeName. Every
     * constant's value is distinct.
     */
    private final String m_codeName;
    /**
     * NATIVE or WEB. WEB makes the base flag set pull in cached webapp flags.
     */
    private final SectionType m_sectionType;
    /**
     * When true, the base flag set includes the underlying conid and symbol.
     */
    private final boolean m_supportsUnderlying;

    /**
     * Defaults to a NATIVE section without underlying mode.
     */
    ContractDetails4SectionDescriptor(String codeName) {
        this(codeName, SectionType.NATIVE);
    }

    /**
     * Defaults underlying mode to false.
     */
    ContractDetails4SectionDescriptor(String codeName, SectionType sectionType) {
        this(codeName, sectionType, false);
    }

    ContractDetails4SectionDescriptor(String codeName, SectionType sectionType, boolean supportsUnderlyingMode) {
        m_codeName = codeName;
        m_sectionType = sectionType;
        m_supportsUnderlying = supportsUnderlyingMode;
    }

    /**
     * Scans values() in declaration order, comparing with CommonUtils2.equalStrings. It returns
     * null when no code name matches. Example: 'margins' yields MARGIN, while 'margin' yields
     * null.
     */
    public static ContractDetails4SectionDescriptor byCodeName(String codeName) {
        for (ContractDetails4SectionDescriptor value : values()) {
            if (CommonUtils2.equalStrings(codeName, value.m_codeName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The list getters below return fixed candidate lists per tab or area, and each candidate
     * still has its own sectionAllowed rule. Arrays.asList gives a fixed-size list, so callers
     * cannot add or remove entries.
     */
    public static List<ContractDetails4SectionDescriptor> getAnalysisSections() {
        return Arrays.asList(ANALYSIS);
    }

    /**
     * Bond candidates include CHART and IBOT, which keep their own rules, so IBOT still needs the
     * shortcuts feature.
     */
    public static List<ContractDetails4SectionDescriptor> getBondSections() {
        return Arrays.asList(CHART, BOND_NEXT_OPTION, BOND_GENERAL_INFORMATION, BOND_CHARACTERISTICS, BOND_DESCRIPTION, IBOT);
    }

    public static List<ContractDetails4SectionDescriptor> getBookSections() {
        return Arrays.asList(BOOK);
    }

    /**
     * Filters values() by declared positions, keeping declaration order: POSITION, ORDERS,
     * CRYPTO_CLARIFICATION, RELATED_POSITIONS.
     */
    public static Stream<ContractDetails4SectionDescriptor> getBottomSheetSections() {
        return Arrays.stream(ContractDetails4SectionDescriptor.values())
                .filter(e -> e.sectionPositions().contains(SectionPosition.BOTTOM_SHEET));
    }

    public static List<ContractDetails4SectionDescriptor> getCompanySections() {
        return Arrays.asList(FUNDAMENTALS_COMPANY);
    }

    public static List<ContractDetails4SectionDescriptor> getEtfProfileSections() {
        return Arrays.asList(FUNDAMENTALS_ETF_PROFILE);
    }

    public static List<ContractDetails4SectionDescriptor> getFundMetricsSections() {
        return Arrays.asList(FUNDAMENTALS_FUND_METRICS);
    }

    public static List<ContractDetails4SectionDescriptor> getFundProfileSections() {
        return Arrays.asList(FUNDAMENTALS_FUND_PROFILE);
    }

    /**
     * Collections.singletonList gives an immutable one-element list.
     */
    public static List<ContractDetails4SectionDescriptor> getFuturesSections() {
        return Collections.singletonList(FUTURES);
    }

    public static List<ContractDetails4SectionDescriptor> getHoldingsSections() {
        return Arrays.asList(FUNDAMENTALS_HOLDINGS);
    }

    public static List<ContractDetails4SectionDescriptor> getNewsSections() {
        return Arrays.asList(NEWS);
    }

    /**
     * Option details reuse CHART, MARGIN and IBOT from the quote list and add LEGS.
     */
    public static List<ContractDetails4SectionDescriptor> getOptionDetailsSections() {
        return Arrays.asList(CHART, LEGS, MARGIN, IBOT);
    }

    public static List<ContractDetails4SectionDescriptor> getOptionsSections() {
        return Collections.singletonList(OPTIONS);
    }

    /**
     * Eight quote candidates in a fixed order. CRYPTO_CLARIFICATION and ASX_PRODUCT narrow
     * themselves to crypto and non-crypto records.
     */
    public static List<ContractDetails4SectionDescriptor> getQuoteSections() {
        return Arrays.asList(CHART, CRYPTO_CLARIFICATION, HOT_NEWS, CALENDAR_COMPACT, FUNDAMENTALS_MAIN, ASX_PRODUCT, MARGIN, IBOT);
    }

    /**
     * Only MKT_DATA declares TOP, so this stream yields one element.
     */
    public static Stream<ContractDetails4SectionDescriptor> getTopPanelSections() {
        return Arrays.stream(ContractDetails4SectionDescriptor.values())
                .filter(e -> e.sectionPositions().contains(SectionPosition.TOP));
    }

    /**
     * Option (stock), fop (futures), other combo
     */
    private static boolean isNotDerivative(Record r) {
        // Plain negation: any record whose type is neither option-like nor a bag counts.
        return !isOptionFOPWarrantCombo(r);
    }

    private static boolean isOptionFOPWarrantCombo(Record r) {
        // The record's code is mapped with SecType.fromCode first, and both option-like types and
        // bags return true.
        SecType secType = SecType.fromCode(r.getSecType());
        return SecType.isOptionLike(secType) || SecType.isBag(secType);
    }

    private static boolean isWebSectionAllowed(Record r, ContractDetails4SectionDescriptor sectionDescriptor) {
        // Looks the section's iServerCodeName up among the keys of the record's supported sections
        // map. A null map means no web section is allowed, and map values are never read.
        Map<String, String> supportedSections = r.supportedSections();
        if (supportedSections != null) {
            return supportedSections.keySet().contains(sectionDescriptor.iServerCodeName());
        } else {
            return false;
        }
    }

    public static Bundle prepareFragmentBundle(ContractDetails4SectionDescriptor sectionDescriptor,
                                               Record record,
                                               ContractDetailsModel model,
                                               SectionPosition sectionPosition,
                                               int intentCounter,
                                               int carouselIndex) {
        // Base arguments are the intent counter, carousel index, conidEx, legs position, the
        // fragment tag under SECTION_NAME_KEY and the model's data source as a parcelable.
        Bundle args = new Bundle();
        args.putInt("atws.intent.counter", intentCounter);
        args.putInt("atws.activity.contractdetails4.carousel_idx", carouselIndex);
        args.putString("atws.activity.conidExchange", record.getConidEx());
        args.putString("atws.activity.legs.position", record.legsPosition());
        args.putString(ContractDetails4SectionDescriptor.SECTION_NAME_KEY, sectionDescriptor.fragmentTag());
        args.putParcelable("atws.contractdetails.data", model.getDataSource());
        // extraArgs is merged last, so its keys override any base key with the same name. It
        // always carries the UI position code.
        final Bundle extraArgs = sectionDescriptor.extraArgs(record, sectionPosition);
        args.putAll(extraArgs);
        return args;
    }

    private static WebRequestParams restWebAppDataHolder(Record record, ContractDetails4SectionDescriptor ds) {
        // Resolves REST parameters for a web section by calling CdSection.findById on the prefixed
        // code name, then taking the base URL, relative path and the record's conidEx. It returns
        // null when the section or its URLs are missing, and the instance overrides pass that null
        // straight through.
        CdSection section = CdSection.findById(CdSection.prefixId(ds.iServerCodeName()));
        if (section == null) {
            return null;
        }
        CdSection.SectionUrls urls = section.getUrls();

        if (urls != null) {
            return new WebRequestParams()
                    .setBaseUrl(urls.getBaseUrlValue())
                    .setRelUrl(urls.getPathValue())
                    .setConidExStr(record.getConidEx());
        }

        return null;
    }

    /**
     * Each constant must supply its fragment factory. MAIN_CONTAINER, TAB_CONTAINER and MKT_DATA
     * return null.
     */
    public abstract Fragment createFragment();

    public FlagSet addCachedFlagsForWebapps(ContractDetailsModel model, FlagSet set) {
        // Looks up webapp flags cached per chart periods value in WebappSubscription's companion
        // map. An absent entry leaves the set untouched. The set passed in is mutated and
        // returned, which is how the base flag method adds them.
        FlagSet webapp_flags = (FlagSet) ContractDetails4BaseWebappFragment.WebappSubscription.Companion.getFlagsMap().get(model.getChartPeriods());

        if (webapp_flags != null) {
            set.merge(webapp_flags);
        }

        return set;
    }

    public Bundle extraArgs(Record record, SectionPosition sectionPosition) {
        // The base bundle holds only the section position's code name. OPTIONS and FUTURES build
        // on it.
        Bundle bundle = new Bundle();
        bundle.putString("CD4_FRAGMENT_UI_POSITION", sectionPosition.codeName());
        return bundle;
    }

    /**
     * fragmentTag and iServerCodeName both return the code name. The fragment tag and the key
     * looked up in supported sections and in CdSection are therefore the same string.
     */
    public String fragmentTag() {
        return m_codeName;
    }

    public String iServerCodeName() {
        return m_codeName;
    }

    /**
     * The default rejects every record and tab. MAIN_CONTAINER, TAB_CONTAINER and MKT_DATA keep
     * it.
     */
    public boolean sectionAllowed(Record r, ContractDetails4TabDescriptor tab) {
        return false;
    }

    public FlagSet sectionMktDataFlags(ContractDetailsModel model) {
        // A new set is built on each call, so constants can chain add and merge onto it. Example:
        // HOT_NEWS, being WEB with underlying mode, starts with UNDERLYING_CONID,
        // UNDERLYING_SYMBOL and its cached webapp flags, while CHART starts empty.
        FlagSet flags = new FlagSet();
        if (supportsUnderlyingMode()) {
            flags.add(MarketField.UNDERLYING_CONID);
            flags.add(MarketField.UNDERLYING_SYMBOL);
        }
        if (sectionType() == SectionType.WEB) {
            addCachedFlagsForWebapps(model, flags);
        }
        return flags;
    }

    /**
     * Only POSITION overrides this. The default is an empty TagSet.
     */
    public TagSet sectionPartitionFlags(ContractDetailsModel model) {
        return new TagSet();
    }

    /**
     * MAIN unless overridden. getBottomSheetSections and getTopPanelSections filter on this list.
     */
    public List<SectionPosition> sectionPositions() {
        return Arrays.asList(SectionPosition.MAIN);
    }

    public SectionType sectionType() {
        return m_sectionType;
    }

    /**
     * No constant overrides either margin method, so both stay zero on every side.
     */
    public PairData<Integer, Integer> sideMargins() {
        return new PairData<>(0, 0); // default margins
    }

    public boolean supportsUnderlyingMode() {
        return m_supportsUnderlying;
    }

    public PairData<Integer, Integer> topBottomMargins() {
        return new PairData<>(0, 0);
    }

    public WebRequestParams restWebAppDataHolder(Record rec) {
        return null;
    }

    /**
     * Screen areas a section can be placed in. UNK is the fallback for unrecognised codes.
     */
    public enum SectionPosition {
        TOP("top"),
        MAIN("main"),
        BOTTOM_SHEET("bottom_sheet"),
        UNK("unknown");

        private final String m_codeName;

        SectionPosition(String codeName) {
            m_codeName = codeName;
        }

        /**
         * Returns the first position whose code equals the argument, or UNK when none matches. A
         * null argument also yields UNK, because equals with null returns false.
         */
        public static SectionPosition byCodeName(String codeName) {
            return Arrays.stream(SectionPosition.values())
                    .filter(e -> e.m_codeName.equals(codeName))
                    .findFirst()
                    .orElse(UNK);
        }

        /**
         * This code is what extraArgs stores under CD4_FRAGMENT_UI_POSITION, so byCodeName can map
         * it back.
         */
        public String codeName() {
            return m_codeName;
        }
    }

    /**
     * The type is set only through the constructors. WEB makes the base flag set add cached webapp
     * flags.
     */
    public enum SectionType {
        NATIVE,
        WEB
    }
}
