/*
 * Fetches an impact list and turns its instruments into records for ImpactListFragment. On
 * subscribe, loadCompanies takes the list id from the fragment's relative URL argument and
 * requests the list. The success callback parses the JSON into an ImpactListDataModel and then
 * posts a runnable that builds one Record per instrument, updates the title and delivers the
 * records. The cached model and records last until onUnsubscribe clears them, and onFragmentBound
 * replays them to a fragment that binds later.
 */
package impact.list

import android.app.Activity
import atws.activity.base.BaseActivityDelegate
import atws.impact.list.ImpactListFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebRequests
import app.contract3.ComboContract
import control.Control
import control.Record
import impact.list.ImpactListDataModel.Instrument
import org.json.JSONObject
import utils.Callback

class ImpactListSubscription(key: BaseSubscription.SubscriptionKey) :
    BaseSubscription<Activity?>(key) {
    private var model: ImpactListDataModel? = null
    private var companies: ArrayList<Record>? = null
    override fun onSubscribe() {
        loadCompanies()
    }

    override fun onUnsubscribe() {
        model = null
        companies = null
    }

    val fragment: ImpactListFragment?
        get() = getFragment() as ImpactListFragment?

    fun loadCompanies() {
        // A cached model blocks a new fetch, so a repeat call does nothing until onUnsubscribe
        // clears the model.
        if (model == null) {
            val listId =
                fragment!!.requireArguments().getString("atws.impact.web.relativeurl")!!.split("/").last()
            WebRequests.fetchImpactList(activity()!!, listId, object : Callback<JSONObject?> {
                override fun onSuccess(result: JSONObject?) {
                    // getJSONArray, getInt and getString throw JSONException when a key is missing
                    // or has the wrong type.
                    val instruments = result!!.getJSONArray("instruments")
                    val instrumentsList = ArrayList<Instrument>()
                    val len = instruments.length()
                    for (i in 0 until len) {
                        val instrument = instruments.getJSONObject(i)
                        val instrumentId = instrument.getInt("conid")
                        val companyName = instrument.getString("company_name")
                        val symbol = instrument.getString("symbol")
                        instrumentsList.add(Instrument(instrumentId, companyName, symbol))
                    }
                    model = ImpactListDataModel(
                        result.getString("id"),
                        result.getString("name"),
                        result.getString("description"),
                        result.getString("source"),
                        result.getString("image"),
                        instrumentsList
                    )
                    // The records are built and the fragment is updated inside a runnable handed
                    // to BaseTwsPlatform.post, not directly in the web callback.
                    BaseTwsPlatform.post(object : Runnable {
                        override fun run() {
                            onCompaniesLoaded()
                        }

                        fun onCompaniesLoaded() {
                            // A new list is always made, so the fragment gets an empty list when
                            // the model was cleared before this ran or the list had no
                            // instruments.
                            companies = ArrayList()
                            if (model != null) {
                                val fragment: ImpactListFragment? = this@ImpactListSubscription.fragment
                                fragment?.updateTitle(model!!)
                                for (instrument in model!!.instruments) {
                                    val record =
                                        Control.getInstance().getRecord(ComboContract(instrument.conid, "SMART"))
                                    record.setSymbol(instrument.symbol)
                                    record.setCompanyName(instrument.companyName)
                                    companies!!.add(record)
                                }
                            }
                            val fragment: ImpactListFragment? = this@ImpactListSubscription.fragment
                            fragment?.companiesReceived(companies!!)
                        }
                    })
                }

                // On error, neither model nor companies is set, so a later loadCompanies fetches
                // again.
                override fun onError(reason: String) {
                    val fragment: ImpactListFragment? = this@ImpactListSubscription.fragment
                    fragment?.companiesError()
                }
            })
        }
    }

    override fun onFragmentBound(fragment: BaseActivityDelegate<*>) {
        super.onFragmentBound(fragment)
        // A fragment that binds after the fetch finished, for example a recreated one, gets the
        // cached records and title here.
        if (companies != null) {
            val fragment: ImpactListFragment? = this.fragment
            fragment?.companiesReceived(companies!!)
        }
        if (model != null) {
            val fragment: ImpactListFragment? = this.fragment
            fragment?.updateTitle(model!!)
        }
    }

    override fun onActivityUnbound(activity: Activity?) {}
    override fun onActivityBound(activity: Activity?) {}
}
