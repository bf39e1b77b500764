/*
 * Describes how a hosted web app is served. Each constant answers whether it talks through the
 * iServer channel, needs an SSO token, supports an account chooser, needs JS injection, shows an
 * on-ready message and hides its container until the web app loads. Every constant overrides the
 * three abstract flags, while the other three default to false and are overridden only where a
 * constant turns them on.
 */
package melneno;

public enum WebAppType {

    /**
     * iServer channel with no SSO token, account chooser or injection; every optional flag keeps
     * its false default.
     */
    IServer {
        @Override
        public boolean iServerInteraction() {
            return true;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }
    },
    /**
     * Differs from IServer only in supporting the account chooser.
     */
    IServer_AccountSupport {
        @Override
        public boolean iServerInteraction() {
            return true;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return true;
        }
    },
    /**
     * iServer with an SSO token and JS injection, but no account chooser.
     */
    IServer_SSO_JSI {
        @Override
        public boolean iServerInteraction() {
            return true;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean needJSInjections() {
            return true;
        }
    },
    /**
     * iServer with SSO and account chooser; needJSInjections stays false, unlike the _JSI variant
     * below.
     */
    IServer_AccountSupport_SSO {
        @Override
        public boolean iServerInteraction() {
            return true;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return true;
        }
    },
    /**
     * Only constant that returns true for all four of iServerInteraction, needSSOToken,
     * supportAccountChooser and needJSInjections.
     */
    IServer_AccountSupport_SSO_JSI {
        @Override
        public boolean iServerInteraction() {
            return true;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return true;
        }

        @Override
        public boolean needJSInjections() {
            return true;
        }
    },
    /**
     * REST-only type on which every flag, abstract or default, is false.
     */
    RestApi {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }
    },

    /**
     * Only constant whose showOnReadyMessage is true; it also hides the container before the web
     * app loads.
     */
    RestApi_READYMSG {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean showOnReadyMessage() {
            return true;
        }

        @Override
        public boolean hideContainerBeforeWebappLoaded() {
            return true;
        }
    },

    /**
     * Hides the container before load but needs no SSO token and shows no on-ready message.
     */
    RestApi_HideContainer {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean hideContainerBeforeWebappLoaded() {
            return true;
        }
    },

    /**
     * REST with an SSO token and nothing else enabled.
     */
    RestApi_SSO {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }
    },

    /**
     * REST with an SSO token and JS injection.
     */
    RestApi_SSO_JSI {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean needJSInjections() {
            return true;
        }
    },

    /**
     * REST with an SSO token and the container hidden until load.
     */
    RestApi_SSO_HideContainer {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return true;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean hideContainerBeforeWebappLoaded() {
            return true;
        }
    },

    /**
     * REST with JS injection but without an SSO token.
     */
    RestApi_JSI {
        @Override
        public boolean iServerInteraction() {
            return false;
        }

        @Override
        public boolean needSSOToken() {
            return false;
        }

        @Override
        public boolean supportAccountChooser() {
            return false;
        }

        @Override
        public boolean needJSInjections() {
            return true;
        }
    };

    /**
     * Every constant must override this, or the enum fails to compile; true only for the five
     * IServer constants.
     */
    public abstract boolean iServerInteraction();

    public abstract boolean needSSOToken();

    public abstract boolean supportAccountChooser();

    /**
     * Overridden to true by IServer_SSO_JSI, IServer_AccountSupport_SSO_JSI, RestApi_SSO_JSI and
     * RestApi_JSI.
     */
    public boolean needJSInjections() {
        return false;
    }

    /**
     * Overridden to true only by RestApi_READYMSG.
     */
    public boolean showOnReadyMessage() {
        return false;
    }

    /**
     * Overridden to true by RestApi_READYMSG, RestApi_HideContainer and RestApi_SSO_HideContainer.
     */
    public boolean hideContainerBeforeWebappLoaded() {
        return false;
    }
}
