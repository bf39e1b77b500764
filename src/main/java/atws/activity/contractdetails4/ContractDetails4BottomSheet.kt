/*
 * Expandable bottom sheet that hosts contract details sections and reports its height.
 * showBottomSheetSections adds the allowed bottom sheet section fragments in one transaction, each
 * under its own tag. Those tags let later calls skip sections already added, and let
 * forwardLiveOrderClick find the orders section to hand it a live order row. Height changes leave
 * as a local broadcast rather than a direct call.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.jaltavio.LiveOrderRow
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import atws.app.R

class ContractDetails4BottomSheet(bottomSheet: ViewGroup) : ExpandableBottomSheet(bottomSheet) {

    override val loggerName: String get() = "BottomSheet4ViewHolder"

    fun showBottomSheetSections(fragmentManager: FragmentManager, fragLogic: ContractDetails4SectionFragLogic) {
        fragmentManager.beginTransaction().also { fragmentTransaction ->
            val record = fragLogic.record
            val cdData = fragLogic.contractDetailsData
            // Sections are checked against the record only; the second argument to sectionAllowed
            // is null here.
            ContractDetails4SectionDescriptor.getBottomSheetSections()
                .filter { it.sectionAllowed(record, null) }
                .forEach {
                    val fragmentTag: String = it.fragmentTag()
                    // only sections not added yet
                    if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
                        val fragment = it.createFragment()
                        // Arguments carry the record, the contract data, the BOTTOM_SHEET
                        // position, and the page's counter and carousel index.
                        fragment.arguments = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                            it,
                            record,
                            cdData,
                            ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET,
                            fragLogic.counter,
                            fragLogic.carouselIdx
                        )
                        fragmentTransaction.add(R.id.bottom_sheet_content_container, fragment, fragmentTag)
                    }
                }
        }
            .also { fragmentTransaction ->
                if (!fragmentTransaction.isEmpty) {
                    fragmentTransaction.commit()
                }
            }
    }

    fun forwardLiveOrderClick(
        fragmentManager: FragmentManager,
        orderRow: LiveOrderRow
    ) {
        (fragmentManager
            .findFragmentByTag(ContractDetails4SectionDescriptor.ORDERS.fragmentTag())
                as ContractDetails4OrdersSectionFragment?
            )?.let {
                it.onLiveOrderClick(orderRow)
            }
    }

    override fun createHeightListener(): ExpandableBottomSheet.HeightListener {
        return object : ExpandableBottomSheet.HeightListener {
            override fun onHeightChanged(height: Int) {
                // Receivers registered with LocalBroadcastManager for the bottomSheetHeightChanged
                // action read the new height from the heightValue extra; delivery stays inside
                // this app process.
                val intent = Intent("bottomSheetHeightChanged")
                intent.putExtra("heightValue", height)
                LocalBroadcastManager.getInstance(bottomSheet.context).sendBroadcast(intent)
            }
        }
    }
}
