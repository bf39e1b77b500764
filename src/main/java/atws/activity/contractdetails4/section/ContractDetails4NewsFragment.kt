/*
 * Hosts the contract news list web app inside a nested scroll view and asks it for more items as
 * the user nears the bottom. The URL logic uses the conid placeholder path, resolves the conid
 * from the record and adds the infinite-scroll flag. Scroll and fling listeners send one
 * bottom_reached message and then lock. The lock opens again only when the web app reports a
 * height at least MIN_HEIGHT_DELTA above the last accepted one. Because the lock starts set,
 * nothing is sent before the first such height report.
 */
package atws.activity.contractdetails4.section

import android.os.Bundle
import android.view.View
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.WebAppProcessor
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.FlingInterceptNestedScrollView
import atws.shared.web.WebRequestParams
import control.Record
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlBuilder
import utils.CommonUtils2
import app.news.web.NewsWebSubscription.SearchableNewsUrlLogic

/**
 * Contract details section showing the contract news list web app with infinite scrolling.
 */
class ContractDetails4NewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4NewsFragment.NewsFragmentSubscription>() {

    private var nestedScrollView: FlingInterceptNestedScrollView? = null

    // Set once a bottom-reached message was sent; released when the web view grows enough
    private var bottomReachedMessageLock = true

    /**
     * Last height accepted from the web app; the baseline for the growth check.
     */
    private var webViewHeight = 0

    override fun createWebDrivenWebAppProcessor(): WebAppProcessor {
        return object : WebAppProcessor(this) {
            override fun getLogName(): String = "CD4NewsWebAppProcessor"
            override fun updateUiOnWebappReady(value: Int?) {
                super.updateUiOnWebappReady(value)
                // Null becomes 0. With a baseline of 1200, a report of 1240 (+40) leaves the lock
                // set, while 1260 (+60) is accepted and unlocks; from the initial 0, any report of
                // 50 or more unlocks.
                val newWebViewHeight = CommonUtils2.toInt(value, 0)
                if (newWebViewHeight - webViewHeight >= MIN_HEIGHT_DELTA) { // react only on significant height changes
                    webViewHeight = newWebViewHeight
                    bottomReachedMessageLock = false
                }
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        nestedScrollView = view.findViewById(R.id.scroll)
        nestedScrollView?.setOnFlingListener(object : FlingInterceptNestedScrollView.OnFlingListener {
            override fun onFling(velocityY: Int) {
                // A positive fling velocity sends the message whatever the scroll position, but
                // only while unlocked.
                if (velocityY > 0) {
                    if (!bottomReachedMessageLock) {
                        bottomReachedMessageLock = true
                        subscription?.sendBottomReached()
                    }
                }
            }
        })
        nestedScrollView?.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val scrollViewHeight = v.measuredHeight
            // Bottom edge of the visible area in content coordinates.
            val bottomVisible = scrollY + scrollViewHeight
            val webViewLayoutParams = webView()?.layoutParams
            val embeddedWebViewHeight = webViewLayoutParams?.height
            if (embeddedWebViewHeight != null) {
                // Layout param heights of MATCH_PARENT or WRAP_CONTENT are negative, so the > 0
                // check limits this to an explicit pixel height.
                if (!bottomReachedMessageLock && embeddedWebViewHeight > 0) {
                    val distanceToBottom = embeddedWebViewHeight - bottomVisible
                    // Fires when less than half a viewport is left. For example, with a viewport
                    // of 800, a web view of 3000 and scrollY 1900, bottomVisible is 2700 and the
                    // distance is 300, below 400, so the message is sent.
                    if (distanceToBottom < scrollViewHeight * BOTTOM_REACHED_SCROLL_DELTA) {
                        bottomReachedMessageLock = true
                        subscription?.sendBottomReached()
                    }
                }
            }
        })
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, isFirst: Boolean): NewsFragmentSubscription {
        return NewsFragmentSubscription(key, sectionDescriptor, record, fragLogic, isFirst)
    }


    open class NewsFragmentSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record,
                                fragLogic: ContractDetails4SectionFragLogic, isCached: Boolean)
        : ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, isCached) {

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // Keeps any relative URL already in the request params and falls back to the news list
            // path only when none is set.
            val initData = rawUrlBuilder ?: WebRequestParams()
            initData.setRelUrl(initData.relUrl ?: NEWS_URL_PATH_SEGMENT)
            return NewsUrlLogic(initData)
        }

        inner class NewsUrlLogic(initData: WebRequestParams) : SearchableNewsUrlLogic(this@NewsFragmentSubscription, initData) {

            override fun getAccount() = this@NewsFragmentSubscription.account

            /**
             * Resolves the conid from the record, with the combo contract's conId when present,
             * and takes market data enablement into account.
             */
            override fun getConid() = ContractDetailsActUtils.resolveConid(this@NewsFragmentSubscription.logger, record, record.comboContract?.conId, isMktDataEnabled)

            override fun getConidInjectMethod(): RestWebAppUrlLogic.UrlParamInjectMethod = RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE

            override fun injectsSupportsLeaf(): Boolean = false

            override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                // Appends infScroll=1 to the URL built by the parent logic.
                return BaseUrlBuilder.appendParam(super.composeUrl(holder), INF_SCROLL_PARAM, "1")
            }
        }

        /**
         * Sends {"action":"bottom_reached"} to the web app; if building the JSON fails, only an
         * error is logged and nothing is sent.
         */
        fun sendBottomReached() {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("action", "bottom_reached")
                this.dispatchMessage(jsonObject)
            } catch (e: JSONException) {
                logger.err(".onBottomReached JSON compose message error ${e.message}")
            }
        }
    }

    override fun loggerName(): String {
        return "ContractDetails4NewsFragment"
    }

    companion object {
        const val NEWS_URL_PATH_SEGMENT = "contractNewsList/{conid}"

        const val INF_SCROLL_PARAM = "infScroll"

        /**
         * Fraction of the viewport height; a remaining distance below this share triggers
         * bottom_reached.
         */
        const val BOTTOM_REACHED_SCROLL_DELTA = 0.5

        /**
         * Minimum growth in the reported web app height, in the same units as the value passed to
         * updateUiOnWebappReady, that releases the bottom-reached lock.
         */
        const val MIN_HEIGHT_DELTA = 50
    }
}
