package atws.shared.util;

/**
 * Request codes of startActivityForResult and permission requests; each screen result is told
 * apart by its code, so every code is unique (and fits the 16 bits that fragments allow); a second
 * name of a code (the scanner steps' q, r and SCANNER_PARAMS) is the code that its screen checks.
 */
public interface RequestCodes {
    int ADD_CONDITION = 1001;
    int BIOMETRIC_ENROLL_REQUEST = 1002;
    int BOTTOM_NAVIGATION_EDITOR = 1003;
    int CALENDAR_SEARCH = 1006;
    int CLOSE_CURRENCIES = 1007;
    int CLOSE_ON_RESULT = 1008;
    int COLUMNS_CHOOSER = 1009;
    int CONFIRM_DEVICE_CREDENTIAL = 1012;
    int CONTRACT_DETAILS = 1013;
    int CONTRACT_DETAILS_REQUEST = 1014;
    int CONTRACT_SELECT = 1015;
    int CONTRACT_SELECTION = 1016;
    int CONVERTER = 1017;
    int CREATE_SCANNER = 1018;
    int EDIT_CONDITION = 1020;
    int EDIT_PAGE = 1021;
    int EDIT_SCANNER = 1023;
    int ESG_SECTION = 1024;
    int EXIT_STRATEGY = 1025;
    int EXIT_STRATEGY_REQUEST_CODE = 1026;
    int FEEDBACK = 1027;
    int FUNDAMENTALS = 1028;
    int FX_CONVERSION = 1029;
    int IMPACT_LENS = 1030;
    int IMPACT_SETTINGS = 1031;
    int INSTRUMENT_SELECTION = 1032;
    int LENS = 1033;
    int LOCAL_SEARCH = 1034;
    int LOCAL_SEARCH_REQUEST = 1035;
    int LOGIN_INIT = 1036;
    int OPEN_MORE_URL = 1038;
    int OPEN_WEB_APP_COMBO = 1039;
    int OPTIONS = 1040;
    int OPTION_CHAIN = 1041;
    int OPTION_ROLL = 1042;
    int ORDERS = 1043;
    int ORDER_SUBMIT = 1044;
    int QUOTE_DETAILS = 1045;
    int REFRESH_REQUEST_CODE = 1046;
    int REFRESH_WEBAPP = 1047;
    int REFRESH_WEB_APP = 1048;
    int REQUEST_CODE_ACCOUNT = 1049;
    int REQUEST_CODE_AUTH = 1050;
    int REQUEST_CODE_CONTRACT_DETAILS = 1051;
    int REQUEST_CODE_SELECT_CONTRACT = 1052;
    int REQUEST_OPEN_TAB_EDIT = 1053;
    int REQUEST_SELECT = 1054;
    int REQUEST_WATCHLIST_LIBRARY = 1055;
    int RESET_SCROLL = 1056;
    int RESTART_ACTIVITY = 1057;
    int SCANNER_LIST_EDIT = 1058;
    int SCANNER_PARAMS = EDIT_SCANNER;
    int SCANNER_REQUEST_CODE = 1060;
    int SCANNER_RESULT = 1061;
    int SCANNER_TYPE_SELECTION = 1062;
    int SEARCH_CONTRACT = 1063;
    int SEARCH_RESULT = 1064;
    int SEARCH_RESULTS = 1065;
    int SELECT_CONTRACT = 1066;
    int SHOW_DIALOG = 1067;
    int SYMBOL_SEARCH_CHOOSER_CODE = 1069;
    int TRADE_CONTRACT = 1071;
    int TRADING_SETTINGS_ACTIVE_ORDER = 1072;
    int TRADING_SETTINGS_NEW_ORDER = 1073;
    int WATCHLIST_RESULT = 1074;
    int WEB_APP = 1075;
    int c = 1077;
    int j = 1078;
    int k = 1079;
    int q = INSTRUMENT_SELECTION;
    int r = SCANNER_TYPE_SELECTION;
}
