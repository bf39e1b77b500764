/*
 * Names market data fields by integer id. Each public static final Integer constant is an id; a
 * static block reads them all by reflection into namesById, so nameOf turns an id back into a
 * constant name. forId hands out one MarketField per id and, for an id not yet stored, creates and
 * caches a dynamic_field_ instance. Every instance takes the next ordinal from a shared counter,
 * and idSetsDiffer and fieldIdsDiffer compare two id collections regardless of order.
 */
package app.columnids;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.CommonUtils2;

public class MarketField extends IntValue {
    /**
     * ID_0 through FIELD_13 each hold the number in their name and together form allIds, 0 to 13
     * in ascending order.
     */
    public static final Integer ID_0 = 0;
    public static final Integer ID_1 = 1;
    public static final Integer ID_2 = 2;
    /**
     * These are Integer objects, not constant expressions, so they cannot label switch cases and
     * are read at run time rather than inlined into callers.
     */
    public static final Integer FIELD_3 = 3;
    public static final Integer FIELD_4 = 4;
    public static final Integer FIELD_5 = 5;
    public static final Integer FIELD_6 = 6;
    public static final Integer FIELD_7 = 7;
    public static final Integer FIELD_8 = 8;
    public static final Integer FIELD_9 = 9;
    public static final Integer FIELD_10 = 10;
    public static final Integer FIELD_11 = 11;
    public static final Integer FIELD_12 = 12;
    public static final Integer FIELD_13 = 13;

    /**
     * A mutable ArrayList copy of the fourteen ids above; the reference is final but its content
     * can change. Static initializers run in text order, so every id listed here must be declared
     * above this line.
     */
    public static final List<Integer> allIds = new ArrayList<Integer>(
            Arrays.asList(new Integer[]{ID_0, ID_1, ID_2, FIELD_3, FIELD_4, FIELD_5,
                    FIELD_6, FIELD_7, FIELD_8, FIELD_9, FIELD_10, FIELD_11, FIELD_12,
                    FIELD_13
            }));

    /**
     * Constants from here on are not in allIds; FIELD_14 to FIELD_20 again hold the number in
     * their name.
     */
    public static final Integer FIELD_14 = 14;
    public static final Integer FIELD_15 = 15;
    public static final Integer FIELD_16 = 16;
    public static final Integer FIELD_17 = 17;
    public static final Integer FIELD_18 = 18;
    public static final Integer FIELD_19 = 19;
    public static final Integer FIELD_20 = 20;
    /**
     * Shares the value 0 with ID_0, so namesById has one entry for 0. The static block sets that
     * entry to ID_0, since getDeclaredFields gives no fixed order.
     */
    public static final Integer FIELD_0 = ID_0;
    /**
     * No constant holds 21, 22 or 24 to 26, so forId builds a dynamic instance for those ids and
     * nameOf returns null.
     */
    public static final Integer FIELD_23 = 23;
    public static final Integer FIELD_27 = 27;
    public static final Integer FIELD_28 = 28;
    public static final Integer FIELD_29 = 29;
    public static final Integer FIELD_30 = 30;
    public static final Integer FIELD_31 = 31;
    public static final Integer FIELD_32 = 32;
    public static final Integer FIELD_33 = 33;
    public static final Integer FIELD_34 = 34;
    public static final Integer FIELD_35 = 35;
    public static final Integer FIELD_36 = 36;
    public static final Integer FIELD_37 = 37;
    public static final Integer FIELD_38 = 38;
    public static final Integer FIELD_39 = 39;
    public static final Integer FIELD_40 = 40;
    public static final Integer FIELD_41 = 41;
    public static final Integer FIELD_42 = 42;
    public static final Integer FIELD_43 = 43;
    public static final Integer FIELD_44 = 44;
    public static final Integer FIELD_45 = 45;
    public static final Integer FIELD_46 = 46;
    public static final Integer FIELD_47 = 47;
    public static final Integer FIELD_48 = 48;
    public static final Integer FIELD_49 = 49;
    public static final Integer FIELD_50 = 50;
    public static final Integer FIELD_51 = 51;
    /**
     * No constant holds 52, and 55 is held only by SYMBOL further down.
     */
    public static final Integer FIELD_53 = 53;
    public static final Integer FIELD_54 = 54;
    public static final Integer FIELD_56 = 56;
    public static final Integer FIELD_57 = 57;
    public static final Integer FIELD_58 = 58;
    public static final Integer FIELD_59 = 59;
    public static final Integer FIELD_60 = 60;
    /**
     * Ids 61 to 63 have no constant; the run resumes at 64.
     */
    public static final Integer FIELD_64 = 64;
    public static final Integer FIELD_65 = 65;
    public static final Integer FIELD_66 = 66;
    public static final Integer FIELD_67 = 67;
    public static final Integer FIELD_68 = 68;
    public static final Integer FIELD_69 = 69;
    public static final Integer FIELD_70 = 70;
    public static final Integer FIELD_71 = 71;
    public static final Integer FIELD_72 = 72;
    public static final Integer FIELD_73 = 73;
    public static final Integer FIELD_74 = 74;
    /**
     * There is no FIELD_75; UNREALIZED_PNL is the only constant holding 75.
     */
    public static final Integer FIELD_76 = 76;
    public static final Integer FIELD_77 = 77;
    public static final Integer FIELD_78 = 78;
    public static final Integer FIELD_79 = 79;
    public static final Integer FIELD_80 = 80;
    public static final Integer FIELD_81 = 81;
    public static final Integer FIELD_82 = 82;
    public static final Integer FIELD_83 = 83;
    public static final Integer FIELD_84 = 84;
    public static final Integer FIELD_85 = 85;
    public static final Integer FIELD_86 = 86;
    public static final Integer FIELD_87 = 87;
    public static final Integer FIELD_88 = 88;
    public static final Integer FIELD_89 = 89;
    public static final Integer FIELD_90 = 90;
    public static final Integer FIELD_91 = 91;
    public static final Integer FIELD_92 = 92;
    public static final Integer FIELD_93 = 93;
    public static final Integer FIELD_94 = 94;
    public static final Integer FIELD_95 = 95;
    public static final Integer FIELD_96 = 96;
    public static final Integer FIELD_97 = 97;
    public static final Integer FIELD_98 = 98;
    /**
     * Ids 99 and 101 have no constant.
     */
    public static final Integer FIELD_100 = 100;
    public static final Integer FIELD_102 = 102;
    public static final Integer FIELD_103 = 103;
    /**
     * No constant holds any id from 104 to 134.
     */
    public static final Integer FIELD_135 = 135;
    /**
     * Between 135 and 157 only 148, as NEWS_HEADLINE, has a constant.
     */
    public static final Integer FIELD_157 = 157;
    public static final Integer FIELD_158 = 158;
    public static final Integer FIELD_160 = 160;
    public static final Integer FIELD_161 = 161;
    public static final Integer FIELD_163 = 163;
    public static final Integer FIELD_164 = 164;
    /**
     * FIELD_162 sits after FIELD_164; declaration order has no effect on lookups, since both maps
     * are keyed by value.
     */
    public static final Integer FIELD_162 = 162;
    public static final Integer FIELD_165 = 165;
    public static final Integer FIELD_166 = 166;
    public static final Integer FIELD_167 = 167;
    public static final Integer FIELD_168 = 168;
    public static final Integer FIELD_169 = 169;
    public static final Integer FIELD_170 = 170;
    public static final Integer FIELD_171 = 171;
    public static final Integer FIELD_172 = 172;
    public static final Integer FIELD_173 = 173;
    public static final Integer FIELD_175 = 175;
    public static final Integer FIELD_177 = 177;
    public static final Integer FIELD_181 = 181;
    public static final Integer FIELD_182 = 182;
    public static final Integer FIELD_183 = 183;
    public static final Integer FIELD_184 = 184;
    public static final Integer FIELD_185 = 185;
    /**
     * FIELD_180 follows FIELD_185 in the text, which changes nothing for the same reason.
     */
    public static final Integer FIELD_180 = 180;
    public static final Integer FIELD_186 = 186;
    /**
     * From 186 the run jumps to 224; 202, held by STRIKE, is the only id in between with a
     * constant.
     */
    public static final Integer FIELD_224 = 224;
    public static final Integer FIELD_228 = 228;
    public static final Integer FIELD_230 = 230;
    public static final Integer FIELD_231 = 231;
    public static final Integer FIELD_249 = 249;
    public static final Integer FIELD_253 = 253;
    public static final Integer FIELD_280 = 280;
    /**
     * Between 280 and 424 only 311, held by UNDERLYING_SYMBOL, has a constant.
     */
    public static final Integer FIELD_424 = 424;
    public static final Integer FIELD_426 = 426;
    public static final Integer FIELD_432 = 432;
    public static final Integer FIELD_437 = 437;
    public static final Integer FIELD_447 = 447;
    public static final Integer FIELD_448 = 448;
    public static final Integer FIELD_450 = 450;
    public static final Integer FIELD_451 = 451;
    public static final Integer FIELD_453 = 453;
    public static final Integer FIELD_455 = 455;
    public static final Integer FIELD_456 = 456;
    public static final Integer FIELD_465 = 465;
    public static final Integer FIELD_469 = 469;
    public static final Integer FIELD_470 = 470;
    public static final Integer FIELD_471 = 471;
    public static final Integer FIELD_472 = 472;
    public static final Integer FIELD_473 = 473;
    public static final Integer FIELD_474 = 474;
    public static final Integer FIELD_475 = 475;
    public static final Integer FIELD_476 = 476;
    public static final Integer FIELD_477 = 477;
    public static final Integer FIELD_478 = 478;
    public static final Integer FIELD_479 = 479;
    public static final Integer FIELD_480 = 480;
    /**
     * FIELD_466 to FIELD_468 come after FIELD_480 in the text; nothing here depends on that order.
     */
    public static final Integer FIELD_466 = 466;
    public static final Integer FIELD_467 = 467;
    public static final Integer FIELD_468 = 468;
    /**
     * No constant holds any id from 481 to 560.
     */
    public static final Integer FIELD_561 = 561;
    public static final Integer FIELD_562 = 562;
    public static final Integer FIELD_563 = 563;
    public static final Integer FIELD_564 = 564;
    public static final Integer FIELD_565 = 565;
    public static final Integer FIELD_566 = 566;
    public static final Integer FIELD_567 = 567;
    public static final Integer FIELD_568 = 568;
    public static final Integer FIELD_569 = 569;
    public static final Integer FIELD_570 = 570;
    public static final Integer FIELD_572 = 572;
    public static final Integer FIELD_573 = 573;
    public static final Integer FIELD_575 = 575;
    public static final Integer FIELD_577 = 577;
    public static final Integer FIELD_579 = 579;
    /**
     * FIELD_578 after FIELD_579 is again only a matter of text order.
     */
    public static final Integer FIELD_578 = 578;
    public static final Integer FIELD_580 = 580;
    public static final Integer FIELD_586 = 586;
    public static final Integer FIELD_589 = 589;
    public static final Integer FIELD_590 = 590;
    public static final Integer FIELD_591 = 591;
    public static final Integer FIELD_602 = 602;
    public static final Integer FIELD_615 = 615;
    /**
     * 616 is the largest number any FIELD_ name holds.
     */
    public static final Integer FIELD_616 = 616;

    // Named ids: a field that has a tag takes the tag's id; the others are numbered from 30001.
    public static final Integer A = 30001;
    public static final Integer ACCOUNT_NOTICE = 20016;
    public static final Integer ACCOUNT_NUMBER = 30002;
    public static final Integer ACCOUNT_POSITION = 30003;
    public static final Integer ACTIVE = 20026;
    public static final Integer ADDITIONAL_QUOTE = 30004;
    public static final Integer ALIAS = 20038;
    public static final Integer ALTERNATE_ID = 20045;
    public static final Integer ALTERNATE_SYMBOL = 20046;
    public static final Integer ANALYST_RATING = 30006;
    /**
     * Values above 127 fall outside the Integer cache, so ids must be compared with equals: a
     * separately boxed 20051 is a different object from ASK.
     */
    public static final Integer ASK = 20051;
    public static final Integer ASK_0 = 30007;
    public static final Integer ASK_1 = 30008;
    public static final Integer ASK_BREAK_EVEN = 30009;
    public static final Integer ASK_EXCHANGE = 20052;
    public static final Integer ASK_NBBO = 30010;
    /**
     * Holds 86, the same value as FIELD_86. Both names land on one key, so namesById keeps
     * whichever of the two reflection visits last, and forId(86) returns one instance for both.
     */
    public static final Integer ASK_PRICE = 86;
    /**
     * Equals FIELD_85, so nameOf(85) can give either name, depending on reflection order.
     */
    public static final Integer ASK_SIZE = 85;
    public static final Integer ASK_YIELD = 20054;
    public static final Integer ASX_INFO = 30011;
    public static final Integer AUCTION_INFO = 20056;
    /**
     * Shares 74 with FIELD_74; only one of the two names survives in namesById.
     */
    public static final Integer AVERAGE_PRICE = 74;
    /**
     * Holds 6, the same as FIELD_6, so this id is also in allIds and nameOf(6) may return either
     * name.
     */
    public static final Integer AVG_PRICE = 6;
    public static final Integer AVG_VOLUME = 20060;
    public static final Integer BASE_FIELD = 30012;
    public static final Integer BASE_TICKER_ICON_URL = 30013;
    public static final Integer BETA = 30014;
    public static final Integer BID = 20064;
    public static final Integer BID_0 = 30015;
    public static final Integer BID_1 = 30016;
    public static final Integer BID_BREAK_EVEN = 30017;
    public static final Integer BID_EXCHANGE = 20065;
    public static final Integer BID_NBBO = 30018;
    /**
     * 84 also belongs to FIELD_84.
     */
    public static final Integer BID_PRICE = 84;
    /**
     * 88 is held by FIELD_88 too, so the two share one name entry.
     */
    public static final Integer BID_SIZE = 88;
    public static final Integer BID_YIELD = 20066;
    public static final Integer BOND_ACCRUED_INTEREST = 20069;
    public static final Integer BOND_CALL_DATE = 20070;
    public static final Integer BOND_CODE = 20071;
    public static final Integer BOND_COUPON = 20072;
    public static final Integer BOND_CURRENT_YIELD = 20073;
    public static final Integer BOND_DATA = 20074;
    public static final Integer BOND_ISSUER = 7713;
    public static final Integer BOND_MATURITY = 20076;
    public static final Integer BOND_NAME = 20077;
    public static final Integer BOND_POSITION_VALUE = 30019;
    public static final Integer BOND_PRICE = 30020;
    public static final Integer BOND_PRINCIPAL = 20078;
    public static final Integer BOND_RATING = 7706;
    public static final Integer BOND_SPREAD = 20079;
    public static final Integer BOND_YIELD = 30021;
    public static final Integer BOND_YIELD_TO_MATURITY = 20080;
    public static final Integer BORROW_SHARES_INFO = 30022;
    public static final Integer BREAK_EVEN = 7695;
    public static final Integer BUY_SIZE = 30023;
    public static final Integer CALENDAR_DAYS = 30024;
    public static final Integer CALLABLE = 20088;
    public static final Integer CAL_DAYS_TO_LTD = 30025;
    public static final Integer CAPABILITIES = 20091;
    public static final Integer CATEGORY = 7281;
    public static final Integer CD_FIELD_1 = 30026;
    public static final Integer CD_FIELD_10 = 30027;
    public static final Integer CD_FIELD_11 = 30028;
    public static final Integer CD_FIELD_12 = 30029;
    public static final Integer CD_FIELD_13 = 30030;
    public static final Integer CD_FIELD_14 = 30031;
    public static final Integer CD_FIELD_15 = 30032;
    public static final Integer CD_FIELD_16 = 30033;
    public static final Integer CD_FIELD_17 = 30034;
    public static final Integer CD_FIELD_18 = 30035;
    public static final Integer CD_FIELD_19 = 30036;
    public static final Integer CD_FIELD_2 = 30037;
    public static final Integer CD_FIELD_20 = 30038;
    public static final Integer CD_FIELD_21 = 30039;
    public static final Integer CD_FIELD_3 = 30040;
    public static final Integer CD_FIELD_4 = 30041;
    public static final Integer CD_FIELD_5 = 30042;
    public static final Integer CD_FIELD_6 = 30043;
    public static final Integer CD_FIELD_7 = 30044;
    public static final Integer CD_FIELD_8 = 30045;
    public static final Integer CD_FIELD_9 = 30046;
    public static final Integer CHAIN_CONTRACT = 30047;
    public static final Integer CHAIN_UNDERLYING = 30048;
    public static final Integer CHANGE = 20095;
    public static final Integer CHANGE_1H = 30049;
    public static final Integer CHANGE_2H = 30050;
    public static final Integer CHANGE_3H = 30051;
    public static final Integer CHANGE_4H = 30052;
    public static final Integer CHANGE_CA = 30053;
    public static final Integer CHANGE_NY = 30054;
    /**
     * 83 is shared with FIELD_83.
     */
    public static final Integer CHANGE_PERCENT = 83;
    public static final Integer CHART_FIELD_1 = 30055;
    public static final Integer CHART_FIELD_2 = 30056;
    public static final Integer CHART_FIELD_3 = 30057;
    public static final Integer CLOSE = 20104;
    public static final Integer CLOSE_LAST = 30058;
    public static final Integer CLOSE_OR_LAST = 30059;
    public static final Integer CLOSE_PRICE = 7296;
    public static final Integer CLOSE_TIME = 20105;
    public static final Integer CLOSE_TR = 30060;
    public static final Integer CLOSING_AUCTION_PRICE = 20106;
    public static final Integer COMBO_LEGS = 30061;
    public static final Integer COMBO_LEGS_DESCRIPTION = 30062;
    public static final Integer COMBO_SYMBOL = 30063;
    public static final Integer COMPANY = 20111;
    public static final Integer COMPANY_HEADER = 7004;
    public static final Integer COMPANY_NAME = 7051;
    public static final Integer CONID = 6008;
    public static final Integer CONIDEX = 7094;
    public static final Integer CONID_EXCHANGE = 30064;
    public static final Integer CONTRACT = 30065;
    public static final Integer CONTRACT_CLARIFICATION = 30066;
    public static final Integer CONTRACT_COMPONENTS = 30067;
    public static final Integer CONTRACT_DESCRIPTION = 20116;
    public static final Integer CONTRACT_DETAILS = 30068;
    public static final Integer CONTRACT_TYPE = 30069;
    public static final Integer CONVERTIBLE = 20119;
    public static final Integer COST_BASIS = 7292;
    public static final Integer COUPON = 20126;
    public static final Integer CREDIT_RATING = 20127;
    public static final Integer CURRENCY = 7534;
    public static final Integer D1 = 30070;
    /**
     * 78 is shared with FIELD_78.
     */
    public static final Integer DAILY_PNL = 78;
    public static final Integer DAYS_EARNINGS = 30071;
    public static final Integer DEFAULT_FIELD = 30072;
    public static final Integer DELAYED = 20136;
    public static final Integer DELAYED_FLAG = 30073;
    public static final Integer DELIVERY = 7138;
    public static final Integer DELIVERY_DATE = 30074;
    public static final Integer DESCRIPTION = 20138;
    public static final Integer DISPLAY_NAME = 20151;
    public static final Integer DISPLAY_PRECISION = 20153;
    public static final Integer DIVIDEND = 7286;
    public static final Integer DIVIDENDS = 30075;
    public static final Integer DIVIDEND_AMOUNT = 7610;
    public static final Integer DIVIDEND_DATE = 20156;
    public static final Integer DIVIDEND_YIELD = 7287;
    public static final Integer DOCUMENTS = 30076;
    public static final Integer DPL_DATA = 30077;
    public static final Integer EARNINGS_DATE = 30078;
    public static final Integer EARNINGS_PER_SHARE = 20159;
    public static final Integer END_DATE = 20161;
    public static final Integer EPS = 7291;
    public static final Integer ESG_SCORE = 30079;
    public static final Integer ESTIMATED_CHANGE = 20168;
    public static final Integer ESTIMATED_PRICE = 20169;
    public static final Integer ETF_NAV = 30080;
    public static final Integer ETF_NAV_ASK = 30081;
    public static final Integer ETF_NAV_BID = 30082;
    public static final Integer EVENT_CONTRACTS = 30083;
    public static final Integer EVENT_CONTRACT_DETAILS = 30084;
    public static final Integer EVENT_CONTRACT_MARKET = 30085;
    public static final Integer EVENT_CONTRACT_STATUS = 30086;
    public static final Integer EVENT_DATE = 20172;
    public static final Integer EVENT_DESCRIPTION = 20173;
    public static final Integer EVENT_SOURCE = 20174;
    public static final Integer EVENT_TRADER = 30087;
    public static final Integer EVENT_TYPE = 20176;
    public static final Integer EXCHANGE = 6004;
    public static final Integer EXCHANGES = 20177;
    public static final Integer EXCHANGE_LIST = 20179;
    public static final Integer EXERCISE_ALLOWED = 30088;
    public static final Integer EXPANDED_ROW = 30089;
    public static final Integer EXPIRY = 20185;
    public static final Integer EXTENDED_ASK = 30091;
    public static final Integer EXTENDED_BID = 30092;
    public static final Integer EXTENDED_FIELD = 30093;
    public static final Integer EXTENDED_LAST = 30094;
    public static final Integer EXTENDED_QUOTE = 30095;
    public static final Integer EXTENDED_STATUS_FIELD = 30096;
    public static final Integer EXTERNAL_POSITION_HOLDER = 7769;
    public static final Integer EX_DATE = 7288;
    public static final Integer EX_DIVIDEND_DATE = 20192;
    public static final Integer FIELD_AUX_PRICE = 30097;
    public static final Integer FIELD_FUTURE_ROLL = 30098;
    public static final Integer FIELD_OPEN_QUANTITY = 30099;
    public static final Integer FIELD_ORDER_DETAILS = 30100;
    public static final Integer FIELD_ORDER_INFO = 30101;
    public static final Integer FIELD_S = 30102;
    public static final Integer FIELD_SCALE_END = 30103;
    public static final Integer FIELD_SCALE_PRICE_ADJUST = 30104;
    public static final Integer FIELD_SCALE_PROFIT_ADJUST = 30105;
    public static final Integer FIELD_SCALE_START = 30106;
    public static final Integer FIELD_T = 30107;
    public static final Integer FIELD_U = 30108;
    public static final Integer FIELD_W = 30109;
    public static final Integer FIELD_Z = 30110;
    public static final Integer FILL_PRICE = 30111;
    public static final Integer FIN_LENS_ALIGNMENT = 30112;
    public static final Integer FIN_LENS_FLAGS = 30113;
    public static final Integer FIXED_INCOME_INFO = 30114;
    public static final Integer FLAGGED = 20212;
    public static final Integer FLOATING = 20215;
    public static final Integer FROZEN = 30115;
    public static final Integer FUNDAMENTALS = 20225;
    public static final Integer FUNDAMENTALS_INFO = 30116;
    public static final Integer FUTURES_EXCHANGE_ID = 30117;
    public static final Integer FUTURES_OPEN_INTEREST = 7697;
    public static final Integer H1 = 30118;
    public static final Integer HALTED = 20232;
    /**
     * 70 is shared with FIELD_70; the same holds for LOW and FIELD_71.
     */
    public static final Integer HIGH = 70;
    public static final Integer HIGH_PLUS = 30119;
    public static final Integer HIGH_YEAR = 30120;
    public static final Integer HISTORICAL_VOLATILITY = 20239;
    public static final Integer HOLDINGS = 20240;
    public static final Integer HOLIDAY_DATE = 20241;
    public static final Integer HOST = 20242;
    public static final Integer ID = 20244;
    public static final Integer IDENTIFIER = 20243;
    public static final Integer IMBALANCE = 20245;
    public static final Integer IMPACT_COLUMN = 30121;
    public static final Integer IMPACT_EFFECT = 7735;
    public static final Integer IMPACT_ELIGIBLE = 30122;
    public static final Integer IMPACT_FLAGS = 7737;
    public static final Integer IMPACT_VALUES_ALIGNMENT = 30124;
    public static final Integer IMPLIED_VOLATILITY = 7633;
    public static final Integer INDUSTRY = 7280;
    public static final Integer INITIAL_MARGIN = 20252;
    public static final Integer INTEREST_RATE = 20254;
    public static final Integer IN_THE_MONEY = 7609;
    public static final Integer ISIN = 7709;
    public static final Integer ISSUER = 20258;
    public static final Integer IV_LAST_HIST_VOL_PCT = 30125;
    public static final Integer IV_PERCENTILE = 30126;
    public static final Integer J0 = 30127;
    public static final Integer LAST = 20265;
    public static final Integer LAST_DETAILS = 30128;
    public static final Integer LAST_EXCHANGE = 20267;
    public static final Integer LAST_NBBO = 30129;
    public static final Integer LAST_NBBO_DETAILS = 30130;
    /**
     * 31 is shared with FIELD_31, so nameOf(31) depends on reflection order.
     */
    public static final Integer LAST_PRICE = 31;
    public static final Integer LAST_SIZE = 20269;
    public static final Integer LAST_TRADE = 30131;
    public static final Integer LAST_TRADE_PRICE = 30132;
    public static final Integer LAST_TRADE_TIME = 20270;
    public static final Integer LAST_VALUE = 20271;
    public static final Integer LAST_YIELD = 7698;
    public static final Integer LEG_CONTRACTS = 20275;
    public static final Integer LIQUID = 20286;
    public static final Integer LIQUID_HOURS = 20287;
    public static final Integer LISTING_DATE = 20288;
    public static final Integer LISTING_EXCHANGE = 7221;
    public static final Integer LITE_MODE_INFO = 30133;
    public static final Integer LOCKED = 20293;
    public static final Integer LOT_SIZE = 20300;
    public static final Integer LOW = 71;
    public static final Integer LOW_PLUS = 30134;
    public static final Integer LOW_YEAR = 30135;
    public static final Integer MAINTENANCE_MARGIN = 20302;
    public static final Integer MARGINS = 20304;
    public static final Integer MARGIN_CHANGE = 20305;
    public static final Integer MARGIN_IMPACT = 30136;
    public static final Integer MARGIN_INFO = 20306;
    public static final Integer MARGIN_REQUIREMENT = 20307;
    public static final Integer MARKET_CAP = 20309;
    public static final Integer MARKET_CLOSE_TIME = 30137;
    public static final Integer MARKET_CODE = 20310;
    public static final Integer MARKET_DATA_AVAILABILITY = 6509;
    public static final Integer MARKET_DATA_STATUS = 30138;
    public static final Integer MARKET_DATA_TYPE = 20312;
    public static final Integer MARKET_OPEN_STATUS = 20313;
    public static final Integer MARKET_OPEN_TIME = 30139;
    public static final Integer MARKET_RULE_ID = 30140;
    public static final Integer MARKET_STATE = 20314;
    public static final Integer MARKET_STATUS = 30141;
    /**
     * 73 is shared with FIELD_73.
     */
    public static final Integer MARKET_VALUE = 73;
    public static final Integer MARK_MINUS = 30142;
    public static final Integer MARK_PLUS = 30143;
    public static final Integer MARK_PRICE = 7635;
    public static final Integer MATURITY = 20315;
    public static final Integer MID_PRICE = 7629;
    public static final Integer MIN_TICK = 20324;
    public static final Integer MONEYNESS = 30144;
    public static final Integer MONOLITH_FIELD = 30145;
    public static final Integer MULTIPLIER = 7538;
    public static final Integer NET_CHANGE = 20335;
    public static final Integer NEWS_COUNT = 20336;
    public static final Integer NEWS_C_PNP = 30146;
    public static final Integer NEWS_HEADLINE = 148;
    public static final Integer NEWS_ID = 20337;
    public static final Integer NEWS_PNP = 30147;
    public static final Integer NEWS_SENTIMENT = 30148;
    public static final Integer NEWS_SOURCE = 20338;
    public static final Integer NEWS_TIME = 20339;
    public static final Integer NEXT_EVENT = 30149;
    public static final Integer NOTICE = 20342;
    public static final Integer NUM_DAYS = 30150;
    public static final Integer OPEN = 20348;
    public static final Integer OPEN_INTEREST = 7638;
    public static final Integer OPEN_TIME = 20350;
    public static final Integer OPTIMAL_ACTION = 7081;
    public static final Integer OPTIONS_AVAILABLE = 20353;
    public static final Integer OPTION_CHAIN_PRIMARY = 30151;
    public static final Integer OPTION_CHAIN_SECONDARY = 30152;
    public static final Integer OPTION_EXERCISE = 30153;
    public static final Integer OPTION_FIELD = 30154;
    public static final Integer OPTION_KEY = 30155;
    public static final Integer OPTION_PERFORMANCE = 30156;
    public static final Integer OPTION_PERFORMANCE_DETAILS = 30157;
    public static final Integer OPTION_PERFORMANCE_RANGE = 30158;
    public static final Integer OPTION_THEO_PRICE = 30159;
    public static final Integer OPTION_VOLATILITY = 30160;
    public static final Integer OPTION_VOLUME = 20354;
    public static final Integer OPT_VOLUME = 7089;
    /**
     * 38 is shared with FIELD_38.
     */
    public static final Integer ORDER_QUANTITY = 38;
    public static final Integer ORDER_TYPE = 7113;
    public static final Integer OVERNIGHT = 20369;
    public static final Integer OVERNIGHT_STATUS = 30161;
    public static final Integer P0 = 30162;
    public static final Integer PAPER = 20377;
    public static final Integer PARSED_CODES = 20381;
    public static final Integer PE = 7290;
    public static final Integer PERMISSION_CODE = 30163;
    public static final Integer PERPETUAL = 20391;
    public static final Integer PE_RATIO = 20392;
    public static final Integer PNL_PERCENT = 30164;
    /**
     * 72 is shared with FIELD_72.
     */
    public static final Integer POSITION = 72;
    public static final Integer POSITION_AGGREGATION = 30165;
    public static final Integer POSITION_CURRENCY = 30166;
    public static final Integer POSITION_DETAILS = 30167;
    public static final Integer POSITION_PERCENT = 30168;
    public static final Integer POSITION_PNL = 30169;
    public static final Integer POSITION_VALUE = 30170;
    public static final Integer POSITION_VALUES_BASE_CURRENCY = 30171;
    public static final Integer POST_MARKET_PRICE = 30172;
    public static final Integer PRE_MARKET_PRICE = 30173;
    /**
     * 44 is shared with FIELD_44.
     */
    public static final Integer PRICE = 44;
    public static final Integer PRICE_DIRECTION = 30174;
    public static final Integer PRICE_INCREMENT = 7216;
    public static final Integer PRICE_MAGNIFIER = 7318;
    public static final Integer PRIMARY_CODE = 20420;
    public static final Integer PRIMARY_EXCHANGE = 20421;
    public static final Integer PRIORITY = 20422;
    public static final Integer PRIOR_CLOSE = 20424;
    public static final Integer PRODUCT_CATEGORY = 20428;
    public static final Integer PRODUCT_CLASS = 20430;
    public static final Integer PRODUCT_GROUP = 20431;
    public static final Integer PRODUCT_JSON = 20432;
    public static final Integer PRODUCT_SUBTYPE = 20433;
    public static final Integer PRODUCT_TYPE = 20434;
    public static final Integer PROSPECTUS = 20436;
    public static final Integer PUT_CALL_INTEREST = 7085;
    public static final Integer PUT_CALL_VOLUME = 7086;
    public static final Integer QUANTITY = 20437;
    public static final Integer QUOTE_INFO_CODES = 30175;
    public static final Integer QUOTE_INFO_PERMISSIONS = 30176;
    public static final Integer REAL_TIME = 20446;
    public static final Integer REBATE_RATE = 20448;
    public static final Integer REDEMPTION = 20451;
    public static final Integer REGION = 20453;
    public static final Integer REGULATORY_IMBALANCE = 20455;
    public static final Integer REGULATORY_NOTICE = 20456;
    public static final Integer RESTRICTED = 20473;
    public static final Integer REUTERS2_SECTIONS = 30177;
    public static final Integer ROUTING_INFO = 30178;
    public static final Integer SCANNER_HIDDEN_COLUMN = 30179;
    public static final Integer SECONDARY_CODE = 20491;
    public static final Integer SECTOR = 7549;
    public static final Integer SEC_FINANCING_INTEREST_RATE = 30180;
    public static final Integer SEC_TYPE = 6070;
    public static final Integer SEDOL = 20497;
    public static final Integer SEGMENTS = 20498;
    public static final Integer SELL_SIZE = 30181;
    public static final Integer SETTLEMENT_DATE = 30182;
    public static final Integer SETTLEMENT_PRICE = 20514;
    public static final Integer SHARES_OUTSTANDING = 30183;
    public static final Integer SHORTABLE = 30184;
    public static final Integer SHORTABLE_LEVEL = 20516;
    public static final Integer SHORTABLE_SHARES = 7636;
    public static final Integer SHORT_FEE_RATE = 20517;
    public static final Integer SHORT_INTEREST = 30185;
    public static final Integer SHORT_NAME = 20518;
    /**
     * 54 is shared with FIELD_54.
     */
    public static final Integer SIDE = 54;
    public static final Integer SNAPSHOT_FLAG = 30186;
    public static final Integer SORT_ORDER = 20524;
    public static final Integer SPREAD = 7728;
    public static final Integer SPREAD_BUY_SIZE = 30187;
    public static final Integer SPREAD_SELL_SIZE = 30188;
    public static final Integer START_DATE = 20526;
    public static final Integer STATE_CODE = 7707;
    public static final Integer STATUS = 20529;
    public static final Integer STOP_ELIGIBLE = 20532;
    public static final Integer STRIKE = 202;
    public static final Integer SUBCATEGORY = 20550;
    public static final Integer SUBTYPE = 20557;
    /**
     * No FIELD_55 exists, so nameOf(55) always returns SYMBOL.
     */
    public static final Integer SYMBOL = 55;
    public static final Integer TAX_LOT_ID = 30189;
    public static final Integer TAX_OPTIMIZER_INFO = 30190;
    public static final Integer TERM = 20576;
    public static final Integer TICKER_SYMBOL = 20581;
    public static final Integer TIMESTAMP = 20584;
    public static final Integer TIME_VALUE_PCT = 30191;
    public static final Integer TIME_ZONE = 20586;
    public static final Integer TITLE = 7145;
    public static final Integer TOKEN = 20589;
    public static final Integer TOOLTIP_TEXT = 20592;
    public static final Integer TOP_SECTION_FIELD_1 = 30192;
    public static final Integer TOP_SECTION_FIELD_2 = 30193;
    public static final Integer TOP_SECTION_FIELD_3 = 30194;
    public static final Integer TOP_SECTION_FIELD_4 = 30195;
    public static final Integer TOTAL_BENEFITS = 7080;
    public static final Integer TRADE_CODE = 20595;
    public static final Integer TRADE_LAUNCHPAD = 30196;
    /**
     * 60 is shared with FIELD_60.
     */
    public static final Integer TRADE_TIME = 60;
    public static final Integer TRADING_CLASS = 7539;
    public static final Integer TRADING_HOURS = 20601;
    public static final Integer TRADING_PERMISSIONS = 30197;
    public static final Integer TRADING_STATUS = 30198;
    public static final Integer T_PLUS_N = 30199;
    public static final Integer U = 30200;
    public static final Integer U1 = 30201;
    public static final Integer UNDERLYING = 20611;
    public static final Integer UNDERLYING_CHANGE = 30202;
    public static final Integer UNDERLYING_CONID_EX = 20612;
    public static final Integer UNDERLYING_FIELD = 30203;
    public static final Integer UNDERLYING_SYMBOL = 311;
    /**
     * The only constant holding 75, so nameOf(75) does not depend on reflection order.
     */
    public static final Integer UNREALIZED_PNL = 75;
    public static final Integer USE_QUOTE_ONLY = 30204;
    public static final Integer VOLATILITY = 30205;
    /**
     * 87 is shared with FIELD_87.
     */
    public static final Integer VOLUME = 87;
    public static final Integer VWAP = 7083;
    public static final Integer W = 30206;
    public static final Integer W0 = 30207;
    public static final Integer WARRANT_EXPIRY = 30208;
    public static final Integer WARRANT_ISSUER = 30209;
    public static final Integer WARRANT_RATIO = 30210;
    public static final Integer WARRANT_STRIKE = 30211;
    public static final Integer WEEK_52_HIGH = 7293;
    public static final Integer WEEK_52_LOW = 7294;
    public static final Integer X0 = 30212;
    public static final Integer Y0 = 30213;
    public static final Integer YEARLY_CHANGE_TEXT = 30214;
    public static final Integer Z = 30215;
    public static final Integer ZERO = 30216;
    public static final Integer ZERO_DEFAULT = 30217;
    public static final Integer c0 = 30218;
    public static final Integer e2 = 30219;
    public static final Integer g = 30220;
    public static final Integer h = 30221;
    public static final Integer i = 30222;
    public static final Integer j = 30223;
    public static final Integer l = 30224;
    public static final Integer m = 30225;
    public static final Integer o1 = 30226;
    public static final Integer o2 = 30227;
    public static final Integer p0 = 30228;
    public static final Integer p1 = 30229;
    public static final Integer p2 = 30230;
    public static final Integer s = 30231;
    public static final Integer t = 30232;
    public static final Integer t2 = 30233;
    public static final Integer u = 30234;
    public static final Integer w = 30235;
    public static final Integer w1 = 30236;
    public static final Integer x = 30237;
    public static final Integer z = 30238;
    /**
     * These four extend the 30001 series to 30242 after the alphabetical run above.
     */
    public static final Integer ALTERNATE_POSITION = 30239;
    public static final Integer MARGIN_DATA = 30240;
    public static final Integer COST_DATA = 30241;
    public static final Integer DELIVERY_INFO = 30242;
    /**
     * From here the constants again hold ids below 30001, in an alphabetical run of their own.
     */
    public static final Integer ASK_NBBO_EXCHANGE = 7057;
    public static final Integer ASX_DATA = 7777;
    public static final Integer AVG_DAILY_VOLUME = 7282;
    public static final Integer BID_NBBO_EXCHANGE = 7068;
    public static final Integer BREAK_EVEN_PERCENT = 7879;
    public static final Integer DAILY_PNL_PERCENT = 7385;
    public static final Integer DAYS_TO_EXPIRY = 7630;
    public static final Integer DELTA = 7308;
    public static final Integer FIELD_LIMIT_PRICE = 7104;
    /**
     * 19 is shared with FIELD_19, so nameOf(19) may give either name.
     */
    public static final Integer FIELD_ORDER_REF = 19;
    public static final Integer FIELD_ORDER_SUBTYPE = 7172;
    public static final Integer FIELD_ORDER_TIF = 7110;
    public static final Integer FIELD_STATUS = 7108;
    public static final Integer FIELD_TOTAL_QUANTITY = 7368;
    public static final Integer GAMMA = 7309;
    public static final Integer HIST_VOL_CLOSE_PCT = 7088;
    public static final Integer HIST_VOL_PCT = 7087;
    public static final Integer INELIGIBILITY_REASONS = 7183;
    public static final Integer IV_CHANGE = 7613;
    public static final Integer IV_CLOSE = 7612;
    public static final Integer IV_LAST = 7608;
    public static final Integer LAST_NBBO_EXCHANGE = 7058;
    public static final Integer OPTION_IMPLIED_VOL = 7283;
    public static final Integer OPT_VOLUME_CHANGE_PCT = 7607;
    public static final Integer PHYSICAL_DELIVERY = 7740;
    public static final Integer POSITION_AGGREGATION_CONTEXT = 7191;
    /**
     * 79 is shared with FIELD_79.
     */
    public static final Integer REALIZED_PNL = 79;
    public static final Integer RELATED_POSITION = 7617;
    public static final Integer RELATED_POSITIONS = 7903;
    public static final Integer SHOW_POSITION_AGGREGATION_CONTEXT = 7320;
    public static final Integer THETA = 7310;
    public static final Integer TIME_VALUE = 7631;
    public static final Integer UNDERLYING_CONID = 6457;
    /**
     * 80 is shared with FIELD_80.
     */
    public static final Integer UNREALIZED_PNL_PERCENT = 80;
    public static final Integer VEGA = 7311;

    /**
     * Filled only by the constructor, which forId calls when an id is not yet stored; nothing here
     * removes entries.
     */
    public static final HashMap<Integer, MarketField> instancesById = new HashMap<>();
    /**
     * Filled once by the static block below; the constructor does not add to it, so ids created
     * through forId have no name.
     */
    public static final HashMap<Integer, String> namesById = new HashMap<>();
    /**
     * Counter behind ordinal; it counts every instance made, dynamic ones included.
     */
    public static int instanceCount = 0;
    /**
     * Set by this field initializer, which runs after the super call and before the constructor
     * body stores the instance in instancesById; the first instance gets 0.
     */
    public int ordinal = nextOrdinal();

    // Maps every public static final Integer field value to its field name
    static {
        // This block must stay below namesById and every constant: static initializers run in text
        // order, so placed earlier it would meet a null map or read null field values.
        for (Field f : MarketField.class.getDeclaredFields()) {
            // The type test keeps only Integer fields, leaving out allIds, the two maps and the
            // int fields instanceCount and ordinal; fields inherited from IntValue are not
            // declared here and are skipped as well.
            if (f.getType().equals(Integer.class)) {
                int modifiers = f.getModifiers();
                if (Modifier.isPublic(modifiers)
                        && Modifier.isStatic(modifiers)
                        && Modifier.isFinal(modifiers)) {
                    Integer id = null;
                    try {
                        // f.get(null) reads the static value, and the cast cannot fail after the
                        // type test. When two constants hold one value, the later put wins, and
                        // getDeclaredFields fixes no order.
                        id = (Integer)f.get(null);
                        namesById.put(id, f.getName());

                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is logged and left without a name, and the
                        // loop goes on.
                        CommonUtils2.logDebug("Can't get value of market data field " + f.getName()
                                + " due IllegalAccessException");
                    }
                }
            }
        }
        // ID_0 and FIELD_0 share 0; keep ID_0 as its name whatever order reflection used.
        namesById.put(ID_0, "ID_0");
    }

    public MarketField(Integer value, String name) {
        super(value, name);
        // Storing here means that constructing a second instance with a value already present
        // replaces the stored one, while ordinal still advances.
        instancesById.put(value, this);
    }

    public static MarketField forId(Integer id) {
        MarketField result = instancesById.get(id);
        // An id not yet stored gets a new instance named dynamic_field_ plus the id: forId(9999)
        // makes dynamic_field_9999, the constructor stores it, and a second forId(9999) returns
        // that same object.
        if (result == null) {
            result = new MarketField(id, "dynamic_field_" + id);
        }
        return result;
    }

    // Returns true when the two id collections differ
    public static boolean idSetsDiffer(final Collection<Integer> set1, final Collection<Integer> set2) {
        // Two empty collections count as equal, and exactly one empty counts as different;
        // CommonUtils2.isEmptyCollection decides what counts as empty.
        if (CommonUtils2.isEmptyCollection(set1) && CommonUtils2.isEmptyCollection(set2)) {
            return false;
        }

        if (CommonUtils2.isEmptyCollection(set1) ^ CommonUtils2.isEmptyCollection(set2)) {
            return true;
        }

        // With equal sizes, containment both ways counts as equal, ignoring order and repeats: [1,
        // 2, 2] and [1, 1, 2] both have size 3 and contain each other, so the result is false,
        // while [1, 2] against [2, 3] fails containsAll and gives true.
        if (set1.size() != set2.size()) {
            return true;
        }

        return !((set1.containsAll(set2)) && (set2.containsAll(set1)));
    }

    /**
     * Follows the same rule as idSetsDiffer: true means the item sets differ.
     */
    public static boolean fieldIdsDiffer(final FlagSet set1, final FlagSet set2) {
        return idSetsDiffer(set1.getItems(), set2.getItems());
    }

    public static String nameOf(int id) {
        // Returns null for any id no constant holds, including those created through forId.
        return namesById.get(id);
    }

    public int nextOrdinal() {
        // Post-increment returns the count before adding one, so ordinals run 0, 1, 2 in creation
        // order.
        return (instanceCount++);
    }

}
