/*
 * Hosts contract detail sections inside an expandable bottom sheet as child fragments of a
 * ContractDetailsFragment. attachSections must run first: it stores the child fragment manager,
 * asks the section descriptor for the bottom-sheet sections of the record's app and security type,
 * and adds or reuses one fragment per section in a single transaction. Each section found is kept
 * in sections, which later drives market data flag merging, record updates and showing of hidden
 * sections. The orders section's tag is remembered so clicks on live order rows can be routed to
 * that fragment.
 */
package app.bottomsheet

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.columnids.FlagSet
import app.contract3.SecType
import app.jaltavio.LiveOrderRow
import v3.SectionPage
import utils.CommonUtils2
import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails4.ExpandableBottomSheet
import atws.app.R
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import atws.impact.contractdetails3.config.SectionConfig
import atws.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import atws.impact.contractdetails3.sections.ContractDetailsSection
import control.AppType
import control.Record

class BottomSheetViewHolder(bottomSheet: ViewGroup) : ExpandableBottomSheet(bottomSheet), SectionPage {

    private var contractDetailsFragment: ContractDetailsFragment? = null
    private var fragmentManager: FragmentManager? = null

    var ordersSectionTag :String? = null
    val sections = ArrayList<ContractDetailsSection>()

    override val loggerName: String get() {
        return "BottomSheet3ViewHolder"
    }

    private fun addSectionFragment(fragmentManager: FragmentManager, cdData: ContractDetailsModel, transaction: FragmentTransaction, record: Record, section: SectionConfig) {
        // The tag is also the lookup key, so a fragment the manager already holds under it is
        // reused rather than added again.
        val tag = ContractDetails3SectionDescriptor.fragmentTagName(ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET, section)
        if (CommonUtils2.equalStrings(section.codeName, ContractDetails3SectionDescriptor.ORDERS.codeName())) {
            ordersSectionTag = tag
        }

        var fragment: Fragment? = fragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = section.fragmentClass.newInstance() as Fragment
            fragment.arguments = ContractDetails3SectionDescriptor.prepareFragmentBundle(section, cdData)
            transaction.add(R.id.bottom_sheet_content_container, fragment, tag)
            // Expandable sections are added hidden, and updateSectionsFromRecord or showSection
            // makes them visible later.
            if (section.isExpandable) transaction.hide(fragment)
        }

        (fragment as? ContractDetailsSection)?.let {
            it.setContainer(this)
            it.updateUiFromRecord(record)
            sections.add(it)
        }
    }

    /**
     * Merges the flags of every collected section into a fresh FlagSet and skips sections that
     * return null.
     */
    fun getMktDataFlags(): FlagSet {
        return FlagSet().let { flags ->
            sections.forEach {
                it.mktDataFlags()?.let { f -> flags.merge(f)}
            }
            flags
        }
    }

    fun getUnderlyingMktDataFlags(): FlagSet {
        return FlagSet().let { flags ->
            sections.forEach {
                it.underlyingMktDataFlags()?.let { f -> flags.merge(f)}
            }
            flags
        }
    }

    fun attachSections(fragment: ContractDetailsFragment, cdData: ContractDetailsModel) {
        val record: Record = cdData.record
        contractDetailsFragment = fragment
        val fm = fragment.childFragmentManager
        fragmentManager = fm
        val transaction = fm.beginTransaction()
        ContractDetails3SectionDescriptor.descriptors(AppType.currentApp(), record, SecType.fromCode(cdData.dataSource.secTypeCode), ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET).forEach {
            addSectionFragment(fm, cdData, transaction, record, it)
        }
        // The transaction is empty when no fragment was added, for example when all of them
        // already exist under their tags, and the commit is skipped then.
        if (!transaction.isEmpty) transaction.commit()
    }


    /**
     * Relies on attachSections having filled sections and fragmentManager, so without it nothing
     * is updated or shown.
     */
    fun updateSectionsFromRecord(record: Record) {
        sections.forEach { section ->
            (section as Fragment).also { fragment ->
                section.updateUiFromRecord(record)
                // A hidden section is shown only when the record's instance sections contain its
                // tag and the section reports it can be visible. It is then shown at once with
                // commitNow, and its subscription is switched on.
                val sectionTags = record.instanceSection()
                // This fragment should become a part of a bottom sheet, so change visibility
                if (sectionTags != null && !fragment.isVisible && sectionTags.contains(fragment.tag) && section.canBeVisible()) {
                    fragmentManager?.let { fm -> fm.beginTransaction()?.show(fragment)?.commitNow() }
                    section.subscription?.setSubscribed(true)
                }
            }
        }
    }

    /**
     * Looks up the orders fragment in the given manager by the tag stored in addSectionFragment
     * and forwards the click. If the tag or the fragment is missing, an error is logged and the
     * click is dropped.
     */
    fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: LiveOrderRow) {
        if (ordersSectionTag != null) {
            (fragmentManager.findFragmentByTag(ordersSectionTag) as BaseContractDetailsOrdersFragment?)?.onLiveOrderClick(orderRow)
                ?: logger.err(".onOrderItemClicked can't open Order Edit screen. Order fragment was not found by tag: $ordersSectionTag")
        } else
            logger.err(".onOrderItemClicked can't open Order Edit screen. Unknown tag for Orders fragment")
    }

    // ------------- SectionPage overrides ---
    override fun showSection(tag: String) {
        // Unlike updateSectionsFromRecord, this uses an asynchronous commit and leaves the
        // section's subscription as it is.
        fragmentManager?.findFragmentByTag(tag)?.let { fragment ->
            if (!fragment.isVisible) {
                fragmentManager?.beginTransaction()?.show(fragment)?.commit()
            }
        }
    }


    override fun title(): String {
        return ""
    }
}
