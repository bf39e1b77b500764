/*
 * Runs a three-step login that ends in a Diffie-Hellman session token. requestAuthorization posts
 * the provider and client metadata, and AuthorizationHandler keeps the returned providerName and
 * passes the authorization URL and id to AuthCallback. The caller must then call requestUserinfo
 * with the authorization code. UserinfoHandler builds DH values from the server's parameters and
 * posts them to the sessions path. SessionsHandler turns the stored shared-secret hash K into the
 * encrypted session token. The instance fields telemetry, providerName and dhExchange carry state
 * between these steps, so the calls only work in this order.
 */
package atws.shared.auth.token

import android.os.Build
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.MiscUrlStorage
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.BaseUIUtil
import com.connection.auth2.AlertController
import com.connection.auth2.ByteArrayUtils
import com.connection.auth2.XYZSessionToken
import control.LoginTelemetryDataHolder
import lorvavia.core.CryptoUtils2
import app.http.HttpRequestTask
import app.http.HttpRequester
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.SecureRandom
import login.LoginCredentials
import app.navigation.AppPlatformHolder
import org.json.JSONObject
import common.StringHelper
import utils.AppConfig
import utils.AppSession
import utils.Callback
import utils.CommonUtils2
import utils.ErrorReporter
import utils.Logger
import utils.StringUtils

/**
 * HTTP API to get Session Token for Api calls.
 * Using OAuth 2.0 Authorization/Authentication and DH for Session creation
 */
class OauthDhRestAPI(
    private val sso: Boolean,
    private val callback: AuthCallback
) {
    /**
     * Assigned by UserinfoHandler and read by SessionsHandler for K; when it is null, the sessions
     * response is reported as an internal error.
     */
    private var dhExchange: DhExchangeParams? = null
    /**
     * Created by requestAuthorization; until then, failures skip telemetry reporting.
     */
    private var telemetry: LoginTelemetryDataHolder? = null
    /**
     * Null until the authorization response arrives; any non-empty value then overrides the
     * environment-based provider in resolveProvider.
     */
    private var providerName: String? = null
    /**
     * Each handler is built once per instance and reused for every request of its type;
     * userinfoHandler also carries the authorization id from requestUserinfo to its response.
     */
    private val authHandler = AuthorizationHandler(RequestType.Authentication, callback)
    private val userinfoHandler = UserinfoHandler(RequestType.Userinfo, callback)
    private val sessionsHandler = SessionsHandler(RequestType.Sessions, callback)

    private fun sendRequest(type: RequestType, jsonBody: JSONObject?, responseCallback: Callback<ByteArray>) {
        // Content-Length is the byte count of the serialized JSON, so it matches the body string
        // passed to RestRequest.
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "Mozilla/5.0",
            "Content-Length" to jsonBody?.toString()?.toByteArray()?.size.toString()
        )
        // Registers the user name as a login token and logs the body, masking the name unless
        // debug is enabled.
        jsonBody?.also {
            val user = it.optString("userName")
            BaseUIUtil.addLoginToken(user)
            val body = if (AlertController.isDebugEnabled()) it.toString() else it.toString().replace(user, BaseUIUtil.maskSensitiveData(user))
            log.log("${type.path}->req:$body", true)
        }
        // All three requests go through the shared HttpRequester, and the handler passed in
        // receives the raw response bytes.
        val requester = HttpRequester.getInstance()
        requester.submit(
            RestRequest(requester, "$baseUrl${type.path}", jsonBody?.toString(), headers),
            responseCallback
        )
    }

    private fun isProdEnvironment(): Boolean {
        // The comparison ignores case, so "Partner-Prod" also counts as production.
        return CommonUtils2.equalsIgnoreCaseNullable(TwsPersistentSettings.instance.getPartnerEnvironment(), "partner-prod")
    }

    /**
     * Example: with no stored providerName, sso true and a non-prod environment, the result is
     * "partner-qa-sso". After the authorization response, its providerName wins if it is
     * non-empty.
     */
    private fun resolveProvider(): String {
        return providerName.takeIf { StringHelper.isNotEmpty(it) } ?: if (isProdEnvironment()) {
            if (sso) "partner-prod-sso" else "partner-prod"
        } else {
            if (sso) "partner-qa-sso" else "partner-qa"
        }
    }

    /**
     * Only SSO logins send a redirect URI.
     */
    private fun getRedirectUri(): String? = if (sso) "partnerapp://entertk/" else null

    /**
     * Does nothing before requestAuthorization; otherwise it reports the outcome tagged with the
     * current provider and base URL.
     */
    private fun reportTelemetryResult(result: Boolean) {
        telemetry?.also {
            AppSession.getPrimaryAccount().reportAuthResult(it.withProvider(resolveProvider()), result, baseUrl)
        }
    }

    fun requestAuthorization() {
        // A fresh telemetry holder per attempt, so results from a previous attempt are not reused.
        telemetry = AppSession.getPrimaryAccount().createTelemetryHolder()

        sendRequest(
            RequestType.Authentication,
            jsonBody = JSONObject().put("providerName", resolveProvider()).apply {
                getRedirectUri()?.also { put("redirectUri", it) }
                put("clientMetadata", JSONObject().apply {
                    put("deviceInfo", AppConfig.getInstance().deviceInfo)
                    put("appVersion", AppConfig.getInstance().appVersion)
                    put("os", AppConfig.getInstance().os)
                    put("hardware", "${CommonUtils2.nullToEmpty(Build.BRAND)},${CommonUtils2.nullToEmpty(Build.MODEL)}")
                })
                put("platform", "aos")
            },
            authHandler
        )
    }

    private fun sendSessionRequest(user: String, params: DhExchangeParams, authId: String?) {
        // Stores the user's credentials on the primary account before the request is sent.
        AppSession.getPrimaryAccount().setLoginCredentials(LoginCredentials.of(user))
        // B and CR go out as lowercase hex without leading zeros; if authId is null, org.json
        // drops the key.
        sendRequest(
            RequestType.Sessions,
            jsonBody = JSONObject()
                .put("userName", user)
                .put("B", params.B.toString(16))
                .put("CR", params.challengeResponse.toString(16))
                .put("authorizationId", authId),
            sessionsHandler
        )
    }

    fun requestUserinfo(authorizationCode: String, authorizationId: String) {
        // Saved on the handler so the later sessions request can include the same authorization
        // id.
        userinfoHandler.authorizationId = authorizationId
        sendRequest(
            RequestType.Userinfo,
            jsonBody = JSONObject()
                .put("authorizationCode", authorizationCode)
                .put("providerName", resolveProvider())
                .put("authorizationId", authorizationId),
            userinfoHandler
        )
    }

    abstract inner class AbstractResponseHandler(val requestType: RequestType, val callback: AuthCallback) : Callback<ByteArray> {

        /**
         * Common failure path for all three requests: it logs, notifies the callback, and reports
         * a failed telemetry result when telemetry exists.
         */
        override fun onError(reason: String) {
            val errorReason = "${requestType.path}->failed:$reason"
            log.err(errorReason)
            callback.onError(errorReason)
            telemetry?.also {
                it.setErrorMessage(errorReason)
                reportTelemetryResult(false)
            }
            // The alert below appears only in debug builds, and only when the reason mentions
            // cleartext HTTP.
            if (!AppConfig.getInstance().isDebugBuild || !reason.contains("Cleartext HTTP traffic")) return

            // Waits 1000 ms and then shows the alert only if an activity is current.
            BaseTwsPlatform.postDelayed({
                AppPlatformHolder.getCurrentActivity()?.also {
                    BaseUIUtil.createAlertBuilder(it)
                        .setTitle("OAuth 2.0 & DH env issue")
                        .setMessage("Simple HTTP traffic is restricted.\n" +
                                "To open it go to \"android/AndroidManifest.xml\" and set android:usesCleartextTraffic=\"true\"")
                        .setPositiveButton("OK", null)
                        .create()
                        .show()
                }
            }, 1000)
        }
    }

    /**
     * AUTHORIZATION : Get authorization id and URL to be used with the Userinfo request
     */
    inner class AuthorizationHandler(requestType: RequestType, callback: AuthCallback) : AbstractResponseHandler(requestType, callback) {

        override fun onSuccess(result: ByteArray) {
            // The callback hears that the request finished before the response is parsed.
            callback.onRequestDone(requestType)

            val json = JSONObject(String(result))
            if (log.extLogEnabled()) {
                log.log("Authorization->done:$json", true)
            }

            var authId = json.optString("authorizationId")
            val authUrl = json.optString("authorizationUrl")

            // Overwritten on every response; an empty value makes resolveProvider fall back to the
            // environment default.
            providerName = json.optString("providerName")

            // Stored before validation, so an empty id is stored too.
            AppSession.getPrimaryAccount().setAuthorizationId(authId)

            if (StringHelper.isNotEmpty(authId) && StringHelper.isNotEmpty(authUrl))  {
                // The simulation reverses only the id passed to the callback, so it no longer
                // matches the id stored on the account.
                if (ErrorReporter.isDebugEnabled() && TwsPersistentSettings.instance.isDhAuthFailSimulation()) {
                    log.warning("Simulated AUTH ID corruption")
                    authId = authId.reversed()
                }
                callback.onAuthorizationReady(authUrl, authId)
            } else {
                callback.onError("Authorization-> authorizationId is missing")
                log.err("Authorization-> authorizationId is missing")
            }
        }
    }

    /**
     * USERINFO : to extract DH Seed for Session creation
     */
    inner class UserinfoHandler(requestType: RequestType, callback: AuthCallback) : AbstractResponseHandler(requestType, callback){
        var authorizationId: String? = null

        override fun onSuccess(result: ByteArray) {
            callback.onRequestDone(requestType)

            val resultJson = JSONObject(String(result))
            // The user name is needed both for masking the log and for the sessions request.
            val user = resultJson.getJSONObject("userInfo").optString("userName")

            resultJson.toString().also {
                log.log("Userinfo->done:${if (AlertController.isDebugEnabled()) it else it.replace(user, BaseUIUtil.maskSensitiveData(user))}", true)
            }

            val dhParameters = resultJson.getJSONObject("dhInitParameters")

            // Builds a new random DH exchange from the server's p, g, A, c and algorithm.
            val dhParams = DhUtils.generateDhExchange(dhParameters)
            sendSessionRequest(user, dhParams, authorizationId)
            dhExchange = dhParams
        }
    }

    /**
     * SESSIONS : to create actual Session Token for API calls
     */
    inner class SessionsHandler(requestType: RequestType, callback: AuthCallback) : AbstractResponseHandler(requestType, callback) {

        override fun onSuccess(result: ByteArray) {
            callback.onRequestDone(requestType)

            val jsonResponse = JSONObject(String(result))

            dhExchange?.also {
                // The session token is K in hex; only K and the user name leave this method, both
                // encrypted with StringUtils.encryptWithMac.
                val sessionTokenValue = it.K.toString(16)
                val user = jsonResponse.optString("userName")

                callback.onSessionCreated(StringUtils.encryptWithMac(sessionTokenValue), StringUtils.encryptWithMac(user))

                // A masked form of the token for logging; if masking throws, the exception is
                // logged and an empty string is logged instead.
                val valueToLog = try {
                    XYZSessionToken.maskToken(BigInteger(sessionTokenValue, 16))
                } catch (e: Exception) {
                    CommonUtils2.logException(e)
                    ""
                }

                if (log.extLogEnabled()) {
                    log.log("Sessions->done:${ if (AlertController.isDebugEnabled()) jsonResponse.toString() else jsonResponse.toString().replace(user, BaseUIUtil.maskSensitiveData(user)) }", true)
                }
                log.log("succeeded: ${BaseUIUtil.maskSensitiveData(user)} & $valueToLog", true)
                // Success is reported to telemetry only after the callback has the token.
                reportTelemetryResult(true)
            } ?: run {
                callback.onError("Sessions->done: internal error, NO response found")
            }
        }
    }

    private class RestRequest(requester: HttpRequester, url: String, body: String?, headers: Map<String, String>) : HttpRequestTask(requester, url, body, headers, null) {

        override fun getLoggerName(): String {
            return "OauthDhRestAPI.anonymous"
        }

        override fun isSuccessCode(code: Int): Boolean {
            // Session creation can answer 201 Created, so it counts as success along with the base
            // success codes.
            return super.isSuccessCode(code) || code == HttpURLConnection.HTTP_CREATED /*201*/
        }
    }

    /**
     * B is the public value sent to the server, K is the hashed shared secret kept on the client,
     * and challengeResponse proves knowledge of K.
     */
    class DhExchangeParams(val B: BigInteger, val K: BigInteger, val challengeResponse: BigInteger)

    interface AuthCallback {
        fun onError(reason: String)
        fun onSessionCreated(token: String?, userName: String?)
        fun onRequestDone(requestType: RequestType)
        fun onAuthorizationReady(authUrl: String,  authId: String)
    }

    class DhUtils {
        companion object {
            /**
             * BigInteger.toByteArray can add a sign byte, so leading zeros are stripped from c and
             * K before both are hashed together with algo.
             */
            fun computeChallengeHash(challenge: BigInteger, K: BigInteger, algo: String): BigInteger {
                return CryptoUtils2.hashToBigInteger(
                    algo,
                    arrayOf(ByteArrayUtils.stripLeadingZeros(challenge.toByteArray()), ByteArrayUtils.stripLeadingZeros(K.toByteArray()))
                )
            }

            /**
             * The shared secret is A^b mod p; its minimal bytes are digested and the digest is
             * read as a positive number.
             */
            fun computeSharedSecretHash(A: BigInteger, b: BigInteger, p: BigInteger, algo: String): BigInteger {
                val sharedSecret = A.modPow(b, p)
                val digest = MessageDigest.getInstance(algo)
                digest.update(ByteArrayUtils.stripLeadingZeros(sharedSecret.toByteArray()))
                return BigInteger(1, digest.digest())
            }

            /**
             * Example with small numbers: p=23, g=5, b=6 gives B=5^6 mod 23=8. With A=19, the
             * shared secret is 19^6 mod 23=2, and K is the hash of that value.
             */
            fun generateDhExchange(dhInitParameters: JSONObject): DhExchangeParams {
                val algorithm = dhInitParameters.optString("alg")
                val seedHex = dhInitParameters.optString("p")
                val generatorHex = dhInitParameters.optString("g")
                val prevHex = dhInitParameters.optString("A")
                val challengeHex = dhInitParameters.optString("c")

                val p = BigInteger(seedHex, 16)
                val g = BigInteger(generatorHex, 16)
                val a = BigInteger(prevHex, 16)
                val c = BigInteger(challengeHex, 16)
                val random = SecureRandom()
                // The private exponent is chosen uniformly from [0, 2^256) and never leaves this
                // method except through B and K.
                val b = BigInteger(256, random)
                val bValue = g.modPow(b, p)
                val kValue: BigInteger = computeSharedSecretHash(a, b, p, algorithm)
                val challengeResponse: BigInteger = computeChallengeHash(c, kValue, algorithm)
                return DhExchangeParams(bValue, kValue, challengeResponse)
            }
        }
    }

    /**
     * Each path is appended to baseUrl when a request is sent.
     */
    enum class RequestType(val path: String) {
        Providers("/providers"),
        Authentication("/authorizations"),
        Userinfo("/userinfo"),
        Sessions("/dh/sessions")
    }

    companion object {
        private val log = Logger("OauthDhRestAPI.")

        /**
         * Recomputed on every access. Off the public network it uses the development URL;
         * otherwise it uses the stored auth server URL if non-empty, else the default.
         */
        private val baseUrl: String
            get() = when {
                !TwsPersistentSettings.instance.isPublicNetwork -> "http://auth-dev.example:19192/auth.core/api/v1"
                else -> MiscUrlStorage.getAuthServerUrl().takeIf {
                    it != null && StringHelper.isNotEmpty(it)
                } ?: "https://api.trading.example/auth.web/api/v1"
            }
    }
}
