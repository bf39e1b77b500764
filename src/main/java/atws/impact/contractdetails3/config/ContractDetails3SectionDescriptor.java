/*
 * Describes each contract-details section as an enum constant and builds the ordered section list
 * for one screen position. Each constant overrides shared defaults for which apps, security types
 * and positions it appears in, which fragment and layout render it, its margins, its header and
 * separator flags, and a sort index. descriptors() filters every constant by position, app and
 * security type, sorts the rest by orderIndex, looks up a CdSection for each code name and turns
 * it into a SectionConfig. SectionConfig.create then calls resolveByCodeName with the section id
 * to read these settings back. prepareFragmentBundle and fragmentTagName supply the arguments and
 * tag used when the chosen fragment is added.
 */
package atws.impact.contractdetails3.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.base.SharedBaseFragment;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetails3ChartDisclamerFragment;
import atws.impact.contractdetails3.sections.ContractDetails3ClarificationFragment;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import atws.impact.contractdetails3.sections.ContractDetails3PositionFragment;
import atws.impact.contractdetails3.sections.ContractDetailsGreeksFragment;
import atws.impact.contractdetails3.sections.ContractDetailsIndxMktDataFragment;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptPerfDetailFragment;
import atws.impact.contractdetails3.sections.ContractDetailsOptionExerciseFragment;
import atws.impact.contractdetails3.sections.ContractDetailsUnderlyingFragment;
import atws.impact.contractdetails3.sections.MarketDataFragment;
import atws.impact.contractdetails3.sections.MarketOptDataFragment;
import atws.impact.contractdetails3.sections.web.ContractDetails3MonoWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsCalendarFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsImpactWebappFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsNewsWebAppFragment;
import atws.impact.contractdetails3.sections.web.ContractDetailsWebappFragment;
import atws.impact.contractdetails3.sections.web.HotNewsWebAppFragment;
import atws.shared.activity.login.LoginState;
import atws.shared.persistent.CdSection;

import app.resources.AndroidResources;

import control.AppType;
import control.Record;

import app.contract3.SecType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import app.text.CommonUtils2;

import utils.PairData;

/**
 * Constants with a body override only the methods they need; anything not overridden falls back to
 * the defaults declared after SectionPosition, for example STOCK as the only security type and
 * MAIN as the only position.
 */
public enum ContractDetails3SectionDescriptor {
    // @formatter:off
    IMPACT_LENS(CdSection.prefixId("impact")) {
        // allowedToSecType is not overridden here, so this section is shown only for STOCK, and
        // only in the IMPACT app.
        @Override public boolean showHeader() { return false; }
        @Override public List<AppType> allowedToApplications() {
            return Collections.singletonList(AppType.IMPACT);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsImpactWebappFragment.class;
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 40; }
    },
    /**
     * An index of 100 places news after every other main-position section that has an explicit
     * index; only GT_MONOLITH and DEFAULT_WEB_SECTION, which use MAX_VALUE, sort later.
     */
    NEWS(CdSection.prefixId("news")) {
        @Override public boolean needBottomSeparator() { return false; }
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO, SecType.OPTIONS, SecType.BAG);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsNewsWebAppFragment.class;
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 100; }
    },
    MARKET_DATA(CdSection.mktData.getId()) {
        // These methods have no @Override annotation but still override the defaults, because
        // their signatures match.
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.OPTIONS, SecType.INDEX);
        }

        // OPTIONS and INDEX get dedicated fragments; STOCK and FUND fall through to
        // MarketDataFragment.
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            if (secType == SecType.OPTIONS) {
                return MarketOptDataFragment.class;
            }
            if (secType == SecType.INDEX) {
                return ContractDetailsIndxMktDataFragment.class;
            }
            return MarketDataFragment.class;
        }

        // For OPTIONS the main list sorts as GREEKS 40, MARKET_DATA 45, PERFORMANCE_DETAILS 49,
        // UNDERLYING 60, NEWS 100, so market data follows the greeks. Every other security type
        // gets 60.
        public int orderIndex(SecType secType, AppType appType) {
            if (secType == SecType.OPTIONS) {
                return 45;
            }
            return 60;
        }
    },
    POSITION(CdSection.position.getId()) {
        @Override public boolean needBottomSeparator() { return false; }
        // LoginState is checked each time the title is requested, so the text follows the login
        // state at the moment SectionConfig.create runs.
        @Override public String customTitle() {
            return AndroidResources.getString(LoginState.isImpact() ? R.string.IMPACT_YOUR_POSITION : R.string.POSITION);
        }
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO, SecType.OPTIONS, SecType.BAG);
        }
        // Position appears only in the bottom sheet, where its index of 20 puts it ahead of ORDERS
        // at 30.
        @Override public List<SectionPosition> sectionPositions() { return Collections.singletonList(SectionPosition.BOTTOM_SHEET); }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3PositionFragment.class;
        }
        @Override public int orderIndex(SecType secType, AppType appType) { return 20; }
    },
    ORDERS(CdSection.orders.getId()) {
        @Override public boolean needBottomSeparator() {
            return false;
        }
        // Orders uses the larger impact_m top spacing instead of the default impact_s.
        @Override public int topMargin() { return AndroidResources.getDimensionPixels(R.dimen.impact_m); }
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO, SecType.OPTIONS, SecType.BAG);
        }
        @Override public List<SectionPosition> sectionPositions() { return Collections.singletonList(SectionPosition.BOTTOM_SHEET); }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3OrdersFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_orders; }
        @Override public int orderIndex(SecType secType, AppType appType) { return 30; }
    },
    /**
     * OBJECTIVE and OBJECTIVE_HSBC share index 70. For FUND both pass the security-type filter,
     * and the stable sort keeps declaration order, so OBJECTIVE comes first.
     */
    OBJECTIVE(CdSection.prefixId("objective")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO);
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 70; }
    },
    OBJECTIVE_HSBC(CdSection.prefixId("objective_hsbc")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.FUND);
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 70; }
    },
    COMPANY_PROFILE(CdSection.prefixId("profile")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND);
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 80; }
    },
    /**
     * CRYPTO_CLARIFICATION derives its index from this value, so changing 80 also moves that
     * section.
     */
    CRYPTO_DESC(CdSection.prefixId("crypto_desc")) {
        @Override public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.CRYPTO);
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0);  }
        @Override public int orderIndex(SecType secType, AppType appType) { return 80; }
    },
    ANALYST_RATINGS(CdSection.prefixId("analyst_ratings")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO);
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 90; }
    },
    /**
     * Index 10 makes hot news the first main section for STOCK, FUND and CRYPTO, unless an HSBC
     * chart disclaimer is present.
     */
    HOT_NEWS(CdSection.prefixId("hot_news")) {
        @Override public boolean showHeader() {
            return false;
        }
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return HotNewsWebAppFragment.class;
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 10; }
    },
    CALENDAR(CdSection.prefixId("calendar")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND, SecType.CRYPTO);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsCalendarFragment.class;
        }
        @Override public PairData<Integer, Integer> sideMargins() { return new PairData<>(0, 0); }
        @Override public int orderIndex(SecType secType, AppType appType) { return 50; }
    },
    /**
     * For BAG the main order is LEGS 48, PERFORMANCE_DETAILS 49, UNDERLYING 60, NEWS 100.
     */
    PERFORMANCE_DETAILS(CdSection.performanceDetails.getId()) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.OPTIONS, SecType.BAG);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsOptPerfDetailFragment.class;
        }
        @Override public int orderIndex(SecType secType, AppType appType) { return 49; }
    },
    LEGS(CdSection.legs.getId()) {
        @Override public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.BAG);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsLegsFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_legs; }
        @Override public int orderIndex(SecType secType, AppType appType) { return 48; }
    },
    UNDERLYING(CdSection.underlying.getId()) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.OPTIONS, SecType.BAG);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsUnderlyingFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_underlying; }
        @Override public int orderIndex(SecType secType, AppType appType) { return 60; }
    },
    GREEKS(CdSection.greeks.getId()) {
        @Override public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.OPTIONS);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsGreeksFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_mkt_greeks; }
        @Override public int orderIndex(SecType secType, AppType appType) { return 40;  }
    },
    /**
     * This is the only constant placed in MAIN_TOP, so it goes into the sections_container_top
     * container rather than the main list.
     */
    OPTION_EXERCISE(CdSection.optionExercise.getId()) {
        @Override public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.OPTIONS);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsOptionExerciseFragment.class;
        }
        @Override public List<SectionPosition> sectionPositions() {
            return Collections.singletonList(SectionPosition.MAIN_TOP);
        }
        // The first margin value is impact_m and the second is 0, unlike the default, which uses
        // impact_m for both.
        @Override public PairData<Integer, Integer> sideMargins() {
            return new PairData<>(AndroidResources.getDimensionPixels(R.dimen.impact_m), 0);
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_option_exercise; }
        @Override public int orderIndex(SecType secType, AppType appType) { return 9; }
    },
    /**
     * The code name is a plain string, not passed through prefixId. The section is listed in both
     * MAIN and BOTTOM_SHEET, where its fragment tags differ by prefix.
     */
    CRYPTO_CLARIFICATION("crypto_clarification") {
        @Override public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.CRYPTO);
        }
        @Override public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET);
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3ClarificationFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_4_clarification_section; }
        // Index is CRYPTO_DESC's value minus one: 80 - 1 = 79, which places the clarification
        // directly before the crypto description.
        @Override public int orderIndex(SecType secType, AppType appType) {
            return ContractDetails3SectionDescriptor.CRYPTO_DESC.orderIndex(secType, appType) - 1;
        }
    },
    /**
     * Shown only in the HSBC app, for every type returned by SecType.getAvailableTypes().
     */
    CHART_DISCLAIMER("chart_disclaimer") {
        @Override public List<AppType> allowedToApplications() {
            return Collections.singletonList(AppType.HSBC);
        }
        @Override public List<SecType> allowedToSecType() {
            return SecType.getAvailableTypes();
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3ChartDisclamerFragment.class;
        }
        @Override public int layoutResId(SecType secType) { return R.layout.contract_details_3_chart_disclaimer; }
        // MIN_VALUE sorts the disclaimer ahead of every other section in its list.
        @Override public int orderIndex(SecType secType, AppType appType) { return Integer.MIN_VALUE; }
        @Override public boolean needBottomSeparator() { return false; }
    },
    /**
     * orderIndex is not overridden, so the default MAX_VALUE places this section at the end. It is
     * allowed in all three default app types.
     */
    GT_MONOLITH(CdSection.prefixId("gt")) {
        @Override public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STOCK, SecType.FUND);
        }
        @Override public boolean showHeader() {
            return false;
        }
        @Override public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3MonoWebappFragment.class;
        }
    },
    /**
     * Uses every default. resolveByCodeName returns this constant for any unmatched section id, so
     * such sections get the generic web fragment with these settings.
     */
    DEFAULT_WEB_SECTION("DefaultCDSection")
    // @formatter:on
    ;

    /**
     * The position decides which container a section's fragment is placed in and the prefix of its
     * fragment tag. MAIN and BOTTOM_SHEET share sections_container; only MAIN_TOP uses the top
     * container.
     */
    public enum SectionPosition {
        MAIN,
        MAIN_TOP() {
            @Override public Integer specificContainerId() {return R.id.sections_container_top;}
        },
        BOTTOM_SHEET() {
            @Override public String fragmentTagPrefix() {return "bsheet_";}
        };

        public Integer specificContainerId() {return R.id.sections_container;}
        public String fragmentTagPrefix() {return "main_";}
    }

    /**
     * Returns a lazy stream: no filtering, sorting or lookup happens until a terminal operation
     * runs, and the stream can be consumed only once. Sorting happens before the CdSection lookup,
     * so the final order comes from orderIndex for this secType and appType, not from CdSection.
     */
    public static Stream<SectionConfig> descriptors(AppType appType, Record record, SecType secType,
        SectionPosition position) {
        // Integer.compare is used instead of subtraction, so indices of MIN_VALUE and MAX_VALUE
        // compare correctly without overflow.
        final Comparator<ContractDetails3SectionDescriptor> comporator = (d1, d2) -> Integer
            .compare(d1.orderIndex(secType, appType), d2.orderIndex(secType, appType));
        // look the section up by its prefixed id first, then by the plain code name
        final Function<String, CdSection> sectionLookup = codeName -> {
            final CdSection s = CdSection.findById(CdSection.prefixId(codeName));
            return s == null ? CdSection.findById(codeName) : s;
        };

        // Stream.of over values() is ordered, so sorted() is stable and equal indices keep
        // declaration order. Descriptors with no matching CdSection are dropped, as are sections
        // for which SectionConfig.create returns null (section unavailable or no fragment class).
        return Stream.of(values())
            .filter(d -> d.sectionPositions().contains(position))
            .filter(d -> d.allowedToApplications().contains(appType))
            .filter(d -> d.allowedToSecType().contains(secType))
            .sorted(comporator)
            .map(ContractDetails3SectionDescriptor::codeName)
            .map(sectionLookup)
            .filter(Objects::nonNull)
            .map(s -> SectionConfig.create(s, record, secType, position))
            .filter(Objects::nonNull);
    }

    /**
     * Collects the arguments for a section fragment: the record's conid-exchange string, the
     * serialized SectionConfig, the model's data source and the next value from
     * SharedBaseFragment's fragment counter.
     */
    public static Bundle prepareFragmentBundle(SectionConfig sectionDescriptor, ContractDetailsModel cdModel) {
        final Bundle bundle = new Bundle();
        bundle.putString("atws.activity.conidExchange", cdModel.getRecord().getConidEx());
        bundle.putSerializable("impact.contractdetails.sectionDescriptor", sectionDescriptor);
        bundle.putParcelable("atws.contractdetails.data", cdModel.getDataSource());
        bundle.putInt("atws.intent.counter", SharedBaseFragment.getNextFragmentCounter());
        return bundle;
    }

    /**
     * Combines the position prefix with the section id; for example MAIN with a code of "x" gives
     * "main_x". A section listed in several positions therefore gets a separate tag in each.
     */
    public static String fragmentTagName(SectionPosition position, SectionConfig sc) {
        return position.fragmentTagPrefix() + sc.getCodeName();
    }

    /**
     * The identifier compared with CdSection ids, both in descriptors() and in resolveByCodeName.
     */
    private final String codeName;

    /**
     * The default places a section only in the main list; constants override this to target the
     * bottom sheet, the top container or several positions.
     */
    public List<SectionPosition> sectionPositions() {return Collections.singletonList(SectionPosition.MAIN);}

    public List<SecType> allowedToSecType() {
        return Collections.singletonList(SecType.STOCK);
    }

    /**
     * The default allows all three app types; IMPACT_LENS and CHART_DISCLAIMER narrow this to one
     * app each.
     */
    public List<AppType> allowedToApplications() {
        return Arrays.asList(AppType.IMPACT, AppType.GLOBAL_TRADER, AppType.HSBC);
    }

    public Class<? extends Fragment> fragmentClass(SecType secType) {return ContractDetailsWebappFragment.class;}

    /**
     * Integer.MIN_VALUE is returned unless a constant supplies its own layout; SectionConfig
     * copies the value unchanged.
     */
    public int layoutResId(SecType secType) {
        return Integer.MIN_VALUE;
    }

    /**
     * Both margins are read from resources each time the method is called, so they follow the
     * current resource values.
     */
    public PairData<Integer, Integer> sideMargins() {
        return new PairData<>(
            AndroidResources.getDimensionPixels(R.dimen.impact_m),
            AndroidResources.getDimensionPixels(R.dimen.impact_m)
        );
    }

    /**
     * MAX_VALUE sorts sections without an explicit index after all others.
     */
    public int orderIndex(SecType secType, AppType appType) {
        return Integer.MAX_VALUE;
    }

    public boolean needBottomSeparator() {
        return true;
    }

    public boolean showHeader() {
        return true;
    }

    /**
     * Null makes SectionConfig.create fall back to the CdSection caption; only POSITION supplies
     * its own title.
     */
    public String customTitle() {
        return null;
    }

    /**
     * No constant overrides this, so every SectionConfig gets a null more-link title.
     */
    public String showMoreLinkTitle() {
        return null;
    }

    /**
     * Only ORDERS overrides this, with impact_m.
     */
    public int topMargin() { return AndroidResources.getDimensionPixels(R.dimen.impact_s); }

    ContractDetails3SectionDescriptor(String codeName) {this.codeName = codeName;}

    /**
     * Scans the constants in declaration order and returns the first one whose code name equals
     * the given id. It never returns null: an unmatched id gives DEFAULT_WEB_SECTION.
     */
    public static ContractDetails3SectionDescriptor resolveByCodeName(final String codeName) {
        for (final ContractDetails3SectionDescriptor descriptor : values()) {
            if (CommonUtils2.equalStrings(descriptor.codeName, codeName)) {
                return descriptor;
            }
        }
        return DEFAULT_WEB_SECTION;
    }

    public final String codeName() {return codeName;}

}
