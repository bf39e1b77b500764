/*
 * Parses option chain groups into a message whose own fields describe the chain and whose
 * contracts list holds one ContractInfo per section; a factory chooses the tag that opens each
 * section. As contracts are added, each one whose symbol appears in the comma-separated EXCHANGES
 * field is flagged as a spread, and the RATIOS entry at the same position becomes its display
 * name. Chains can be merged, queried by sec type and filtered for spreads. Static helpers reshape
 * a contract list for display by inserting spread templates, applying a wizard mode or making
 * disabled copies.
 */
package app.contract3;

import com.connection.fix.FixUtils;

import contract.ContractInfo;
import contract.OptionsWizardMode;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.ids.StringIds;
import app.message.FixMessage;
import app.message.FixToken;
import app.resources.AndroidResources;
import app.text.tags.FixTags;
import app.text.tags.FixTags.FixTagDescription;

import atws.shared.persistent.TwsPersistentSettings;

import utils.CommonUtils2;
import utils.ListFilter;
import utils.Predicate2;

public class OptionChainMessage extends ContractMessage2 {

    /**
     * Entries arrive through addContracts, which sets their spread flags before appending them.
     */
    public final List<ContractInfo> contracts = new ArrayList<>();

    public static OptionChainMessage parseSpreads(List<FixToken> tokens) {
        return parseWithFactory(tokens, TYPE_LIST_FACTORY);
    }

    public static OptionChainMessage parseOptions(List<FixToken> tokens) {
        return parseWithFactory(tokens, SEC_TYPE_FACTORY);
    }

    /**
     * Tags before the first opening tag become fields of the chain itself; the opening tag and the
     * tags after it go to the newest section. For tokens EXCHANGES, SEC_TYPE, A, SEC_TYPE, B, the
     * chain gets EXCHANGES, the first section gets SEC_TYPE and A, and the second gets SEC_TYPE
     * and B.
     */
    public static OptionChainMessage parseWithFactory(List<FixToken> tokens, ChainItemFactory factory) {
        OptionChainMessage cm = new OptionChainMessage();
        List<ContractInfo> list = new ArrayList<ContractInfo>();
        ContractInfo subSection = null;
        for (int i = 0, sz = tokens.size(); i < sz; i ++) {
            FixToken ft = tokens.get(i);
            int pos = ft.getTag();
            FixTagDescription tag = FixTags.findTag(pos);
            if (tag != null) {
                if (factory.accept(tag)) {
                    subSection = factory.create();
                    list.add(subSection);
                }
                FixMessage target = subSection != null ? subSection : cm;
                target.addField(tag.parseValue(ft.getValue()));
            } else {
                // Tags FixTags does not know are logged and dropped rather than stored.
                CommonUtils2.logWarning("skipped unknown tag " + pos + "=" + ft.getValue());
            }
        }
        // Contracts are added after the loop, so chain fields such as EXCHANGES and RATIOS are
        // already in place; only those given before the first section count.
        cm.addContracts(list);
        return cm;
    }

    /**
     * Copies the fields and spread flag of the entry at index into a new entry marked as a custom
     * filter named defName, with userSymbol as issuer, and inserts it right after that entry;
     * index must lie within the list.
     */
    public static void insertSpreadTemplate(List<ContractInfo> contractInfos, int index, String defName, String userSymbol) {
        ContractInfo ci = contractInfos.get(index);
        ContractInfo spreadTemplate = new ContractInfo();
        spreadTemplate.setIncludeNonTradable(ci.isIncludeNonTradable());
        spreadTemplate.getAllFields().addAll(ci.getAllFields());
        spreadTemplate.setCustomFilter(true, defName);
        spreadTemplate.setIssuer(userSymbol);
        contractInfos.add(index + 1, spreadTemplate);
    }

    /**
     * The predicate picks the tag that opens a new section, and create makes that section.
     */
    public interface ChainItemFactory extends Predicate2<FixTagDescription> {

        ContractInfo create();
    }

    /**
     * Matches ContractInfo items whose getSymbol value maps to the given sec type; other objects
     * never match.
     */
    public static class ExchangeChainFilter implements Predicate2 {

        public final SecType secType;

        public ExchangeChainFilter(SecType secType) {
            this.secType = secType;
        }

        @Override
        public boolean accept(Object object) {
            return object instanceof ContractInfo && CommonUtils2.equalObjects(secType, SecType.fromCode(((ContractInfo) object).getSymbol()));
        }
    }

    /**
     * Counts entries from the start until the first non-spread, so the result is true only when
     * every entry is a spread, and also true for an empty list.
     */
    public boolean allSpreads() {
        int cnt = 0;
        for (ContractInfo ci : getContracts()) {
            if (ci.isIncludeNonTradable()) {
                cnt++;
            } else {
                break;
            }
        }
        return cnt == getContracts().size();
    }

    /**
     * A true argument returns the live contracts list itself; a null argument throws
     * NullPointerException when unboxed.
     */
    public List<ContractInfo> filterSpreads(Boolean aIncludeSpreads) {
        if (aIncludeSpreads) {
            return getContracts();
        }

        // Without EXCHANGES no entry can have been flagged, so there is nothing to remove.
        if (CommonUtils2.isEmptyCollection(getExchanges())) {
            return getContracts();
        }

        List<ContractInfo> spreadList = new ArrayList<>(getContracts());
        Iterator<ContractInfo> it = spreadList.iterator();
        while (it.hasNext()) {
            ContractInfo ci = it.next();
            if (ci.isIncludeNonTradable()) {
                it.remove();
            }
        }

        return spreadList;
    }

    /**
     * The other chain's fields are appended first, so its contracts get their spread flags and
     * display names from the EXCHANGES and RATIOS this message holds after the merge.
     */
    public void mergeChain(OptionChainMessage to) {
        super.mergeFrom(to);
        addContracts(to.getContracts());
    }

    /**
     * Sections open at TYPE_LIST and report that value as their symbol, which the spread matching
     * and the sec type filters then use.
     */
    public static final ChainItemFactory TYPE_LIST_FACTORY = new ChainItemFactory() {

        @Override
        public ContractInfo create() {
            return new ContractInfo() {

                @Override
                public String getSymbol() {
                    return FixTags.TYPE_LIST.getFrom(this);
                }
            };
        }

        @Override
        public boolean accept(FixTagDescription tag) {
            return tag == FixTags.TYPE_LIST;
        }
    };

    public static final ChainItemFactory SEC_TYPE_FACTORY = new ChainItemFactory() {

        @Override
        public ContractInfo create() {
            return new ContractInfo();
        }

        @Override
        public boolean accept(FixTagDescription tag) {
            return tag == FixTags.SEC_TYPE;
        }
    };

    /**
     * False for an empty list; otherwise true when any contract's symbol maps to secType.
     */
    public final boolean hasType(SecType secType) {
        return !CommonUtils2.isEmptyCollection(contracts) && ListFilter.indexOfMatching(contracts, new ExchangeChainFilter(secType)) >= 0;
    }

    public boolean hasTypeM() {
        return hasType(SecType.FOREX);
    }

    public boolean hasTypeJ() {
        return hasType(SecType.INDEX);
    }

    public boolean hasTypeG() {
        return hasType(SecType.STOCK);
    }

    public String getTradingClass2() {
        return FixTags.TRADING_CLASS_2.getFrom(this);
    }

    /**
     * True only when EXCHANGES is present and at least one contract is flagged as a spread.
     */
    public boolean hasSpread() {
        if (CommonUtils2.isEmptyCollection(getExchanges())) {
            return false;
        }

        boolean hasSpread = false;
        for (ContractInfo contractInfo : getContracts()) {
            if (contractInfo.isIncludeNonTradable()) {
                hasSpread = true;
                break;
            }
        }

        return hasSpread;
    }

    /**
     * Null when the tag is absent. The -1 limit keeps empty entries, so "A,,B," gives four
     * positions that line up with the ratios.
     */
    public List<String> getExchanges() {
        String value = FixTags.EXCHANGES.getFrom(this);
        return value == null ? null : Arrays.asList(value.split(",", -1));
    }

    public List<ContractInfo> getContracts() {
        return contracts;
    }

    /**
     * Looks each contract's symbol up in the exchanges; a bag-type symbol that is not found is
     * looked up again by the code of the SecurityType of its local symbol. A contract found at
     * position 1 is flagged as a spread and, when ratios exist, named by the ratio at position 1,
     * so RATIOS needs an entry for each matched position.
     */
    public final void addContracts(List<ContractInfo> spreadGroup) {
        List<String> spreadExchanges = getExchanges();
        String[] spreadRatios = getRatios();
        for (ContractInfo ci : spreadGroup) {
            int idx = -1;
            if (spreadExchanges != null) {
                idx = spreadExchanges.indexOf(ci.getSymbol());
                if (idx == -1 && SecType.fromCode(ci.getSymbol()).isBagType() ) {
                    idx = spreadExchanges.indexOf(SecurityType.fromCode(ci.getLocalSymbol()).getCode());
                }
            }
            // Entries not found are set to false, which clears any earlier spread flag on the same
            // object.
            ci.setIncludeNonTradable(idx != -1);
            if (spreadRatios != null && idx != -1) {
                ci.setDisplayName(spreadRatios[idx]);
            }
        }
        contracts.addAll(spreadGroup);
    }

    public String getMultiplier() {
        return FixTags.MULTIPLIER.getFrom(this);
    }

    /**
     * Split at FixUtils.RS_STRING with limit -1, so positions match those of getExchanges.
     */
    public String[] getRatios() {
        String val = FixTags.RATIOS.getFrom(this);
        return val == null ? null : val.split(FixUtils.RS_STRING, -1);
    }

    /**
     * Returns the list unchanged unless templates are supported and legacy option chains are
     * shown; otherwise it works on a copy. The first non-custom bag entries in allSpreads for the
     * default and the secondary security type decide which templates exist. Each template is
     * inserted after its matching entry in the copy, if the copy has one. When both exist, the
     * titles gain the options and futures options qualifiers; a single one keeps the plain title.
     */
    public static List<ContractInfo> addSpreadTemplates(List<ContractInfo> contractInfoList, List<ContractInfo> allSpreads) {
        if (!Control.getInstance().getAllowedFeatures().isTemplateSupported() || !TwsPersistentSettings.instance.isShowLegacyOptionChains()) {
            return contractInfoList;
        }

        contractInfoList = new ArrayList<ContractInfo>(contractInfoList);
        SpreadTemplateFilter optionFilter = new SpreadTemplateFilter(SecurityType.DEFAULT);
        SpreadTemplateFilter fOptionFilter = new SpreadTemplateFilter(SecurityType.SECONDARY);

        int optionIndex = ListFilter.indexOfMatching(allSpreads, optionFilter);
        int fOptionIndex = ListFilter.indexOfMatching(allSpreads, fOptionFilter);
        String defName = AndroidResources.getString(StringIds.spreadTemplateTitle);
        if (optionIndex != -1) {
            String optionName = fOptionIndex != -1 ?
                    String.format("%s - %s", defName, AndroidResources.getString(StringIds.optionsQualifier)) : defName;
            int index = ListFilter.indexOfMatching(contractInfoList, optionFilter);
            if (index >= 0) {
                insertSpreadTemplate(contractInfoList, index, optionName, "SPREAD_TEMPLATE_OPT");
            }
        }

        if (ListFilter.indexOfMatching(allSpreads, fOptionFilter) != -1) {
            defName = optionIndex != -1 ? String.format("%s - %s", defName, AndroidResources.getString(StringIds.futuresOptionsQualifier)) : defName;
            int index = ListFilter.indexOfMatching(contractInfoList, fOptionFilter);
            if (index >= 0) {
                insertSpreadTemplate(contractInfoList, index, defName, "SPREAD_TEMPLATE_FOP");
            }
        }
        return contractInfoList;
    }

    /**
     * Entries pass through unless they are bag entries whose local symbol is null or the
     * FUTURES_OPTIONS string. For the rest, DO_NOT_ADD keeps them, REPLACE_OPTION_CHAIN keeps only
     * a disabled copy of the first, and ADD_WITH_OPTION_CHAIN keeps them all with a disabled copy
     * after the first.
     */
    public static List<ContractInfo> applyWizardMode(List<ContractInfo> contractInfoList, OptionsWizardMode wizardMode) {
        boolean isMenuAdded = false;
        List<ContractInfo> res = new ArrayList<>();
        for (ContractInfo ci : contractInfoList) {
            // && binds tighter than ||, so a bag entry with a null local symbol is handled by the
            // mode below.
            if (!CommonUtils2.equalStrings(ci.getSymbol(), SecType.BAG.toString()) || ci.getLocalSymbol() != null && !ci.getLocalSymbol().equals(SecType.FUTURES_OPTIONS.toString())) {
                res.add(ci);
                continue;
            }
            // A null mode throws NullPointerException in the switch.
            switch (wizardMode) {
                case DO_NOT_ADD:
                    res.add(ci);
                    break;
                case REPLACE_OPTION_CHAIN:
                    if (!isMenuAdded) {
                        res.add(copyContract(ci));
                        isMenuAdded = true;
                    }
                    break;
                case ADD_WITH_OPTION_CHAIN:
                    res.add(ci);
                    if (!isMenuAdded) {
                        res.add(copyContract(ci));
                        isMenuAdded = true;
                    }
                    break;
            }
        }
        return res;
    }

    /**
     * The copy has the same fields and spread flag but is disabled, which is how applyWizardMode
     * adds its extra entry.
     */
    public static ContractInfo copyContract(ContractInfo ci) {
        ContractInfo res = new ContractInfo();
        res.getAllFields().addAll(ci.getAllFields());
        res.setDisabled(true);
        res.setIncludeNonTradable(ci.isIncludeNonTradable());
        return res;
    }

    /**
     * Matches ContractInfo items with a BAG symbol whose local symbol maps to the given security
     * type, skipping custom-filter entries.
     */
    public static final class SpreadTemplateFilter implements Predicate2 {

        public final SecurityType securityType;

        public SpreadTemplateFilter(SecurityType securityType) {
            this.securityType = securityType;
        }

        @Override public boolean accept(Object item) {
            if (item instanceof  ContractInfo) {
                ContractInfo ci = (ContractInfo) item;
                SecurityType sType = SecurityType.fromCode(ci.getLocalSymbol());
                SecType sysType = SecType.fromCode(ci.getSymbol());
                return CommonUtils2.equalObjects(SecType.BAG, sysType) && CommonUtils2.equalObjects(securityType, sType) && !ci.isCustomFilter();
            }
            return false;
        }
    }

    public int getConid() {
        Integer conid = FixTags.CONID.getFrom(this);
        return conid != null ? conid.intValue() : 0;
    }

    public String getContractId() {
        Integer id = FixTags.CONTRACT_ID.getFrom(this);
        return id != null ? id.toString() : null;
    }

    public String getSymbol() {
        return FixTags.SYMBOL.getFrom(this);
    }

    public String getCompanyName() {
        return FixTags.COMPANY_NAME.getFrom(this);
    }

    public String getCompanyHeader() {
        return FixTags.COMPANY_HEADER.getFrom(this);
    }

    public String getExchange() {
        return FixTags.EXCHANGE.getFrom(this);
    }

    public String getUnderlying() {
        return FixTags.UNDERLYING.getFrom(this);
    }

    public String getExtPositionText() {
        return FixTags.EXTERNAL_POSITION_HOLDER.getFrom(this);
    }

    /** The derivative sec types the contract has, as the server lists them. */
    public String getDerivativeLabel() {
        return FixTags.REQUIRED_DERIVATIVE_SEC_TYPES.getFrom(this);
    }

    /** Results without a sort order go last. */
    public int getDisplayOrder() {
        Integer order = FixTags.SORT_ORDER_TAG.getFrom(this);
        return order != null ? order.intValue() : Integer.MAX_VALUE;
    }

    public SecType getSecType() {
        return SecType.fromCode(getName4());
    }

    public boolean isStock() {
        return SecType.isStock(getSecType());
    }

    /** Company logos exist only for stocks, looked up by conid. */
    public boolean hasLogo() {
        return isStock() && getConid() != 0;
    }

    public boolean isIndex() {
        return SecType.INDEX == getSecType();
    }

    public boolean isForex() {
        return SecType.isForex(getSecType());
    }
}
