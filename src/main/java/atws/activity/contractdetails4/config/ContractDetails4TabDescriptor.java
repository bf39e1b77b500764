/*
 * Defines the tabs of the contract details screen as enum constants. Each tab supplies a title, a
 * one-character code, the fragment class that renders it and the list of sections it holds.
 * getTabs reads the user's stored tab order, drops tabs whose sections are all disallowed for the
 * current contract, and appends the fake tab last. createFragment builds a tab's fragment and
 * attaches arguments naming the tab and the contract's conid. A tab's market-data flags and
 * partition tags are merged from its sections, so they follow whatever getSections returns for the
 * given model.
 */
package atws.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.ContractDetails4GfisTabFragment;
import atws.activity.contractdetails4.ContractDetails4TabFixedHeightFragment;
import atws.activity.contractdetails4.ContractDetails4TabFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;

import app.resources.AndroidResources;

import control.Record;

import app.contract3.ContractDetailsLauncher;
import app.contract3.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.columnids.FlagSet;

import portfolio.TagSet;

public enum ContractDetails4TabDescriptor {
    /**
     * The fake tab has no sections, so canShowTab returns false for it and the filter in getTabs
     * removes it; it is then re-appended as the last entry. nonFakeTabs excludes it, so it never
     * appears in the stored order string.
     */
    fake("Fake", 'Z') {
        @Override public boolean fakeTab() {
            return true;
        }

        @Override public String title(ContractDetailsModel contractDetailsData) {
            return "";
        }
    },
    /**
     * quote is the only tab rendered by the Gfis fragment, and its section list depends on the
     * security type returned by getChartPeriods.
     */
    quote(AndroidResources.getString(R.string.TAB_QUOTE), 'Q') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel cdd) {
            return new ContractDetails4GfisTabFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel cdd) {
            SecType sec = cdd.getChartPeriods();
            // Bonds are tested first, so a type that counted as both bond and option-like would
            // still get the bond sections.
            if (SecType.isBond(sec)) {
                return ContractDetails4SectionDescriptor.getBondSections();
            } else {
                // Only bags and option-like contracts get the option details layout; other types
                // use the normal quote sections.
                boolean isOption = SecType.isBag(sec) || SecType.isOptionLike(sec);
                return isOption ? ContractDetails4SectionDescriptor.getOptionDetailsSections() : ContractDetails4SectionDescriptor.getQuoteSections();
            }
        }

        @Override public String title(ContractDetailsModel cdd) {
            // The title is empty for bonds, and a null model falls through to the constructor
            // title instead of throwing.
            return cdd != null && SecType.isBond(cdd.getChartPeriods()) ? "" : super.title(cdd);
        }
    },
    /**
     * options, futures and book hide both button panels, and options alone turns on complex scroll
     * behavior.
     */
    options(AndroidResources.getString(R.string.TAB_OPTIONS), 'O') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getOptionsSections();
        }

        @Override public boolean complexScrollBehavior() {
            return true;
        }

        @Override public boolean showBottomButtonsPanel() {
            return false;
        }

        @Override public boolean showTradeButtonsPanel() {
            return false;
        }
    },
    futures(AndroidResources.getString(R.string.TAB_FUTURES), 'S') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getFuturesSections();
        }

        @Override public boolean showBottomButtonsPanel() {
            return false;
        }

        @Override public boolean showTradeButtonsPanel() {
            return false;
        }
    },
    /**
     * book and analysis do not override createFragmentInstance, so they use the plain
     * ContractDetails4TabFragment.
     */
    book(AndroidResources.getString(R.string.TAB_BOOK), 'B') {
        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getBookSections();
        }

        @Override public boolean showBottomButtonsPanel() {
            return false;
        }

        @Override public boolean showTradeButtonsPanel() {
            return false;
        }
    },
    fundProfile(AndroidResources.getString(R.string.TAB_FUND_PROFILE), 'F') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getFundProfileSections();
        }
    },
    etfProfile(AndroidResources.getString(R.string.TAB_ETF_PROFILE), 'E') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getEtfProfileSections();
        }
    },
    holdings(AndroidResources.getString(R.string.TAB_HOLDINGS), 'H') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getHoldingsSections();
        }
    },
    fundMetrics(AndroidResources.getString(R.string.TAB_FUND_METRICS), 'M') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getFundMetricsSections();
        }
    },
    company(AndroidResources.getString(R.string.TAB_COMPANY), 'C') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getCompanySections();
        }
    },
    analysis(AndroidResources.getString(R.string.TAB_ANALYSIS), 'A') {
        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
            return ContractDetails4SectionDescriptor.getAnalysisSections();
        }
    },
    news(AndroidResources.getString(R.string.TAB_NEWS), 'N') {
        @Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
            return new ContractDetails4TabFixedHeightFragment();
        }

        @Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel cdd) {
            return ContractDetails4SectionDescriptor.getNewsSections();
        }
    };

    /**
     * Bundle key under which createFragment stores the tab's enum name, so renaming a constant
     * changes the value written.
     */
    public static final String TAB_KEY = "tab_key";

    private final String tabTitle;
    /**
     * Identifies the tab in the persisted order string. Codes must stay distinct: the toMap in
     * getTabs throws IllegalStateException on a duplicate key, which is caught and forces the
     * default order every time.
     */
    private final char code;

    ContractDetails4TabDescriptor(String title, char code) {
        this.tabTitle = title;
        this.code = code;
    }

    /**
     * The result keeps the stored or default order, drops tabs with no allowed section and ends
     * with fake. For example, if every company section rejects the record, the stored order
     * "QOSBFEHMCAN" yields the ten tabs without C, followed by fake.
     */
    public static List<ContractDetails4TabDescriptor> getTabs(ContractDetailsModel cdd) {
        List<ContractDetails4TabDescriptor> result = getTabs();
        // Iterating from the end lets remove(i) drop entries without shifting the indexes still to
        // be visited.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (!result.get(i).canShowTab(cdd)) {
                result.remove(i);
            }
        }
        // getTabs() never returns fake, and the filter above would remove it anyway, so this check
        // always appends it.
        if (!result.contains(fake)) {
            result.add(fake);
        }
        return result;
    }

    public static List<ContractDetails4TabDescriptor> getTabs() {
        List<ContractDetails4TabDescriptor> result = new ArrayList<>();
        try {
            // Throws if the storage is not ready; the default order is used then.
            String sp = UserPersistentStorage.requiredInstance().contractDetails4TabOrder();
            // The stored string is used only when its length equals the number of non-fake tabs,
            // currently eleven; null or any other length silently yields the default declaration
            // order.
            if (sp != null && sp.length() == nonFakeTabs().count()) {
                Map<Character, ContractDetails4TabDescriptor> persistent = nonFakeTabs().collect(
                        Collectors.toMap(ContractDetails4TabDescriptor::code, d -> d)
                );
                for (char ch : sp.toCharArray()) {
                    ContractDetails4TabDescriptor value = persistent.get(ch);
                    // An unknown character discards the whole stored order through the
                    // IllegalStateException caught below, rather than skipping that one tab.
                    if (value == null) {
                        throw new IllegalStateException();
                    }
                    result.add(value);
                }
                return result;
            }
        } catch (UserPersistentStorage.NoUserPersistentStorageException | IllegalStateException e) {
            // Fall back to the default order
        }
        // The default order is declaration order without the fake tab.
        return nonFakeTabs().collect(Collectors.toList());
    }

    private static Stream<ContractDetails4TabDescriptor> nonFakeTabs() {
        return Arrays.stream(ContractDetails4TabDescriptor.values()).filter(t -> !t.fakeTab());
    }

    private static Bundle createBundleWithMandatoryData(Bundle origin, ContractDetails4TabDescriptor forTab, String conid) {
        // The copy keeps the previous fragment's arguments and overwrites only the two keys set
        // here.
        Bundle result = new Bundle(origin);
        result.putString(TAB_KEY, forTab.name());
        result.putString("atws.activity.conidExchange", conid);
        return result;
    }

    /**
     * A tab is shown when at least one of its sections is allowed for the model's record. A tab
     * with an empty section list, including fake and any constant not overriding getSections, is
     * never shown.
     */
    public final boolean canShowTab(ContractDetailsModel cdd) {
        Record r = cdd.getRecord();
        for (ContractDetails4SectionDescriptor tabSection : getSections(cdd)) {
            if (tabSection.sectionAllowed(r, this)) {
                return true;
            }
        }
        return false;
    }

    public String title(ContractDetailsModel contractDetailsData) {
        return tabTitle;
    }

    public char code() {
        return code;
    }

    /**
     * Constants choose only the fragment class through createFragmentInstance. This final method
     * always sets the arguments, so every tab fragment gets the tab name and the conid from the
     * model's record.
     */
    public final Fragment createFragment(Bundle oldArguments, ContractDetailsModel contractDetailsData) {
        final ContractDetails4TabFragment result = createFragmentInstance(contractDetailsData);
        result.setArguments(createBundleWithMandatoryData(oldArguments, this, contractDetailsData.getRecord().getConidEx()));
        return result;
    }

    public ContractDetails4TabFragment createFragmentInstance(ContractDetailsModel contractDetailsData) {
        return new ContractDetails4TabFragment();
    }

    public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsModel contractDetailsData) {
        return Collections.emptyList();
    }

    /**
     * Combines the tab's own flags with every section's flags in a fresh FlagSet. getSections is
     * called again here, so for the quote tab the result follows the model's current security
     * type.
     */
    public final FlagSet mktDataFlags(ContractDetailsModel cdd) {
        return new FlagSet().merge(ownMktDataFlags(cdd)).merge(childFlags(cdd));
    }

    /**
     * Every tab uses ContractDetailsLauncher.buildAttributes, because no constant overrides this
     * method.
     */
    public FlagSet ownMktDataFlags(ContractDetailsModel cdd) {
        return ContractDetailsLauncher.buildAttributes();
    }

    private FlagSet childFlags(ContractDetailsModel cdd) {
        FlagSet result = new FlagSet();
        for (ContractDetails4SectionDescriptor section : getSections(cdd)) {
            result.merge(section.sectionMktDataFlags(cdd));
        }
        return result;
    }

    /**
     * Partition tags come only from the sections; unlike mktDataFlags, there is no per-tab
     * contribution.
     */
    public final TagSet partitionFlags(ContractDetailsModel cdd) {
        return new TagSet(childPartitionFlags(cdd));
    }

    private TagSet childPartitionFlags(ContractDetailsModel cdd) {
        TagSet result = new TagSet();
        for (ContractDetails4SectionDescriptor section : getSections(cdd)) {
            result.addAll(section.sectionPartitionFlags(cdd));
        }
        return result;
    }

    /**
     * These panel and scroll defaults cover most tabs. Only options, futures and book override
     * them.
     */
    public boolean showTradeButtonsPanel() {
        return true;
    }

    public boolean showBottomButtonsPanel() {
        return true;
    }

    public boolean complexScrollBehavior() {
        return false;
    }

    public boolean fakeTab() {
        return false;
    }
}
