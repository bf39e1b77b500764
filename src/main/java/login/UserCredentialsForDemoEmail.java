/*
 * Holds demo-style login credentials: the constructor stores username, password and account id in
 * LoginCredentials.protect form, and the getters return LoginCredentials.reveal of them. equals
 * compares the revealed values. The login type chooses between demo and no-client login and can be
 * restored from its short code.
 */
package login;

import utils.CommonUtils2;

/**
 * Demo or No-Client Login parameters
 */
public class UserCredentialsForDemoEmail {

    /**
     * The public fields hold the protected form; read plain values through the getters.
     */
    public final String username;
    public final String password;
    public final String accountId;
    /**
     * The only mutable state; it is a Boolean, so it can also be null.
     */
    public Boolean savedFlag;
    public final UserEmailLoginType loginType;

    public UserCredentialsForDemoEmail(String username, String password, String accountId, Boolean saved) {
        this(username, password, accountId, saved, UserEmailLoginType.DemoEmailLogin);
    }

    public UserCredentialsForDemoEmail(String username, String password, String accountId, Boolean saved, UserEmailLoginType loginType) {
        this.username = LoginCredentials.protect(username);
        this.password = LoginCredentials.protect(password);
        this.accountId = LoginCredentials.protect(accountId);
        this.savedFlag = saved;
        this.loginType = loginType;
    }

    public String getUsername() {
        return LoginCredentials.reveal(username);
    }

    public Boolean getSavedFlag() {
        return savedFlag;
    }

    public void setSavedFlag(Boolean saved) {
        savedFlag = saved;
    }

    public String getPassword() {
        return LoginCredentials.reveal(password);
    }

    public String getAccountId() {
        return LoginCredentials.reveal(accountId);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null, before the identity check runs.
        if ( !(o instanceof UserCredentialsForDemoEmail) )
            return false;

        if (o == this)
            return true;

        // Username matches ignoring case and password exactly; savedFlag is ignored too, so two
        // objects differing only in it are equal.
        UserCredentialsForDemoEmail u_c_fde = (UserCredentialsForDemoEmail) o;
        // the account id is not part of the comparison
        return CommonUtils2.equalsIgnoreCaseNullable(this.getUsername(), u_c_fde.getUsername()) &&
                CommonUtils2.equalStrings(this.getPassword(), u_c_fde.getPassword()) &&
                CommonUtils2.equalObjects(this.loginType, u_c_fde.loginType);
    }

    public UserEmailLoginType getLoginType() {
        return loginType;
    }

    @Override
    public String toString() {
        // Outside debug mode the protected field values are printed instead of the plain ones. The
        // type prints through its overridden toString, e.g. "Demo Login->...".
        boolean debug = com.connection.auth2.AlertController.isDebugEnabled();
        return new StringBuilder(this.loginType.toString()).append("->").append(debug ? getUsername() : username).append("; pwd=").append(debug ? getPassword() : password).toString();
    }

    public static enum UserEmailLoginType {
        DemoEmailLogin("de") {
            public String toString() {
                return "Demo Login";
            }
        },
        @Deprecated NonClientLogin("noc")  {
            public String toString() {
                return "No-Client Login";
            }
        };
        private final String code;

        UserEmailLoginType(String code) {
            this.code = code;
        }

        public String code() {
            return this.code;
        }

        /**
         * An unknown code falls back rather than failing: "noc" gives NonClientLogin, while "xyz"
         * gives DemoEmailLogin.
         */
        public static UserEmailLoginType findByCode(String code) {
            for (UserEmailLoginType p : values()) {
                if(CommonUtils2.equalStrings(p.code(), code)) {
                    return p;
                }
            }

            return UserEmailLoginType.DemoEmailLogin;
        }
    }

}
