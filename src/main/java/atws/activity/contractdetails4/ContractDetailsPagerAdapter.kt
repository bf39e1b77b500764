/*
 * Supplies contract details fragments to a ViewPager2. The contract list comes from a cache keyed
 * by the intent counter in the extras. With paging enabled, there is one page per cached contract.
 * With paging disabled, there is a single page showing the contract selected in the extras.
 * buildArguments copies the chosen contract's data into each fragment's arguments.
 */
package atws.activity.contractdetails4

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment

import androidx.viewpager2.adapter.FragmentStateAdapter
import atws.shared.util.PortfolioUtils

import control.AllowedFeatures

import app.orders.Contract

internal class ContractDetailsPagerAdapter(activity: ContractDetailsActivity4, private val extras: Bundle) : FragmentStateAdapter(activity) {

    /**
     * Null when the cache has nothing for the counter. In that case the adapter shows the single
     * contract passed in the extras.
     */
    private val contracts = PortfolioUtils.getCachedPeriods(extras.getInt("atws.intent.counter", Int.MIN_VALUE))

    fun buildArguments(position: Int): Bundle = Bundle().apply {
        putInt("atws.intent.counter", extras.getInt("atws.intent.counter", Integer.MAX_VALUE))
        // With cached contracts [A, B, C] and B in the extras, paging picks contracts[position].
        // Without paging, the only page 0 gets contracts[selectedIndex()] = B.
        val selected = if (contracts != null) {
            contracts[if (AllowedFeatures.isContractDetailsPaging()) position else selectedIndex()] as Contract
        } else {
            extras.getParcelable<Parcelable>("atws.contractdetails.data") as Contract?
        }
        // When no contract can be resolved, only the counter is put in the arguments.
        if (selected != null) {
            putParcelable("atws.contractdetails.data", selected)
            putString("atws.activity.conidExchange", selected.contractKey)
            putString("atws.activity.legs.position", selected.legsPosition())
            putInt("atws.activity.contractdetails4.carousel_idx", position)
        }
    }

    /**
     * Finds the extras contract in the cache by a linear match on contractKey. It returns 0 when
     * there is no extras contract, no cache or no match.
     */
    fun selectedIndex(): Int {
        val parcelable = extras.getParcelable<Parcelable>("atws.contractdetails.data")
        if (parcelable != null) {
            val conidEx: String = (parcelable as Contract).contractKey
            contracts?.forEachIndexed { i, b -> if ((b as Contract).contractKey.equals(conidEx)) return i }
        }
        return 0
    }

    /**
     * @return The fragment to be displayed as a new item at the specified position.
     */
    override fun createFragment(position: Int): Fragment = ContractDetailsFragment4().apply {
        arguments = buildArguments(position)
    }

    /**
     * With paging enabled but no cache, the count still falls back to one page.
     */
    override fun getItemCount(): Int = if (AllowedFeatures.isContractDetailsPaging()) contracts?.size ?: 1 else 1
}
