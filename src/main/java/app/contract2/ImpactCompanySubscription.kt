/*
 * Keeps the company and industry lists behind an impact quote search screen and pushes them to
 * whichever quote list fragment is bound. Popular companies come from an EtRequestV message parsed
 * by ContractsParser. Searched companies come from a REST request whose base URL is looked up in
 * the links manager and which is passed to the SSO parameter manager. Industries come from
 * Control's industry request. Search replies are posted to the platform thread and delivered only
 * if their captured query still equals currentQuery, and a popular-list reply is dropped once a
 * query is set; onFragmentBound replays cached data to a newly bound fragment.
 */
package app.contract2

import android.content.Context
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityDelegate
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.TwsApp
import atws.impact.quotes.ImpactQuotesPredefinedFragment.LoadMoreCallback
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import app.contract3.EtRequestV
import app.contract3.JsonCallbackAdapter.JsonListener
import app.links.Link
import app.links.LinksListener
import app.message.MessageProxy
import utils.StringUtils
import control.Control
import control.LinksManager
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.Callback
import utils.CommonUtils2
import org.json.JSONArray
import org.json.JSONObject

/**
 * fetchIndustries turns the industry request in onSubscribe on or off; source is passed to
 * RecentSearchHelper.getInstance together with the application context.
 */
class ImpactCompanySubscription(
    key: BaseSubscription.SubscriptionKey,
    private val fetchIndustries: Boolean,
    private val source: String?
) : BaseSubscription<BaseActivity<*>>(key) {

    /**
     * JSON field names read from the industry and company replies; optString and optInt give an
     * empty string or 0 for a missing field, so absent fields do not throw.
     */
    private val industriesKey = "industries"
    private val idKey = "id"
    private val nameKey = "name"
    private val iconKey = "icon"
    private val companiesKey = "companies"
    private val conidKey = "conid"
    private val symbolKey = "symbol"
    private val industryKey = "industry"
    private val companyNameKey = "company_name"
    private val analystRatingKey = "analyst_rating"
    private val noSettingsKey = "no_settings"
    /**
     * Filled by the industry reply and replayed to each newly bound fragment; nothing in this
     * class clears it.
     */
    private val industries = ArrayList<IndustryAdapter.Industry>()
    /**
     * A single list handed straight to the fragment callbacks; it holds popular companies, recent
     * searches or search results depending on which loader last filled it, and every loader clears
     * or appends to this same instance.
     */
    private val companies = ArrayList<Record>()
    /**
     * True from construction and while a search request is in flight; callbacks set it false
     * before posting, and while it is true requestCompanies and loadTopCompanies do not redeliver
     * the cached list.
     */
    var dirty = true
    /**
     * Null means the popular list is current; otherwise it is the active search, compared with
     * each reply's captured query.
     */
    var currentQuery: String? = null
    var hasMoreResults = false
    /**
     * Only cleared in this class; when true, loadTopCompanies restarts the search even for an
     * unchanged query.
     */
    var requestPending = false
    private val searchDb: RecentSearchHelper =
        RecentSearchHelper.getInstance(TwsApp.getInstance().applicationContext, source)

    /**
     * Each read reads the saved symbols, runs cleanup and closes the helper, then maps each
     * conidEx to a Record and drops invalid ones, so every access repeats the database work.
     */
    val fetchSearchedRecords: List<Record>
        get() {
            val res = searchDb.readSymbols()
            searchDb.cleanup()
            searchDb.close()
            val control = Control.getInstance()
            val records = ArrayList<Record>()
            for (item in res) {
                val rec = control.getRecordByConidEx(item.conidEx)
                if (!rec.isInvalid()) {
                    records.add(rec)
                }
            }
            return records
        }

    fun refreshCompanies(): List<Record> {
        val fetchSearchedRecords = fetchSearchedRecords
        // Recent searches replace the list only while no query is active; with a query or no saved
        // searches the list is returned unchanged.
        if (currentQuery == null && fetchSearchedRecords.isNotEmpty()) {
            companies.clear()
            companies.addAll(fetchSearchedRecords)
        }
        return companies
    }

    /**
     * Loads the next page for the active query: the request starts at companies.size, so with 20
     * records held the server is asked from offset 20 and the results are appended. For another
     * query it only redelivers the cached list when no request is in flight, and otherwise does
     * nothing.
     */
    fun requestCompanies(ctx: Context, query: String?, callback: LoadMoreCallback) {
        if (query == currentQuery) {
            dirty = true
            requestRestApi(ctx, companies.size, object : SearchRequestCallback(query) {
                override fun onError(errmsg: String?) {
                    // On error the unchanged list is still delivered, provided the query has not
                    // changed meanwhile.
                    dirty = false
                    BaseTwsPlatform.post {
                        if (currentQuery == queryString) {
                            callback.onRecordsLoaded(companies)
                        }
                    }
                }

                override fun onSuccess(res: String?) {
                    dirty = false
                    BaseTwsPlatform.post {
                        if (currentQuery == queryString) {
                            // JSONObject(res) throws on a null or malformed body; parsed companies
                            // are appended to the pages already held.
                            val json = JSONObject(res)
                            val companies = json.optJSONArray(companiesKey)
                            if (companies != null) {
                                parseCompanies(companies)
                            }
                            callback.onRecordsLoaded(this@ImpactCompanySubscription.companies)
                        }
                    }
                }
            })
        } else if (!dirty) {
            callback.onRecordsLoaded(companies)
        }
    }

    /**
     * Appends without clearing, so callers choose between replacing and paging. A missing conid
     * reads as 0 and is looked up as "0", other missing fields become empty strings on the record,
     * and null entries are skipped.
     */
    private fun parseCompanies(companies: JSONArray) {
        for (i in 0 until companies.length()) {
            val obj = companies.optJSONObject(i)
            var conid: Record? = null
            if (obj != null) {
                conid = Control.getInstance()
                    .getRecordByConidEx(obj.optInt(conidKey).toString())
                conid.setSymbol(obj.optString(symbolKey))
                conid.setIndustry(obj.optString(industryKey))
                conid.setCompanyName(obj.optString(companyNameKey))
                conid.setAnalystRating(obj.optString(analystRatingKey))
                this.companies.add(conid)
            }
        }
    }

    /**
     * Uses the first rest_api link's resolved URL as base; an empty list, a missing key or a
     * lookup error all continue with a null base URL rather than failing.
     */
    private fun requestRestApi(ctx: Context, from: Int, callback: SearchRequestCallback) {
        LinksManager.getInstance().requestLinks("rest_api", object : LinksListener {
            override fun onLinks(links: Map<String, List<Link?>?>?) {
                val rest = links?.get("rest_api")
                val link = if (CommonUtils2.isNotEmpty(rest)) rest?.get(0)?.resolvedUrl else null
                launchSsoRequest(ctx, from, callback, link)
            }

            override fun report(errmsg: String?) {
                launchSsoRequest(ctx, from, callback, null)
            }

        })
    }

    /**
     * Picks the request type from the query text, a null query being compared as an empty string,
     * and passes the request to the SSO parameter manager along with the account code and the
     * starting offset.
     */
    private fun launchSsoRequest(
        ctx: Context,
        from: Int,
        callback: SearchRequestCallback,
        baseUrl: String?
    ) {
        val query: String = StringUtils.nullToEmpty(callback.queryString)
        val contractText = TopImpactCompaniesSwapRequest.swapMarker()
        val accountCode = Control.getInstance().account?.accountCode

        // Queries containing the swap marker go through the swap request
        val request = if (query.contains(contractText)) {
            TopImpactCompaniesSwapRequest(accountCode, baseUrl, callback, from)
        } else {
            TopImpactCompaniesRequest(accountCode, baseUrl, callback, from)
        }
        RestWebAppSsoParamsMgr.requestSsoParams(
            ctx,
            RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            request
        )
    }

    /**
     * Carries the query a request was made for, so callbacks can compare it with currentQuery once
     * they run on the platform thread.
     */
    abstract class SearchRequestCallback(val queryString: String?) : Callback<String?>

    /**
     * No per-activity state is held, so activity binding and unbinding do nothing.
     */
    override fun onActivityBound(activity: BaseActivity<*>?) {
    }

    override fun onActivityUnbound(activity: BaseActivity<*>?) {
    }

    /**
     * Null when no fragment is bound or it is another type; replies arriving then are dropped, and
     * onFragmentBound later replays industries and the popular list.
     */
    val quoteFragment: BaseQuoteListContainerFragment?
        get() {
            val fragment: BaseActivityDelegate<*>? = getFragment()
            return if (fragment is BaseQuoteListContainerFragment) {
                fragment
            } else null
        }

    /**
     * Requests industries only while the list is empty and fetchIndustries is set. The listener
     * fills the list and calls the fragment directly, without posting to the platform thread.
     */
    override fun onSubscribe() {
        if (industries.isEmpty() && fetchIndustries) {
            val request = Control.getInstance()
            request.requestIndustries(object : JsonListener {
                override fun onMessage(msgObject: JSONObject?, responseDownloadMachine: MessageProxy?) {
                    val array = msgObject?.optJSONArray(industriesKey)
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            val industryJson = array.optJSONObject(i)
                            if (industryJson != null) {
                                industries.add(
                                    IndustryAdapter.Industry(
                                        industryJson.optString(idKey),
                                        industryJson.optString(nameKey),
                                        industryJson.optString(iconKey)
                                    )
                                )
                            }
                        }
                    }
                    // The fragment is notified even when the array is missing, receiving the
                    // possibly empty list.
                    val f = quoteFragment
                    f?.industriesReceived(industries, currentQuery)
                }

                override fun onError(msg: String?) {
                    val f = quoteFragment
                    f?.industriesError()
                }

            })
        }
    }

    /**
     * The bound fragment must be a BaseQuoteListContainerFragment or the cast throws. Popular
     * companies are replayed only with no active query and an empty recent-search store, and that
     * check reads the store on every bind.
     */
    override fun onFragmentBound(fragment: BaseActivityDelegate<*>) {
        super.onFragmentBound(fragment)
        val q = fragment as BaseQuoteListContainerFragment
        if (industries.isNotEmpty()) {
            q.industriesReceived(industries, currentQuery)
        }
        if (currentQuery == null &&
            fetchSearchedRecords.isEmpty() && companies.isNotEmpty()
        ) {
            q.popularImpactCompaniesReceived(companies, currentQuery)
        }
    }

    override fun onUnsubscribe() {}

    /**
     * Clearing first defeats the cache check in loadPopularCompanies, so a new request is always
     * sent.
     */
    fun reloadPopularCompanies() {
        companies.clear()
        loadPopularCompanies()
    }

    fun loadPopularCompanies() {
        // Only populate if we don't already have data
        if (currentQuery == null && companies.isNotEmpty()) {
            val fragment = quoteFragment
            fragment?.popularImpactCompaniesReceived(companies, currentQuery)
            return
        }
        companies.clear()
        // With currentQuery null, any search reply still in flight fails its query check and is
        // discarded.
        currentQuery = null

        val et = EtRequestV.create()

        val request = Control.getInstance()
        request.sendMessage(et, ContractsParser(object : ContractsParser.ContractsListener {

            // Each instrument becomes a Record whose contract details take the symbol as
            // underlying, the description, and secType as industry name.
            override fun onContractsLoaded(contracts: ArrayList<MostActiveOptionsSubscription.Instrument>) {
                BaseTwsPlatform.post {
                    // A search started after this request wins: the popular reply is ignored once
                    // currentQuery is set.
                    if (currentQuery != null) return@post
                    companies.clear()
                    for (i in contracts) {
                        val record = Control.getInstance()
                            .getRecordByConidEx(i.conidEx)
                        val details = record.getOrCreateContractDetails()
                        details.setUnderlying(i.symbol)
                        details.setDescription(i.description)
                        details.setIndustryName(i.secType)
                        companies.add(record)
                    }

                    val fragment = quoteFragment
                    fragment?.popularImpactCompaniesReceived(companies, currentQuery)
                }
            }

            override fun onContractsError(error: String?) {
                // Unlike the load path, the error is reported without checking currentQuery.
                dirty = false
                BaseTwsPlatform.post {
                    val fragment = quoteFragment
                    fragment?.popularImpactCompaniesError(currentQuery)
                }
            }
        }))
    }

    /**
     * An unchanged query with no pending request returns early, delivering the list only when no
     * reply is outstanding. Any other call resets the list and both flags and requests from offset
     * 0.
     */
    fun loadTopCompanies(ctx: Context, query: String?) {
        if (query == currentQuery && !requestPending) {
            if (!dirty) {
                val fragment = quoteFragment
                fragment?.topImpactCompaniesReceived(companies, hasMoreResults)
            }
            return
        }
        currentQuery = query
        companies.clear()
        hasMoreResults = false
        requestPending = false

        // Set before sending, so a repeated call for the same query returns without delivering the
        // still empty list.
        dirty = true
        requestRestApi(ctx, 0, object : SearchRequestCallback(currentQuery) {
            override fun onError(errmsg: String?) {
                dirty = false
                BaseTwsPlatform.post {
                    if (currentQuery == queryString) {
                        val fragment = quoteFragment
                        fragment?.topImpactCompaniesError()
                    }
                }
            }

            override fun onSuccess(res: String?) {
                dirty = false
                BaseTwsPlatform.post {
                    // Only a reply for the current query clears the shared list.
                    if (currentQuery == queryString) {
                        companies.clear()
                        val json = JSONObject(res)
                        // hasMoreResults takes the no_settings flag, false when absent, and is
                        // passed to the fragment with the list.
                        hasMoreResults = json.optBoolean(noSettingsKey)
                        val companies = json.optJSONArray(companiesKey)
                        if (companies != null) {
                            parseCompanies(companies)
                        }
                        val fragment = quoteFragment
                        fragment?.topImpactCompaniesReceived(this@ImpactCompanySubscription.companies, hasMoreResults)
                    }
                }
            }
        })
    }
}
