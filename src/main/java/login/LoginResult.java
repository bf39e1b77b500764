package login;

import account.AllocationDataHolder;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * What the server's login reply says: read from the reply's tags where the reply carries them;
 * the rest is set by whoever builds the result from the rest of the login exchange.
 */
public class LoginResult {
    private final String m_loginStatus;
    private final Integer m_heartbeatInterval;
    private final Integer m_heartbeatTimeout;
    private final Boolean m_reconnect;
    private final String m_serverName;
    private final String m_waterMark;
    private final String m_upgradeType;
    private final String m_upgradeMessage;
    private final String m_upgradeUrl;
    private final Integer m_readOnlyState;
    private final Integer m_snapshotRefreshTimeout;
    private final Integer m_refreshTimeout;
    private final String m_whiteLabeledId;
    private final String m_shortName;
    private final String m_name;
    private final String m_logoUrl;
    private final String m_tokenName;
    private final String m_primaryAccountCode;
    private final String m_username;
    private final String m_capabilities;
    private final String m_fullName;
    private final int m_sessionTimeoutSeconds;
    private final Long m_clientId;
    private final String m_serverId;
    private final String m_accountCode;
    private final Integer m_accountFlag;
    private AllocationDataHolder m_allocationData;
    private String m_lastSelectedAccount;
    private long m_raltaRaSuppressTime;
    private String m_secondaryUser;
    private String m_enabledFlag;
    private int m_keepAliveSeconds;
    private int m_idleTimeoutSeconds;
    private String m_registration;
    private String m_newUser;
    private String m_companyFlag;
    private String m_tradingFlag;
    private String m_homeSettings;
    private String m_sessionToken;
    private String m_tempToken;
    private String m_accountName;
    private String m_hashValue;
    private String m_browserInfo;
    private String m_sessionFlags;
    private boolean m_paperTrading;
    private String m_serverSettings;
    private String m_serverBuild;
    private String m_ssoBaseUrl;
    private final String m_allowedFeatures;
    private final String m_predefinedContracts;

    public LoginResult(MessageProxy reply) {
        FixFieldMap map = reply.getParsedMessage();
        m_loginStatus = FixTags.STATUS.readValue(map);
        m_heartbeatInterval = FixTags.HEARTBEAT_INTERVAL.readValue(map);
        m_heartbeatTimeout = FixTags.HEARTBEAT_TIMEOUT.readValue(map);
        m_reconnect = FixTags.RECONNECT.readValue(map);
        m_serverName = FixTags.SERVER_NAME.readValue(map);
        m_waterMark = FixTags.WATERMARK.readValue(map);
        m_upgradeType = FixTags.UPGRADE_TYPE.readValue(map);
        m_upgradeMessage = FixTags.UPGRADE_MESSAGE.readValue(map);
        m_upgradeUrl = FixTags.UPGRADE_URL.readValue(map);
        m_readOnlyState = FixTags.READ_ONLY_ACCESS_STATE.readValue(map);
        m_snapshotRefreshTimeout = FixTags.SNAPSHOT_REFRESH_TIMEOUT.readValue(map);
        m_refreshTimeout = FixTags.REFRESH_TIMEOUT.readValue(map);
        m_whiteLabeledId = FixTags.WHITE_LABELED_ID.readValue(map);
        m_shortName = FixTags.WHITE_LABELED_SHORT_NAME.readValue(map);
        m_name = FixTags.WHITE_LABELED_NAME.readValue(map);
        m_logoUrl = FixTags.WHITE_LABELED_IMAGE_ICON.readValue(map);
        m_tokenName = FixTags.AUTH_SESSION_TOKEN_NAME.readValue(map);
        m_primaryAccountCode = FixTags.PRIMARY_ACCOUNT.readValue(map);
        m_username = FixTags.USERNAME.readValue(map);
        m_capabilities = FixTags.CAPABILITIES.readValue(map);
        m_fullName = FixTags.FULL_NAME.readValue(map);
        m_sessionTimeoutSeconds = FixTags.SESSION_TIMEOUT.readIntValue(map);
        m_clientId = FixTags.CLIENT_ID.readValue(map);
        m_serverId = FixTags.SERVER_ID.readValue(map);
        m_accountCode = FixTags.ACCOUNT_CODE.readValue(map);
        m_accountFlag = FixTags.ACCOUNT_FLAG.readValue(map);
        m_serverBuild = FixTags.SERVER_BUILD_AND_REV.readValue(map);
        m_ssoBaseUrl = FixTags.SSO_BASE_URL.readValue(map);
        m_allowedFeatures = FixTags.ALLOWED_FEATURES.readValue(map);
        m_predefinedContracts = FixTags.PREDEFINED_CONTRACTS.readValue(map);
        // the accounts that the reply allocates
        m_allocationData = new AllocationDataHolder(reply);
    }

    /** The server's build and revision. */
    public String getServerBuild() {
        return m_serverBuild;
    }

    /** Read-only when the reply gives a non-zero read-only access state. */
    public boolean isReadOnly() {
        return m_readOnlyState != null && m_readOnlyState.intValue() != 0;
    }

    public boolean isWhiteLabeledUser() {
        return CommonUtils2.isNotEmpty(m_whiteLabeledId);
    }

    public String getLoginStatus() {
        return m_loginStatus;
    }

    public Integer getHeartbeatInterval() {
        return m_heartbeatInterval;
    }

    public Integer getHeartbeatTimeout() {
        return m_heartbeatTimeout;
    }

    public Boolean getReconnect() {
        return m_reconnect;
    }

    public String getServerName() {
        return m_serverName;
    }

    public String getWaterMark() {
        return m_waterMark;
    }

    public String getUpgradeType() {
        return m_upgradeType;
    }

    public String getUpgradeMessage() {
        return m_upgradeMessage;
    }

    public String getUpgradeUrl() {
        return m_upgradeUrl;
    }

    public Integer getSnapshotRefreshTimeout() {
        return m_snapshotRefreshTimeout;
    }

    public Integer getRefreshTimeout() {
        return m_refreshTimeout;
    }

    public String getShortName() {
        return m_shortName;
    }

    public String getName() {
        return m_name;
    }

    public String getLogoUrl() {
        return m_logoUrl;
    }

    public String getSsoBaseUrl() {
        return m_ssoBaseUrl;
    }

    public String getTokenName() {
        return m_tokenName;
    }

    public String getPrimaryAccountCode() {
        return m_primaryAccountCode;
    }

    public String getUsername() {
        return m_username;
    }

    public String getCapabilities() {
        return m_capabilities;
    }

    public String getFullName() {
        return m_fullName;
    }

    public int getSessionTimeoutSeconds() {
        return m_sessionTimeoutSeconds;
    }

    public Long getClientId() {
        return m_clientId;
    }

    public String getServerId() {
        return m_serverId;
    }

    public String getAccountCode() {
        return m_accountCode;
    }

    /** The names of the features the server grants the session (7007), or null. */
    public String getAllowedFeatures() {
        return m_allowedFeatures;
    }

    /** The user's predefined watchlists (7129, as WatchlistManager.parsePredefinedWatchlists reads them), or null. */
    public String getPredefinedContracts() {
        return m_predefinedContracts;
    }

    public Integer getAccountFlag() {
        return m_accountFlag;
    }

    public AllocationDataHolder getAllocationData() {
        return m_allocationData;
    }

    public String getLastSelectedAccount() {
        return m_lastSelectedAccount;
    }

    public long getRaltaRaSuppressTime() {
        return m_raltaRaSuppressTime;
    }

    public void setRaltaRaSuppressTime(long raltaRaSuppressTime) {
        m_raltaRaSuppressTime = raltaRaSuppressTime;
    }

    public String getSecondaryUser() {
        return m_secondaryUser;
    }

    public void setSecondaryUser(String secondaryUser) {
        m_secondaryUser = secondaryUser;
    }

    public String getEnabledFlag() {
        return m_enabledFlag;
    }

    public void setEnabledFlag(String enabledFlag) {
        m_enabledFlag = enabledFlag;
    }

    public int getKeepAliveSeconds() {
        return m_keepAliveSeconds;
    }

    public int getIdleTimeoutSeconds() {
        return m_idleTimeoutSeconds;
    }

    public String getRegistration() {
        return m_registration;
    }

    public void setRegistration(String registration) {
        m_registration = registration;
    }

    public String getNewUser() {
        return m_newUser;
    }

    public void setNewUser(String newUser) {
        m_newUser = newUser;
    }

    public String getCompanyFlag() {
        return m_companyFlag;
    }

    public void setCompanyFlag(String companyFlag) {
        m_companyFlag = companyFlag;
    }

    public String getTradingFlag() {
        return m_tradingFlag;
    }

    public void setTradingFlag(String tradingFlag) {
        m_tradingFlag = tradingFlag;
    }

    public String getHomeSettings() {
        return m_homeSettings;
    }

    public void setHomeSettings(String homeSettings) {
        m_homeSettings = homeSettings;
    }

    public String getSessionToken() {
        return m_sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        m_sessionToken = sessionToken;
    }

    public String getTempToken() {
        return m_tempToken;
    }

    public void setTempToken(String tempToken) {
        m_tempToken = tempToken;
    }

    public String getAccountName() {
        return m_accountName;
    }

    public void setAccountName(String accountName) {
        m_accountName = accountName;
    }

    public String getHashValue() {
        return m_hashValue;
    }

    public void setHashValue(String hashValue) {
        m_hashValue = hashValue;
    }

    public String getBrowserInfo() {
        return m_browserInfo;
    }

    public void setBrowserInfo(String browserInfo) {
        m_browserInfo = browserInfo;
    }

    public String getSessionFlags() {
        return m_sessionFlags;
    }

    public void setSessionFlags(String sessionFlags) {
        m_sessionFlags = sessionFlags;
    }

    public boolean getPaperTrading() {
        return m_paperTrading;
    }

    public void setPaperTrading(boolean paperTrading) {
        m_paperTrading = paperTrading;
    }

    public String getServerSettings() {
        return m_serverSettings;
    }

    public void setServerSettings(String serverSettings) {
        m_serverSettings = serverSettings;
    }
}
