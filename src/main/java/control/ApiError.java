/*
 * Registers login error codes as shared ApiError constants. Each constant has a localized mobile
 * message, a desktop detail text and a reconnect flag, and is kept in a static table so fromCode
 * can map a server code back to its constant. The helper checks compare an AuthError's code with
 * the paper-choice and paper-user constants. getMessage builds the text itself for two codes, by
 * inserting a help link or a substituted key, and defers to the superclass for the rest.
 */
package control;

import app.locale.LocalizedStrings;
import app.text.AuthError;
import utils.CommonUtils2;

import java.util.Hashtable;

/**
 * Login error codes with their messages.
 */
public class ApiError extends ErrorReason {
    /**
     * Declared before the constants because each constructor puts into this table. Static fields
     * initialize in declaration order, so the table must exist before the first constant is built.
     */
    public static final Hashtable<Integer, ApiError> BY_CODE = new Hashtable<Integer, ApiError>();
    
    public static final ApiError NSE_SSL_REQUIRED = new ApiError(100, LocalizedStrings.translate(LocalizedStrings.nseUserRequiresSsl), "nse user requires ssl", true);

    public static final ApiError TST_EXPIRED = new ApiError(101, "", "TST expired", false);

    public static final ApiError INVALID_CREDENTIALS = new ApiError(1, LocalizedStrings.translate(LocalizedStrings.invalidUsrOrPwd), "invalid username or pwd", true);

    public static final ApiError INVALID_PROD_PAPER_CHOICE = new ApiError(14, LocalizedStrings.translate(LocalizedStrings.prodPaperInvalidChoice), "prod/paper invalid choice", true);

    public static final ApiError NO_PAPER_MAPPING = new ApiError(15, LocalizedStrings.translate(LocalizedStrings.noPaperMapping), "no paper mapping", true);

    public static final ApiError MULTIPLE_PAPER_ERROR = new ApiError(16, LocalizedStrings.translate(LocalizedStrings.multiplePaperError), "multiple paper error", true);

    public static final ApiError PAPER_NOT_ALLOWED_TST = new ApiError(17, LocalizedStrings.translate(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);
    
    public static final ApiError PAPER_NOT_ALLOWED_ADVISOR = new ApiError(18, LocalizedStrings.translate(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);
    
    public static final ApiError PAPER_NOT_ALLOWED_FA = new ApiError(19, LocalizedStrings.translate(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);
    
    public static final ApiError PROD_INVALID_FOR_PAPER = new ApiError(20, LocalizedStrings.translate(LocalizedStrings.prodInvalidForPreview), "prod is invalid for paper user", true);

    public static final ApiError OUT_OF_RESOURCES = new ApiError(200, "", "out of resources", false);

    /**
     * The two-argument constructor gives these a null mobile message and an empty detail text.
     */
    public static final ApiError RESERVED_102 = new ApiError(102, true);
    public static final ApiError RESERVED_103 = new ApiError(103, true);
    
    public static final ApiError UNCONFIRMED_EMAIL = new ApiError(22, LocalizedStrings.translate(LocalizedStrings.unconfirmedEmail), "unconfirmed email", true);
    
    /**
     * Only this constructor assigns the reconnectable field that isReconnectable reads; the other
     * constructors pass their reconnect flag to the superclass.
     */
    public ApiError(int code, boolean reconnect) {
        this(code, null, "", true); 
        reconnectable = reconnect;
    }
    
    public ApiError(int code, String mobileMsg, String desktopMsg, boolean reconnect) {
        this(code, mobileMsg, desktopMsg, reconnect, null);
    }
    
    public String link;
    public String helpUrl;
    public boolean reconnectable;

    public ApiError(int code, String mobileMsg, String desktopMsg, boolean reconnect, String helpUrl) {
        super(code, mobileMsg, desktopMsg, reconnect, helpUrl);
        
        Integer codeInt = code;
        if (!BY_CODE.contains(codeInt)) {
            BY_CODE.put(codeInt, this);
        }
    }

    /**
     * Returns null both for a null code and for a code with no registered constant.
     */
    public static ApiError fromCode(Integer code) {
        return code != null && BY_CODE.containsKey(code) ? BY_CODE.get(code) : null;
    }
    
    public static boolean isInvalidChoice(AuthError authError) {
        return authError != null && authError.getCode() == INVALID_PROD_PAPER_CHOICE.getCode();
    }
    
    /**
     * True for code 14 (invalid prod/paper choice) or code 20 (prod invalid for a paper user); a
     * null error gives false.
     */
    public static boolean isProdError(AuthError authError) {
    	return authError != null && (isInvalidChoice(authError) || authError.getCode() == PROD_INVALID_FOR_PAPER.getCode());
    }
    
    public static ApiError copyWithUrl(ApiError error, String helpUrl) {
        return new ApiError(error.getCode(), error.message, error.getDetail(), error.retryable, helpUrl); 
    }
    
    /**
     * Changes this instance and returns it for chaining. Called on a static constant, the URL
     * stays set for every later reader of that constant.
     */
    public ApiError withHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
        return this;
    }
    
    public String getHelpUrl() {
        return helpUrl;
    }
    
    @Override
    public String getMessage() {
        // For code 15, a non-empty help URL wraps the text in an HTML anchor pointing at that URL
        // and uses HTML line breaks. With no URL the anchor parts are empty and the breaks are
        // plain newlines.
        if (getCode() == NO_PAPER_MAPPING.getCode()) {
            String helpUrl = getHelpUrl();
            boolean isTablet = CommonUtils2.isNotEmpty(helpUrl);
            String head = isTablet ? "<a href=\"" + helpUrl + "\">" : ""; 
            String line = isTablet? "<br/>" : "\n";
            String tail = isTablet? "</a>" : ""; 
            // The three values fill the translated template's arguments in this order: line break,
            // anchor start, anchor end.
            return LocalizedStrings.translateWithArgs(LocalizedStrings.noPaperMapping, line, head, tail);
        }
        else if (getCode() == PROD_INVALID_FOR_PAPER.getCode()) {
            // For code 20, the localization helper substitutes the ${mobileTws} key inside the
            // superclass message.
            return LocalizedStrings.substituteKeys(super.getMessage(), "${mobileTws}");
        }
        else {
            return super.getMessage();
        }
    }
    
    public boolean isReconnectable() {
        return reconnectable; 
    }
    
    public ApiError withLink(String path) {
        link = path;
        return this;
    }
    
    public String getLink() {
        return link;
    }
}
